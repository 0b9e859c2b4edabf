package apps.inertiasketch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the launcher brings InertiaSketch up on its splash screen, with drawing suspended, and
 * a picture of the screen is saved to target/inertiasketch-start.png. A tap on the splash starts drawing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest
{
	@Test
	public void launcherShowsSplashAndTapStartsDrawing() throws Exception
	{
		Device device = new Device();
		Device.screenshot(device.activity, new File("target/inertiasketch-start.png"));
		View splash = device.activity.findViewById(R.id.splashscreen);
		assertEquals(View.VISIBLE, splash.getVisibility());

		// Under the splash, tilt and frames must add no state beyond the one present.
		device.accelerometer(5f, 0f, 0f);
		device.frames(5);
		assertEquals(1, device.size());

		device.dismissSplash();
		assertEquals(View.GONE, splash.getVisibility());
		// Once dismissed, the same tilt must add states.
		device.accelerometer(5f, 0f, 0f);
		device.frames(5);
		assertTrue(device.size() > 1);
	}
}
