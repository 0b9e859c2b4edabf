/*
 * Base GL renderer that can capture one frame of its surface as a bitmap on request.
 * generateSnapshot stores a consumer and a result code. On the next onDrawFrame, the framebuffer
 * is read, converted and handed back, and then the request is cleared. onSurfaceChanged must have
 * run first so the stored width and height match the surface. mRedrawAll is a flag for subclasses
 * that forceRedrawAll sets.
 */
package apps.inertiasketch.renderers;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public abstract class SketchRenderer implements GLSurfaceView.Renderer
{
	private int mWidth = 0;
	private int mHeight = 0;
	private SnapshotConsumer mSnapshotConsumer = null;
	private int mResultCode = 0;
	protected boolean mRedrawAll = true;
	
	public SketchRenderer()
	{		
	}
	
	public void generateSnapshot(SnapshotConsumer consumer, int resultCode)
	{
		mSnapshotConsumer = consumer;
		mResultCode = resultCode;
	}

	public void forceRedrawAll()
	{
		mRedrawAll = true;
	}
	
	@Override
	public void onDrawFrame(GL10 gl) 
	{		
		if(mSnapshotConsumer != null)
		{
			//get binary pixels from GL surface
            IntBuffer glPixels = IntBuffer.allocate(mWidth * mHeight);
            gl.glReadPixels(0, 0, mWidth, mHeight, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, glPixels);
 
            //swap red and blue channels and flip rows vertically
            IntBuffer corrPixels = IntBuffer.allocate(glPixels.capacity());            
            glPixels.position(0);
            corrPixels.position(0);
            for(int y = 0; y < mHeight; ++y)
            {
            	// GL rows start at the bottom, so source row y is written to bitmap row
            	// height-1-y.
            	corrPixels.position((mHeight - 1 - y) * mWidth);
            	for(int x = 0; x < mWidth; ++x)
            	{
            		int pix = glPixels.get();
            		// Keeps alpha and green and swaps the low and high colour bytes, e.g.
            		// 0x80112233 becomes 0x80332211, giving the ARGB layout Bitmap expects.
            		pix = (pix & 0xff00ff00) |
            			  ((pix & 0x00ff0000) >> 16) |
            			  ((pix & 0x000000ff) << 16);            			 
            		corrPixels.put(pix);
            	}         	
           	}
            
            //build bitmap
            Bitmap snapshot = Bitmap.createBitmap(corrPixels.array(), mWidth, mHeight, Bitmap.Config.ARGB_8888);
            
            //deliver snapshot to consumer
        	mSnapshotConsumer.onSnapshotAvailable(snapshot, mResultCode);
        	// Clearing the consumer makes each request produce exactly one capture.
        	mSnapshotConsumer = null;           
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) 
	{
		mWidth = width;
		mHeight = height;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) 
	{				
	}
}
