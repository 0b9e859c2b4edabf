/*
 * Tests SketchRenderer's snapshot path against a proxy GL10 whose glReadPixels fills a 2 by 2
 * frame. A snapshot is taken only on a frame drawn after generateSnapshot. It reaches the callback
 * once, with its code. Its colours are turned from GL's bottom-up RGBA into the bitmap's top-down
 * rows.
 */
package apps.inertiasketch;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import apps.inertiasketch.renderers.SketchRenderer;

import java.lang.reflect.Proxy;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SketchRendererTest
{
	@Test
	public void snapshotSwapsRedAndBlueAndFlipsTheRowsOnce()
	{
		// GL's bottom row is red, its top row blue, read as RGBA bytes into little-endian ints
		GL10 gl = (GL10)Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, (proxy, method, args) -> {
			if (method.getName().equals("glReadPixels"))
			{
				// The seventh glReadPixels argument is the pixel buffer. The first two ints fill
				// the bottom row.
				IntBuffer pixels = (IntBuffer)args[6];
				pixels.put(new int[] {0xff0000ff, 0xff0000ff, 0xffff0000, 0xffff0000});
			}
			return null;
		});
		final Bitmap[] snapshots = new Bitmap[2];
		final int[] codes = new int[2];
		SketchRenderer renderer = new SketchRenderer() { };
		renderer.onSurfaceChanged(gl, 2, 2);
		renderer.onDrawFrame(gl); // nothing asked for
		// Each callback stores its bitmap at the slot counted by codes[1] and then increments it.
		// So codes[1] ends as the number of callbacks and codes[0] holds the first code.
		renderer.generateSnapshot((bitmap, code) -> { snapshots[codes[1]] = bitmap; codes[codes[1]++] = code; }, 42);
		renderer.onDrawFrame(gl);
		// A second frame after the request must not produce another snapshot.
		renderer.onDrawFrame(gl);

		assertEquals(1, codes[1]);
		assertEquals(42, codes[0]);
		Bitmap snapshot = snapshots[0];
		assertEquals(Color.BLUE, snapshot.getPixel(0, 0));
		assertEquals(Color.BLUE, snapshot.getPixel(1, 0));
		assertEquals(Color.RED, snapshot.getPixel(0, 1));
		assertEquals(Color.RED, snapshot.getPixel(1, 1));
	}
}
