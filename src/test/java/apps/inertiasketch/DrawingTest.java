/*
 * Drives the sketch as the device would and checks the pen states that SketchData records: tilts
 * come in as accelerometer readings, taps and long presses go to the drawing surface, and the
 * toolbox is used through its own views. Every test starts from a new Device with the splash
 * tapped away, and reads states through Device, which takes the sketch lock for each read. Where a
 * test needs to see inside a frame, spy wraps the Device's GL in a proxy that reports each call to
 * the test and then makes the real call.
 */
package apps.inertiasketch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BiConsumer;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The drawing jobs, driven as the device drives them: sensor readings, taps and GL frames. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawingTest
{
	/**
	 * Rebuilt by start before every test, so no sketch, mode or sensor reading carries over from
	 * one test to the next.
	 */
	private Device device;
	private View surface;

	/**
	 * The splash tap and its 1000 ms idle happen here, so every test begins past the splash with
	 * the surface already sized and one frame drawn.
	 */
	@Before
	public void start()
	{
		device = new Device();
		device.dismissSplash();
		surface = device.activity.findViewById(R.id.drawsurface);
	}

	/** A GL that does what the device's does and tells the test of each call. */
	private GL10 spy(BiConsumer<String, Object[]> calls)
	{
		// Each GL10 call goes first to calls, with its name and arguments, then to the same method
		// on device.gl, whose result is returned. Because calls runs first, it sees the arguments
		// as the renderer passed them and can change an output array before the real call.
		return (GL10)Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, (proxy, method, args) -> {
			calls.accept(method.getName(), args);
			return method.invoke(device.gl, args);
		});
	}

	/**
	 * z stays at 9.81 m/s^2, which is one g, so only x and y carry the tilt. Ten identical
	 * readings, not one, go to the listeners each time.
	 */
	private void tilt(float x, float y)
	{
		for (int i = 0; i < 10; i++)
			device.accelerometer(x, y, 9.81f);
	}

	@Test
	public void tiltMovesThePenThatWayAndFlatKeepsItStill()
	{
		tilt(0f, 0f);
		device.frames(3);
		SketchData.SketchState still = device.last();
		device.frames(3);
		// The delta of 0 means that a flat reading moves the pen not at all, not even by rounding,
		// from one frame to the next.
		assertEquals(still.X, device.last().X, 0f);
		assertEquals(still.Y, device.last().Y, 0f);

		// right edge down: the reading points left, the pen goes right
		tilt(-5f, 0f);
		// The count is taken before the frames so the check below shows that a moving, lowered pen
		// adds states.
		int before = device.size();
		device.frames(5);
		assertTrue(device.last().X > still.X);
		assertEquals(still.Y, device.last().Y, 1e-6f);
		assertTrue(device.size() > before);
		// The pen is down by default, so each new state takes the palette's current pen colour
		// index.
		assertEquals(device.data.getPenColor(), device.last().PenColor);

		// bottom edge down: the pen goes down (GL's y grows upwards)
		tilt(0f, 5f);
		device.frames(5);
		assertTrue(device.last().Y < still.Y);
	}

	@Test
	public void tapLiftsAndLowersThePenAndLongPressPauses()
	{
		tilt(-5f, 0f);
		// The first tap lifts the pen: the mode becomes NODRAW at once, and states recorded after
		// it use COLOR_CLEAR.
		surface.performClick();
		assertEquals(SketchEngine.DRAWMODE_NODRAW, device.engine.getDrawMode());
		device.frames(3);
		assertEquals(SketchData.COLOR_CLEAR, device.last().PenColor);

		surface.performClick();
		device.frames(3);
		assertEquals(device.data.getPenColor(), device.last().PenColor);

		// A long press must report that it was handled. After it no frame adds a state, and the
		// pen's X stays exactly where it was.
		assertTrue(surface.performLongClick());
		assertEquals(SketchEngine.DRAWMODE_PAUSED, device.engine.getDrawMode());
		int paused = device.size();
		float x = device.last().X;
		device.frames(3);
		assertEquals(paused, device.size());
		assertEquals(x, device.last().X, 0f);
		// a paused frame draws the saved patch and on it only the live segment (a line sets its colours once)
		int[] lines = {0};
		GL10 gl = spy((name, args) -> lines[0] += name.equals("glColorPointer") ? 1 : 0);
		// The clock moves 100 ms before this frame, as Device.frames does, so the spied frame is
		// timed like the others.
		device.idle(100);
		device.renderer.onDrawFrame(gl);
		assertEquals(1, lines[0]);

		surface.performClick();
		assertEquals(SketchEngine.DRAWMODE_DRAW, device.engine.getDrawMode());
		device.frames(3);
		assertTrue(device.size() > paused);
		assertEquals(device.data.getPenColor(), device.last().PenColor);
	}

	@Test
	public void hardShakeFadesTheSketchOnlyWithShakeToEraseOn()
	{
		tilt(-5f, 0f);
		device.frames(5);
		// Index 1 is the state whose pressure the shakes are checked against.
		float pressure = device.state(1).PenPressure;
		int size = device.size();

		device.engine.setShakeToErase(false);
		device.accelerometer(40f, 0f, 9.81f);
		assertEquals(size, device.size());
		assertEquals(pressure, device.last().PenPressure, 0f);

		device.engine.setShakeToErase(true);
		// The clock moves 200 ms before each shake reading. The first shake, with erasing off,
		// left size and pressure alone; this one halves the pressure, so p becomes p * 0.5.
		device.idle(200);
		device.accelerometer(-40f, 0f, 9.81f);
		assertEquals(pressure * 0.5f, device.state(1).PenPressure, 1e-6f);

		// shaken until the faint leading states are dropped
		for (int i = 0; i < 8; i++)
		{
			device.idle(200);
			// The sign flips on each reading (40, -40, 40, ...), so every reading is a hard swing
			// in the other direction.
			device.accelerometer(i % 2 == 0 ? 40f : -40f, 0f, 9.81f);
		}
		assertEquals(1, device.size());
	}

	/** The patch, the pen and the pencil: each texture that a frame binds was loaded with the surface. */
	@Test
	@Config(qualifiers = "xhdpi")
	public void eachTextureAFrameDrawsWithWasLoadedOnADenseScreen()
	{
		// loaded collects the texture names bound while the surface is set up, and drawn those
		// bound during the frame; framing switches from one set to the other.
		Set<Integer> loaded = new HashSet<>();
		Set<Integer> drawn = new HashSet<>();
		boolean[] framing = {false};
		GL10 gl = spy((name, args) -> {
			// The fake glGenTextures hands out the names 1..n, so with n = 3 the caller's array
			// reads {1, 2, 3} and each bound name can be matched.
			if (name.equals("glGenTextures"))
				for (int i = 0; i < (Integer)args[0]; i++)
					((int[])args[1])[i] = i + 1;
			if (name.equals("glBindTexture"))
				(framing[0] ? drawn : loaded).add((Integer)args[1]);
		});
		device.renderer.onSurfaceCreated(gl, null);
		device.renderer.onSurfaceChanged(gl, device.width, device.height);
		framing[0] = true;
		device.idle(100);
		device.renderer.onDrawFrame(gl);
		// More than one distinct texture must be bound in a single frame, and each of them must
		// also be among those bound at setup.
		assertTrue(drawn.size() > 1);
		assertTrue(loaded.containsAll(drawn));
	}

	/** A selected colour button shows the orange frame of colorbutton_selected, the others grey. */
	private static boolean selected(View button)
	{
		// The button is drawn into a bitmap of its own size. The pixel at (1, 1), just inside the
		// frame, decides: orange (255, 140, 0) means selected.
		Bitmap bitmap = Bitmap.createBitmap(button.getWidth(), button.getHeight(), Bitmap.Config.ARGB_8888);
		button.draw(new Canvas(bitmap));
		return bitmap.getPixel(1, 1) == Color.rgb(255, 140, 0);
	}

	/** A finger put down on a seek bar at a fraction of its track, then lifted. */
	private static void touch(SeekBar bar, float fraction)
	{
		// x is the left padding plus the fraction of the track between the paddings. For example,
		// with width 200, 10 px of padding on each side and a fraction of 0.4, x = 10 + 0.4 * 180
		// = 82.
		float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
		// Down at time 0 and up at time 10 ms, both at the same x and at the bar's vertical
		// middle, so the touch is a tap and not a drag.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
	}

	@Test
	public void toolboxShowsTheSketchSettingsAndSetsColoursSizeAndPressure()
	{
		InertiaSketch activity = device.activity;
		View toolbox = activity.findViewById(R.id.toolbox);
		SeekBar size = activity.findViewById(R.id.pensizebar);
		SeekBar pressure = activity.findViewById(R.id.penpressurebar);
		LinearLayout pens = activity.findViewById(R.id.pencolours);
		LinearLayout backgrounds = activity.findViewById(R.id.bkgcolours);
		assertEquals(View.INVISIBLE, toolbox.getVisibility());

		// The toolbox needs 500 ms of idle time to settle visible. It then shows size and pressure
		// at 0, pen colour 0 and background colour 2 as selected.
		activity.findViewById(R.id.showbutton).performClick();
		device.idle(500);
		assertEquals(View.VISIBLE, toolbox.getVisibility());
		assertEquals(0, size.getProgress());
		assertEquals(0, pressure.getProgress());
		assertTrue(selected(pens.getChildAt(0)));
		assertFalse(selected(pens.getChildAt(7)));
		assertTrue(selected(backgrounds.getChildAt(2)));
		// While the toolbox is open the New menu item is not handled.
		assertFalse(device.menu(InertiaSketch.MENUITEM_NEW));

		// drawing is suspended and taps on the surface do nothing
		tilt(-5f, 0f);
		int before = device.size();
		surface.performClick();
		device.frames(3);
		assertEquals(before, device.size());
		assertEquals(SketchEngine.DRAWMODE_DRAW, device.engine.getDrawMode());

		pens.getChildAt(7).performClick();
		backgrounds.getChildAt(13).performClick();
		assertEquals(7, device.data.getPenColor());
		assertEquals(13, device.data.getBkgColor());
		assertTrue(selected(pens.getChildAt(7)));
		assertFalse(selected(pens.getChildAt(0)));

		touch(size, 0.4f);
		touch(pressure, 0.25f);
		assertEquals(40, size.getProgress(), 1);
		assertEquals(size.getProgress() / 100f, device.data.getPenSize(), 1e-6f);
		// Pressure is stored inverted from the bar: a progress of 25 gives 1 - 0.25 = 0.75. Size
		// is the progress over 100, so 40 gives 0.4.
		assertEquals(1f - pressure.getProgress() / 100f, device.data.getPenPressure(), 1e-6f);

		activity.findViewById(R.id.hidebutton).performClick();
		device.idle(500);
		assertEquals(View.INVISIBLE, toolbox.getVisibility());
		device.frames(3);
		// Once the toolbox is hidden, drawing resumes, and the new states carry the pen colour and
		// pressure that were picked in the toolbox.
		assertNotEquals(before, device.size());
		assertEquals(7, device.last().PenColor);
		assertEquals(device.data.getPenPressure(), device.last().PenPressure, 0f);
	}
}
