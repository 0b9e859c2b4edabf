package apps.inertiasketch.renderers;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES10;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.util.DisplayMetrics;

import apps.inertiasketch.R;
import apps.inertiasketch.SketchData;
import apps.inertiasketch.SketchDataConsumer;
import apps.inertiasketch.SketchEngine;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class EtchRenderer extends SketchRenderer implements GLSurfaceView.Renderer, SketchDataConsumer {

    private Activity mActivity;
	private SketchEngine mSketchEngine = null;
	private SketchData mSketchData = null;
	private int mNumAddedStates = 0;
	
	private static final int NUM_LINE_VERTICES = 8;
	private static final int NUM_CURSOR_VERTICES = 4;
	private static final int SUB_PATCH_SIZE = 128;
	private static final float MAX_LINE_SEGMENT_LENGTH = (float)Math.sqrt(5.0);
	private float MIN_PEN_SIZE;
	private float MAX_PEN_SIZE;
    private static final float MIN_PEN_SIZE_MDPI = 2.0f;
    private static final float MAX_PEN_SIZE_MDPI = 16.0f;
    
	private static final float PEN_SIZE_TH_4 = 6.0f;
	private static final float PEN_SIZE_TH_8 = 12.0f;
	private static final float PEN_SIZE_TH_16 = 20.0f;
	private static final float PEN_SIZE_TH_24 = 28.0f;
	
	private static final int PEN_TEX_INDEX_4 = 0;
	private static final int PEN_TEX_INDEX_8 = 1;
	private static final int PEN_TEX_INDEX_16 = 2;
	private static final int PEN_TEX_INDEX_24 = 3;
	private static final int PEN_TEX_INDEX_32 = 4;
	private static final int PENCIL_TEX_INDEX = 5;
	private static final int PENCIL_NODRAW_TEX_INDEX = 6;
	private static final int PATCH_TEX_INDEX = 7;
	
	private ByteBuffer mVertexBuffer = ByteBuffer.allocateDirect(NUM_LINE_VERTICES * 8);
	private ByteBuffer mColorBuffer = ByteBuffer.allocateDirect(NUM_LINE_VERTICES * 16);
	private ByteBuffer mTexCoordBuffer = ByteBuffer.allocateDirect(NUM_LINE_VERTICES * 8);
	private ByteBuffer mCursorTexCoordBuffer = ByteBuffer.allocateDirect(NUM_CURSOR_VERTICES * 8);
	private ByteBuffer mPatchTexCoordBuffer = ByteBuffer.allocateDirect(NUM_CURSOR_VERTICES * 8);
	
	private int[] mTextureIds = new int[8];
	private int mCurrentTexIndex = -1;
	
	private int PATCH_SIZE;
	
	private float mPrevCursorNx = 1.0f;
	private float mPrevCursorNy = 0.0f;
	
	private int mWidth = 0;
	private int mHeight = 0;
	
    private float mPencilTexSize;
    private float mPencilTexOffset;
    
	public EtchRenderer(Activity activity, SketchEngine sketchEngine, SketchData sketchData) {		
	    mActivity = activity;
	    mSketchEngine = sketchEngine;
		mSketchData = sketchData;
		mSketchData.setConsumer(this);
		
		float dpiCorrection = mActivity.getResources().getDisplayMetrics().density;
        MIN_PEN_SIZE = MIN_PEN_SIZE_MDPI * dpiCorrection;
        MAX_PEN_SIZE = MAX_PEN_SIZE_MDPI * dpiCorrection;
		
		mVertexBuffer.order(ByteOrder.nativeOrder());
		mColorBuffer.order(ByteOrder.nativeOrder());
		mTexCoordBuffer.order(ByteOrder.nativeOrder());
		mCursorTexCoordBuffer.order(ByteOrder.nativeOrder());
		mPatchTexCoordBuffer.order(ByteOrder.nativeOrder());	

		// Buffer to map the given texture to the line segments
		mTexCoordBuffer.position(0);
		mTexCoordBuffer.putFloat(0.0f);
		mTexCoordBuffer.putFloat(0.0f);
		
		mTexCoordBuffer.putFloat(0.0f);
		mTexCoordBuffer.putFloat(1.0f);
		
		mTexCoordBuffer.putFloat(0.45f);
		mTexCoordBuffer.putFloat(0.0f);
		
		mTexCoordBuffer.putFloat(0.45f);
		mTexCoordBuffer.putFloat(1.0f);
		
		mTexCoordBuffer.putFloat(0.55f);
		mTexCoordBuffer.putFloat(0.0f);
		
		mTexCoordBuffer.putFloat(0.55f);
		mTexCoordBuffer.putFloat(1.0f);
		
		mTexCoordBuffer.putFloat(1.0f);
		mTexCoordBuffer.putFloat(0.0f);
		
		mTexCoordBuffer.putFloat(1.0f);
		mTexCoordBuffer.putFloat(1.0f);
		
		// Texture size depends on the screen DPI
        mPencilTexSize = 64.0f;
        if ((activity.getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_LOW) ||
            (activity.getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_MEDIUM)) {
            mPencilTexSize = 32.0f;
        }
        
        // Pencil tip location is also different:
        // for ldpi and hdpi it's at 15/16 of the texture size, otherwise at 7/8
        mPencilTexOffset = 7.0f * mPencilTexSize / 8.0f;
        if ((activity.getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_LOW) ||
            (activity.getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_HIGH)) {
            mPencilTexOffset = 15.0f * mPencilTexSize / 16.0f;
        }
        
        // Pencil cursor texture
        mCursorTexCoordBuffer.position(0);
        mCursorTexCoordBuffer.putFloat(1.0f);
        mCursorTexCoordBuffer.putFloat(0.0f);
        
        mCursorTexCoordBuffer.putFloat(0.0f);
        mCursorTexCoordBuffer.putFloat(0.0f);
        
        mCursorTexCoordBuffer.putFloat(1.0f);
        mCursorTexCoordBuffer.putFloat(1.0f);
        
        mCursorTexCoordBuffer.putFloat(0.0f);
        mCursorTexCoordBuffer.putFloat(1.0f);		
	}
	

	@Override
    public void onDrawFrame(GL10 gl) {	    	    
	    // Sleeps briefly instead of drawing until the engine is ready, so the render thread does
	    // not spin.
	    if (!mSketchEngine.isInitialized()) {
	        try {
                Thread.sleep(10);
	        } catch (Throwable e) {
	        }
	        return;
	    }
	    
	    /*** Update mSketchData from the engine ***/
	    mSketchEngine.updateState();
	    
	    // Throwable is swallowed, so a bad frame leaves the last image and the unlock in finally
	    // still runs.
	    try {
	        // Lock the mutex for editing sketch data
	        mSketchData.lock();

            /*** Draw the lines for the whole screen  ***/
           if (mRedrawAll) {
                // Clear screen
               float[] bkgColor = mSketchData.getBkgColorRGB();
               gl.glClearColor(bkgColor[0], bkgColor[1], bkgColor[2], 1.0f);
                gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
                
                if (mSketchData.size() > 2) {
                    // Draw all lines
                    for (int i = 0; i < (mSketchData.size() - 2); i++) {
                        drawLine(gl,
                                 mSketchData.get(i).X * mWidth, 
                                 mSketchData.get(i).Y * mHeight,
                                 mSketchData.get(i + 1).X * mWidth, 
                                 mSketchData.get(i + 1).Y * mHeight,
                                 MIN_PEN_SIZE + (MAX_PEN_SIZE - MIN_PEN_SIZE) * mSketchData.get(i).PenSize,
                                 MIN_PEN_SIZE + (MAX_PEN_SIZE - MIN_PEN_SIZE) * mSketchData.get(i + 1).PenSize,
                                 mSketchData.get(i).PenColor,
                                 mSketchData.get(i).PenPressure);
                    }
                }
            } else {
                // Draw the cached area
                drawPatch(gl);
                
                if ( (mNumAddedStates > 0) && (mSketchData.size() > 2) ) {
                    // Draw the newly added lines
                    for (int i = (mSketchData.size() - 2 - mNumAddedStates); i < (mSketchData.size() - 2); i++) {
                        drawLine(gl,
                                 mSketchData.get(i).X * mWidth, 
                                 mSketchData.get(i).Y * mHeight,
                                 mSketchData.get(i + 1).X * mWidth, 
                                 mSketchData.get(i + 1).Y * mHeight,
                                 MIN_PEN_SIZE + (MAX_PEN_SIZE - MIN_PEN_SIZE) * mSketchData.get(i).PenSize,
                                 MIN_PEN_SIZE + (MAX_PEN_SIZE - MIN_PEN_SIZE) * mSketchData.get(i + 1).PenSize,
                                 mSketchData.get(i).PenColor,
                                 mSketchData.get(i).PenPressure);
                    }
                }
            }
            
            // The frame must be fully rendered before glCopyTexSubImage2D reads the framebuffer
            // into the patch.
            gl.glFinish();
                        
            // Save the drawn patch into the texture
            // Once the patch holds the added states, later frames must not draw them over it again.
            if (mRedrawAll) {
                saveEntirePatch(gl);
                mNumAddedStates = 0;
            } else {
                // Paused mode skips the incremental patch save, so in that mode strokes drawn this
                // frame are not kept in the patch until the next full redraw.
                if (mSketchEngine.getDrawMode() != SketchEngine.DRAWMODE_PAUSED) {
                    if (mSketchData.size() > 0) {
                        // Extra data for centroid computation
                        int  currentIndex = mSketchData.size() - 2;
                        float currentX = 0.0f;
                        float currentY = 0.0f;                    
                        float lastX = 0.0f;
                        float lastY = 0.0f;                       
                        
                        if (mSketchData.size() == 1) {
                            currentX = mSketchData.getLastState().X * mWidth;
                            currentY = mSketchData.getLastState().Y * mHeight;
                            lastX = currentX;
                            lastY = currentY;
                        } else {
                            currentX = mSketchData.get(currentIndex).X * mWidth;
                            currentY = mSketchData.get(currentIndex).Y * mHeight;                    
                            lastX = mSketchData.getLastState().X * mWidth;
                            lastY = mSketchData.getLastState().Y * mHeight;
                            while ( (currentX == lastX) && (currentY == lastY) ) {
                                currentIndex -= 1;
                                if (currentIndex >= 0) {
                                    currentX = mSketchData.get(currentIndex).X * mWidth;
                                    currentY = mSketchData.get(currentIndex).Y * mHeight;
                                } else {
                                    currentX = lastX + 1.0f;
                                }
                            }                        
                        }
                    
                        Point cursorCentroid = computeCursorCentroid(currentX, currentY, lastX, lastY);
                        // Only a SUB_PATCH_SIZE square around the pencil is copied back into the
                        // patch. This works because new strokes land near the pencil, and it is
                        // much cheaper than copying the whole frame.
                        savePatch(gl, (int)cursorCentroid.X, (int)cursorCentroid.Y);
                    } else {
                        savePatch(gl,  mWidth / 2, mHeight / 2);
                    }
                    mNumAddedStates = 0;
                }
            }
 

            // The base class draws after the patch has been saved, so whatever it draws never ends
            // up in the cached texture.
            super.onDrawFrame(gl);
			
            // The newest segment is drawn every frame but never saved: the loops above stop at
            // size()-2. It stays live until a later point pushes it into the incremental range.
            if (mSketchData.size() >= 2) {
                drawLine(gl,
                         mSketchData.get(mSketchData.size() - 2).X * mWidth,
                         mSketchData.get(mSketchData.size() - 2).Y * mHeight,
                         mSketchData.getLastState().X * mWidth,
                         mSketchData.getLastState().Y * mHeight,
                         MIN_PEN_SIZE + (MAX_PEN_SIZE - MIN_PEN_SIZE) * mSketchData.get(mSketchData.size() - 2).PenSize,
                         MIN_PEN_SIZE + (MAX_PEN_SIZE - MIN_PEN_SIZE) * mSketchData.getLastState().PenSize,
                         mSketchData.get(mSketchData.size() - 2).PenColor,
                         mSketchData.get(mSketchData.size() - 2).PenPressure);
                
                // Draw the pencil cursor
                // Previous point, could be same as the last point
                int     currentIndex = mSketchData.size() - 2;
                float   currentX = mSketchData.get(currentIndex).X * mWidth;
                float   currentY = mSketchData.get(currentIndex).Y * mHeight;                    
                float   lastX  = mSketchData.getLastState().X * mWidth;
                float   lastY  = mSketchData.getLastState().Y * mHeight;
                while ( (currentX == lastX) && (currentY == lastY) ) {
                    currentIndex -= 1;
                    if (currentIndex >= 0) {
                        currentX = mSketchData.get(currentIndex).X * mWidth;
                        currentY = mSketchData.get(currentIndex).Y * mHeight;
                    } else {
                        currentX = lastX + 1.0f;
                    }
                }                                
                drawCursor(gl,
                           currentX, 
                           currentY,
                           lastX, 
                           lastY,
                           (mSketchData.getLastState().PenColor == SketchData.COLOR_CLEAR));
            } else if (mSketchData.size() == 1) {
                // Draw the pencil cursor
                float   currentX = mSketchData.getLastState().X * mWidth;
                float   currentY = mSketchData.getLastState().Y * mHeight;

                drawCursor(gl,
                           currentX, 
                           currentY,
                           currentX, 
                           currentY,
                           (mSketchData.getLastState().PenColor == SketchData.COLOR_CLEAR));                
            }
            
            // The flag is cleared only when the whole try block succeeds. If an exception occurs,
            // the next frame does a full redraw again.
            mRedrawAll = false;
	    } catch (Throwable e) {
	    } finally {
	        // Make sure in any case we unlock the mutex
	        mSketchData.unlock();
	    }
	}
    

	public void onSurfaceChanged(GL10 gl, int width, int height) {
	    super.onSurfaceChanged(gl, width, height);

		gl.glViewport(0, 0, width, height); /* Reset current viewport */
		mWidth = width;
		mHeight = height;
		
		/* 3d map to 2d viewport */
		gl.glMatrixMode(GL10.GL_PROJECTION); /* Select projection matrix */
		gl.glLoadIdentity(); /* Reset projection matrix */

		gl.glOrthof(0,width, 0,height, 0.0f, 1.0f); /* Select Ortho Mode */

		gl.glMatrixMode(GL10.GL_MODELVIEW); /* Select Modelview Matrix */
		gl.glLoadIdentity(); /* Reset Modelview Matrix */
		
		// Initialize patch again with given width and height
		PATCH_SIZE = (int)Math.pow(2, Math.ceil( Math.log(Math.max(mWidth, mHeight)) / Math.log(2.0) ));
		gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureIds[PATCH_TEX_INDEX]); 
		// Fill configuration of texture
		Bitmap bitmap = Bitmap.createBitmap(PATCH_SIZE, PATCH_SIZE, Bitmap.Config.ARGB_8888);
		// The bitmap only allocates storage at PATCH_SIZE; its contents are overwritten by the
		// copies from the framebuffer.
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGB, bitmap, 0);
		bitmap.recycle();
		
		// Map patch texture coordinate to patch rendering. Note that
		// only [0..width/height] x [0..width/height] parts are mapped -
		// that way we do not need to clear the area out of the boundaries
		// since we ignore it anyway.
		mPatchTexCoordBuffer.position(0);
		mPatchTexCoordBuffer.putFloat(0.0f);
		mPatchTexCoordBuffer.putFloat(0.0f);
		
		// Maps only the screen-sized corner of the patch. With 480x800 and a patch of 1024, the
		// corners are 0.469 and 0.781.
		mPatchTexCoordBuffer.putFloat(((float)mWidth) / PATCH_SIZE);
		mPatchTexCoordBuffer.putFloat(0.0f);
		
		mPatchTexCoordBuffer.putFloat(0.0f);
		mPatchTexCoordBuffer.putFloat(((float)mHeight) / PATCH_SIZE);
		
		mPatchTexCoordBuffer.putFloat(((float)mWidth) / PATCH_SIZE);
		mPatchTexCoordBuffer.putFloat(((float)mHeight) / PATCH_SIZE);
		
		// Whole frame has to be redrawn because of the resize
		forceRedrawAll();
	}
	

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {		
		gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);	
		gl.glDisable(GL10.GL_DEPTH_TEST); // disable 3d
		gl.glDisable(GL10.GL_CULL_FACE);
		gl.glShadeModel(GL10.GL_FLAT);
		
		/******* Texturing *****/
		gl.glEnable(GL10.GL_TEXTURE_2D);                  // activate texturing
		// The eight ids are indexed by the *_TEX_INDEX constants 0..7.
		gl.glGenTextures(8,      							// ask for 8 free spaces to place the textures here
				mTextureIds,  // IDs for these textures
				0); 

        // Load the texture for the pencil tool
		loadTexture(gl, PEN_TEX_INDEX_4, R.raw.circle_alpha_small_4, true);
		loadTexture(gl, PEN_TEX_INDEX_8, R.raw.circle_alpha_small_8, true);
        loadTexture(gl, PEN_TEX_INDEX_16, R.raw.circle_alpha_small_16, true);
        loadTexture(gl, PEN_TEX_INDEX_24, R.raw.circle_alpha_small_24, true);
        loadTexture(gl, PEN_TEX_INDEX_32, R.raw.circle_alpha_small_32, true);
        
        // Other densities take the xhdpi pencil, which fits mPencilTexSize 64 and its tip at 7/8.
        int screenDensityDpi = mActivity.getResources().getDisplayMetrics().densityDpi;
        if (screenDensityDpi == DisplayMetrics.DENSITY_LOW) {
            loadTexture(gl, PENCIL_TEX_INDEX, R.raw.pencil_ldpi, false);
            loadTexture(gl, PENCIL_NODRAW_TEX_INDEX, R.raw.pencilnodraw_ldpi, false);
        } else if (screenDensityDpi == DisplayMetrics.DENSITY_MEDIUM) {
            loadTexture(gl, PENCIL_TEX_INDEX, R.raw.pencil_mdpi, false);
            loadTexture(gl, PENCIL_NODRAW_TEX_INDEX, R.raw.pencilnodraw_mdpi, false);
        } else if (screenDensityDpi == DisplayMetrics.DENSITY_HIGH) {
            loadTexture(gl, PENCIL_TEX_INDEX, R.raw.pencil_hdpi, false);
            loadTexture(gl, PENCIL_NODRAW_TEX_INDEX, R.raw.pencilnodraw_hdpi, false);
        } else {
            loadTexture(gl, PENCIL_TEX_INDEX, R.raw.pencil_xhdpi, false);
            loadTexture(gl, PENCIL_NODRAW_TEX_INDEX, R.raw.pencilnodraw_xhdpi, false);
        }
        
		// Select the 0th texture as default
        gl.glActiveTexture(GLES10.GL_TEXTURE0);
        // Resets the cache so the next drawLine binds its texture and sets its state instead of
        // trusting state from a lost context.
        mCurrentTexIndex = -1;
        
        // Enable the vertex and texture state for rendering
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	}	
	
	@Override
	public void onSketchDataAdded(SketchData data, int numAdded) {			
	    // At this point, 'data' and mSketchData should be same
	    mNumAddedStates = numAdded; 
	}
	
	@Override
	public void onSketchDataRemoved(SketchData data, int numRemoved) {	    
		mRedrawAll = true;
	}

	@Override
	public void onSketchDataModified(SketchData data, int[] changed) {       
	    try {
	        data.lock();
   	          
    	    // Only a change to the last point alone can be drawn incrementally, because that point
    	    // is part of the live segment, which is redrawn each frame anyway. A null, multiple or
    	    // earlier change forces a full redraw.
    	    if ( (changed == null) || 
    	         (changed.length != 1) ||
    	         (changed[0] != (data.size() - 1)) ) {
    	        mRedrawAll = true;
    	    }
	    } catch (Throwable e) {
	        mRedrawAll = true;
	    } finally {
	        data.unlock();
	    }
	}
	
    /**
     * Load the texture for a particular index
     * */
    private void loadTexture(GL10 gl, int index, int resId, boolean isPen)
    {
        gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureIds[index]); 
        
        try {
            InputStream is = mActivity.getResources().openRawResource(resId);
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            
            // Pen textures keep only their alpha. Once RGB is set to white, GL_MODULATE makes the
            // stroke take the vertex color and pressure alpha.
            if (isPen) {
                // Set the RGB components to white and keep the texture's alpha,
                // so the pen color comes from the vertex colors
                ByteBuffer tmpbuf = ByteBuffer.allocate(bitmap.getWidth() * bitmap.getHeight() * 4); 
                
                bitmap.copyPixelsToBuffer(tmpbuf);
                for(int i = 0; i < bitmap.getWidth() * bitmap.getHeight(); i++) {
                    // Offsets 0..2 of each 4-byte ARGB_8888 pixel are the red, green and blue
                    // bytes in buffer order; offset 3 is alpha.
                    tmpbuf.put(i * 4, (byte)0xff);
                    tmpbuf.put(i * 4 + 1, (byte)0xff);
                    tmpbuf.put(i * 4 + 2, (byte)0xff);                
                }                
                tmpbuf.position(0);

                bitmap.copyPixelsFromBuffer(tmpbuf);
            }
            
            // Load the RGBA texture into the memory
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
            bitmap.recycle();		
            is.close();

        } catch (IOException e) {
        }
    }
    
    /**
     * Every bind goes through here so mCurrentTexIndex matches the GL binding that drawLine relies
     * on.
     */
    private void bindTexture(GL10 gl, int textureIndex) {
        gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureIds[textureIndex]);
        mCurrentTexIndex = textureIndex;
    }	
	
    private void drawLine(GL10 gl, float x1, float y1, float x2, float y2,
                          float lw1, float lw2, int penColor, float penAlpha) {  
        // Do we really need to draw the line or it's NODRAW color?
        if (penColor == SketchData.COLOR_CLEAR) {
            return;
        }
        
        // Compute the direction of the line
        float dx = x2 - x1, dy = y2 - y1;
        float l1 = (float)Math.sqrt(dx * dx + dy * dy);
        float linewidth = Math.max(lw1, lw2);
        
        // Minimum pen size is the line width if the line length is shorter
        if (l1 < linewidth) {
            lw1 = linewidth;
            lw2 = linewidth;
        }
        
        // Squaring lowers the opacity of light pressure. For example, a pressure of 0.5 gives an
        // alpha of 0.25.
        float penA = penAlpha * penAlpha;
        
        int textureIndex = 0;
        
        // Select the texture according to the size; texture is implicitly anti-aliased
        // Note that the texture binding state is held only inside this thread
        if (linewidth <= PEN_SIZE_TH_4) {
            textureIndex = PEN_TEX_INDEX_4;
        } else if (linewidth <= PEN_SIZE_TH_8) {
            textureIndex = PEN_TEX_INDEX_8;
        } else if (linewidth <= PEN_SIZE_TH_16) {
            textureIndex = PEN_TEX_INDEX_16;
        } else if (linewidth <= PEN_SIZE_TH_24) {
            textureIndex = PEN_TEX_INDEX_24;
        } else {
            textureIndex = PEN_TEX_INDEX_32;
        }
        
        // If the pen texture is not the same as the current texture
        if (textureIndex != mCurrentTexIndex) {
            // Select the required texture
            bindTexture(gl, textureIndex);

            gl.glTexParameterf(GL10.GL_TEXTURE_2D,  // use filtered texture to avoid jagged edges.
                               GL10.GL_TEXTURE_MAG_FILTER,
                               GLES10.GL_LINEAR);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D,  // use filtered texture to avoid jagged edges.
                               GL10.GL_TEXTURE_MIN_FILTER,
                               GLES10.GL_LINEAR);

            // Mode on how to handle texture within the polygon (how to interpret
            // texture data in conjunction with previous color data)
            gl.glTexEnvf(GLES10.GL_TEXTURE_ENV,
                         GLES10.GL_TEXTURE_ENV_MODE, 
                         GLES10.GL_MODULATE);
            
            // Enable blending
            gl.glEnable(GL10.GL_BLEND);
            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);         
            
            // Texture coordinates
            gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTexCoordBuffer.position(0).asFloatBuffer());            
        }

        // Color for each vertex, again modulated by the texture
        float[] colorRgb = mSketchData.getPenColorRGB(penColor);
        mColorBuffer.position(0);
        for (int i = 0; i < NUM_LINE_VERTICES; i++) {
            mColorBuffer.putFloat(colorRgb[0]);
            mColorBuffer.putFloat(colorRgb[1]);
            mColorBuffer.putFloat(colorRgb[2]);
            mColorBuffer.putFloat(penA);            
        }
        // The color array is re-enabled here because drawCursor and drawPatch turn it off.
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
        gl.glColorPointer(4, GL10.GL_FLOAT, 0, mColorBuffer.position(0).asFloatBuffer());

        // Unit direction of the line
        float ny = 0.0f, nx = 1.0f;
        if (l1 > 0.0f) {
            nx = dx / l1;
            ny = dy / l1;        
        } 
        if (l1 <= MAX_LINE_SEGMENT_LENGTH) {
            DrawLineSegment(gl, x1, y1, x2, y2, nx, ny, lw1, lw2);
        } else {
            // Processing in lot of smaller segments
            // - Create the segments and interpolate the widths
            int j;
            
            // Long segments are split into pieces no longer than sqrt(5), about 2.24 px, so the
            // width can vary smoothly. For example, a length of 10 gives ceil(4.47) = 5 pieces.
            float fNumSegments = (float)Math.ceil(l1 / MAX_LINE_SEGMENT_LENGTH);
            int iNumSegments = (int)fNumSegments;
            
            for (j = 0; j < iNumSegments; j++) {
                float k1 = j / fNumSegments;
                float k2 = (j + 1) / fNumSegments;
                
                DrawLineSegment(gl, x1 + (x2 - x1)*k1, y1 + (y2 - y1)*k1, 
                                x1 + (x2 - x1)*k2, y1 + (y2 - y1)*k2, nx, ny,
                                lw1 + (lw2 - lw1) * k1, 
                                lw1 + (lw2 - lw1) * k2);
            } 
        }
    }

    private void DrawLineSegment(GL10 gl, float x1, float y1, float x2, float y2,
                                 float nx, float ny, float lw1, float lw2) {
        // Triangle strip of eight vertices: an end cap at each end
        // and the segment body between them
        mVertexBuffer.position(0);
        // The first and last vertex pairs extend lw past each endpoint along the diagonals,
        // forming end caps. The middle four form the body, lw on each side of the line.
        mVertexBuffer.putFloat(x1 - (nx + ny) * lw1);
        mVertexBuffer.putFloat(y1 - (ny - nx) * lw1);
        mVertexBuffer.putFloat(x1 - (nx - ny) * lw1);
        mVertexBuffer.putFloat(y1 - (ny + nx) * lw1);
        mVertexBuffer.putFloat(x1 - lw1 * ny);
        mVertexBuffer.putFloat(y1 + lw1 * nx);
        mVertexBuffer.putFloat(x1 + lw1 * ny);
        mVertexBuffer.putFloat(y1 - lw1 * nx);
        mVertexBuffer.putFloat(x2 - lw2 * ny);
        mVertexBuffer.putFloat(y2 + lw2 * nx);
        mVertexBuffer.putFloat(x2 + lw2 * ny);
        mVertexBuffer.putFloat(y2 - lw2 * nx);
        mVertexBuffer.putFloat(x2 + (nx - ny) * lw2);
        mVertexBuffer.putFloat(y2 + (ny + nx) * lw2);
        mVertexBuffer.putFloat(x2 + (nx + ny) * lw2);
        mVertexBuffer.putFloat(y2 + (ny - nx) * lw2);

        // Draw these vertices as a triangle strip
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, mVertexBuffer.position(0).asFloatBuffer());
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, NUM_LINE_VERTICES);
    }
	
    /**
     * This mirrors the geometry in drawCursor but does not update the cached normal. The point it
     * returns is offset from the tip toward the pencil body.
     */
    private Point computeCursorCentroid(float currentX, float currentY, float lastX, float lastY) {
        // Offset from the pencil tip by a quarter of the cursor texture size
        float ty = 0.25f * mPencilTexSize, tx = 0.25f * mPencilTexSize;
        float ny = 0.0f, nx = 0.0f;

        // precompute values
        float dx = currentY - lastY, dy = lastX - currentX;
        float l1 = (float)Math.sqrt(dx * dx + dy * dy);

        if (l1 > 0.0f) {
            nx = dx/l1;
            ny = dy/l1;
        } else {
            // Use the old normal orientation
            nx = mPrevCursorNx;
            ny = mPrevCursorNy;
        }

        // Centroid of the pencil
        float centroidX = lastX - tx * nx - ty * ny;
        float centroidY = lastY - tx * ny + ty * nx;
        
        return new Point(centroidX, centroidY);
    }

    /**
     * Draws a ts-by-ts textured quad. The texel (tx, ty) sits at the last point and the quad is
     * rotated to follow the stroke direction.
     */
    private void drawCursor(GL10 gl, float currentX, float currentY, float lastX, float lastY,
                            boolean isNoDraw) {
        // Texture size and the pencil tip offset inside the texture
        float ts = mPencilTexSize, ty = mPencilTexOffset, tx = mPencilTexOffset;
        float ny = 0.0f, nx = 0.0f;

        // Texture
        if (isNoDraw) {
            bindTexture(gl, PENCIL_NODRAW_TEX_INDEX);
        } else {
            bindTexture(gl, PENCIL_TEX_INDEX);
        }
        
        gl.glTexParameterf(GL10.GL_TEXTURE_2D,  // use filtered texture to avoid jagged edges.
                           GL10.GL_TEXTURE_MAG_FILTER,
                           GLES10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D,  // use filtered texture to avoid jagged edges.
                           GL10.GL_TEXTURE_MIN_FILTER,
                           GLES10.GL_LINEAR);

        // Mode on how to handle texture within the polygon (how to interpret
        // texture data in conjunction with previous color data)
        gl.glTexEnvf(GLES10.GL_TEXTURE_ENV,
                    GLES10.GL_TEXTURE_ENV_MODE, 
                    GLES10.GL_REPLACE);

        // Enable blending
        gl.glEnable(GL10.GL_BLEND);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);         

        // Texture coordinates
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mCursorTexCoordBuffer.position(0).asFloatBuffer());

        // Do not modulate with color - the texture has its own color
        gl.glDisableClientState(GLES10.GL_COLOR_ARRAY);

        mVertexBuffer.position(0);

        // precompute values
        float dx = currentY - lastY, dy = lastX - currentX;
        float l1 = (float)Math.sqrt(dx * dx + dy * dy);

        // When both points coincide, the previous direction is reused so the cursor does not snap
        // back to a default orientation.
        if (l1 > 0.0f) {
            nx = dx / l1;
            ny = dy / l1;
            
            // Cache the cursor normal for future use
            mPrevCursorNx = nx;
            mPrevCursorNy = ny;
        } else {
            // Use the old normal orientation
            nx = mPrevCursorNx;
            ny = mPrevCursorNy;
        }

        // Vertices for the pencil
        mVertexBuffer.putFloat(lastX - tx * nx - ty * ny);
        mVertexBuffer.putFloat(lastY - tx * ny + ty * nx);
        mVertexBuffer.putFloat(lastX - tx * nx + (ts - ty) * ny);
        mVertexBuffer.putFloat(lastY - tx * ny - (ts - ty) * nx);
        mVertexBuffer.putFloat(lastX + (ts - tx) * nx - ty * ny);
        mVertexBuffer.putFloat(lastY + (ts - tx) * ny + ty * nx);
        mVertexBuffer.putFloat(lastX + (ts - tx) * nx + (ts - ty) * ny);
        mVertexBuffer.putFloat(lastY + (ts - tx) * ny - (ts - ty) * nx);

        // Draw these vertices as a triangle strip
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, mVertexBuffer.position(0).asFloatBuffer());
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, NUM_CURSOR_VERTICES);
    }    

    private void drawPatch(GL10 gl) {
        // Select the texture
        bindTexture(gl, PATCH_TEX_INDEX);

        // Closest filter to avoid blur. The texture space will match the 
        // display space exactly and always - if not, there is a chance that
        // the texture has not been saved and you don't want to interpolate 
        // that data.
        gl.glTexParameterf(GL10.GL_TEXTURE_2D,
                           GL10.GL_TEXTURE_MAG_FILTER,
                           GLES10.GL_NEAREST);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D,
                           GL10.GL_TEXTURE_MIN_FILTER,
                           GLES10.GL_NEAREST);

        // Mode on how to handle texture within the polygon (how to interpret
        // texture data in conjunction with previous color data)
        gl.glTexEnvf(GLES10.GL_TEXTURE_ENV,
                    GLES10.GL_TEXTURE_ENV_MODE, 
                    GLES10.GL_REPLACE);

        // Blending is irrelevant and should be disabled
        gl.glDisable(GL10.GL_BLEND);

        // Texture coordinates - this is the mapping to the destination
        // of the actual draw operation in the framebuffer. We want to take
        // 0 < x < mWidth and 0 < y < mHeight.
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mPatchTexCoordBuffer.position(0).asFloatBuffer());

        // Do not modulate with color - the texture has its own color
        gl.glDisableClientState(GLES10.GL_COLOR_ARRAY);

        mVertexBuffer.position(0);

        // Vertices
        mVertexBuffer.putFloat(0.0f);
        mVertexBuffer.putFloat(0.0f);
        mVertexBuffer.putFloat(mWidth);
        mVertexBuffer.putFloat(0.0f);
        mVertexBuffer.putFloat(0.0f);
        mVertexBuffer.putFloat(mHeight);
        mVertexBuffer.putFloat(mWidth);
        mVertexBuffer.putFloat(mHeight);

        // Draw these vertices as a triangle strip
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, mVertexBuffer.position(0).asFloatBuffer());
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, NUM_CURSOR_VERTICES);
    }
    
    private void savePatch(GL10 gl, int x, int y) {
        // Get the patch corner
        int atX = Math.max(0, x - SUB_PATCH_SIZE / 2);
        int atY = Math.max(0, y - SUB_PATCH_SIZE / 2);

        bindTexture(gl, PATCH_TEX_INDEX);

        gl.glCopyTexSubImage2D(GLES10.GL_TEXTURE_2D,    // Result texture
                               0,                       // Texture level
                               atX, atY,                // Offset in destination
                               atX, atY,                // Offset in source
                               SUB_PATCH_SIZE, SUB_PATCH_SIZE);	
    }
    
    private void saveEntirePatch(GL10 gl) {
        // Get the patch corner
        int atX = 0;
        int atY = 0;

        bindTexture(gl, PATCH_TEX_INDEX);

        gl.glCopyTexSubImage2D(GLES10.GL_TEXTURE_2D,    // Result texture
                               0,                       // Texture level
                               atX, atY,                // Offset in destination
                               atX, atY,                // Offset in source
                               mWidth, mHeight);    
    }    

    
    private class Point
    {
        public float X, Y;
        public Point(float x, float y) {
            X = x;
            Y = y;
        }
    }  
}
