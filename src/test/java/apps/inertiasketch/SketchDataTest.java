/*
 * Unit tests for SketchData run under Robolectric. JUnit makes a new test object for each test, so
 * each test gets a fresh instance that the @Before method sizes to 100 by 100 and locks. The tests
 * drive it through pushState, fadeSketch, the palette setters and a serialize/deserialize round
 * trip, and read the effects back through size, get and getLastState.
 */
package apps.inertiasketch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.SystemClock;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SketchDataTest
{
	private final SketchData data = new SketchData();

	@Before
	public void lock()
	{
		data.initialize(100, 100); // points closer than 5 px: dist2 < 0.005
		data.lock();
	}

	/**
	 * The pressure is set before the push so the new state carries it. Merging is off, and only x
	 * varies, so the fade test can tell the states apart by X.
	 */
	private void push(float x, float pressure) throws Exception
	{
		data.setPenPressure(pressure);
		data.pushState(false, true, 0, x, 0f, 0f, 0f, 1f);
	}

	@Test
	public void changesAndReadsNeedTheLock() throws Exception
	{
		data.unlock();
		// Reads, pushes, setters and fading each throw LockException while the lock is not held.
		try { data.size(); fail(); } catch (SketchData.LockException expected) { }
		try { data.pushState(false, true, 0, 0f, 0f, 0f, 0f, 1f); fail(); } catch (SketchData.LockException expected) { }
		try { data.setPenColor(1); fail(); } catch (SketchData.LockException expected) { }
		try { data.fadeSketch(0.5f, 0.02f); fail(); } catch (SketchData.LockException expected) { }
		data.lock();
		data.pushState(false, true, 0, 0f, 0f, 0f, 0f, 1f);
		assertEquals(1, data.size());
	}

	@Test
	public void pushStateMergesAPointCloseToTheOneBeforeTheLast() throws Exception
	{
		data.setPenColor(4);
		data.pushState(true, true, 0, 0.1f, 0.1f, 0f, 0f, 1f);
		data.pushState(true, true, 1, 0.11f, 0.1f, 0f, 0f, 1f); // one state only: added
		assertEquals(2, data.size());

		data.pushState(true, false, 2, 0.12f, 0.1f, 0f, 0f, 1f); // close to the first: replaces the last
		assertEquals(2, data.size());
		assertEquals(0.12f, data.getLastState().X, 0f);
		// A false second argument gives the state COLOR_CLEAR instead of the pen colour, as the
		// deserialized state also shows.
		assertEquals(SketchData.COLOR_CLEAR, data.getLastState().PenColor);

		data.pushState(false, true, 3, 0.12f, 0.1f, 0f, 0f, 1f); // no merging asked: added
		data.pushState(true, true, 4, 0.5f, 0.1f, 0f, 0f, 1f);   // far: added
		assertEquals(4, data.size());
		// With the second argument true, the state takes the current pen colour, index 4.
		assertEquals(4, data.getLastState().PenColor);
	}

	@Test
	public void fadeScalesAllButTheLastAndDropsOnlyLeadingFaintStates() throws Exception
	{
		push(0.1f, 0.01f);
		push(0.2f, 0.5f);
		push(0.3f, 0.01f);
		push(0.4f, 0.8f);
		push(0.5f, 1f);
		// A factor of 0.5 halves every pressure except the last one's. The first state falls from
		// 0.01 to 0.005, under the 0.02 threshold, so it is dropped. The third also falls to 0.005
		// but stays, because a stronger state comes before it.
		data.fadeSketch(0.5f, 0.02f);
		assertEquals(4, data.size());
		float[] xs = new float[4], pressures = new float[4];
		for (int i = 0; i < 4; i++)
		{
			xs[i] = data.get(i).X;
			pressures[i] = data.get(i).PenPressure;
		}
		assertArrayEquals(new float[] {0.2f, 0.3f, 0.4f, 0.5f}, xs, 0f);
		assertArrayEquals(new float[] {0.25f, 0.005f, 0.4f, 1f}, pressures, 1e-6f);

		// Clearing with true leaves a single state, the one with pressure 1, as the asserts below
		// show.
		data.clear(true);
		data.fadeSketch(0.5f, 0.02f); // a lone state is left as it is
		assertEquals(1, data.size());
		assertEquals(1f, data.getLastState().PenPressure, 0f);
	}

	@Test
	public void serializeAndDeserializeGiveBackTheSketch() throws Exception
	{
		data.addColorToPenPalette(1f, 0f, 0f);
		data.addColorToPenPalette(0f, 1f, 0f);
		data.addColorToBkgPalette(0f, 0f, 1f);
		// Pen index 1 is the second pen entry, green, and background index 0 is the only
		// background entry, blue. Both are checked through the RGB getters after the round trip.
		data.setPenColor(1);
		data.setBkgColor(0);
		data.setPenSize(0.3f);
		data.pushState(false, true, 1000, 0.1f, 0.2f, 0.3f, 0.4f, 1f);
		data.pushState(false, false, 1500, 0.5f, 0.6f, 0.7f, 0.8f, 1f);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		assertTrue(data.serialize(new DataOutputStream(bytes)));

		SketchData copy = new SketchData();
		// The copy is never initialized, so palettes, pen size and states all come from the
		// stream.
		copy.lock();
		assertTrue(copy.deserialize(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()))));
		assertEquals(2, copy.getPenPaletteSize());
		assertArrayEquals(new float[] {0f, 1f, 0f}, copy.getPenColorRGB(), 0f);
		assertArrayEquals(new float[] {0f, 0f, 1f}, copy.getBkgColorRGB(), 0f);
		assertEquals(0.3f, copy.getPenSize(), 0f);
		assertEquals(2, copy.size());
		SketchData.SketchState last = copy.getLastState();
		// Comparing as strings checks all five floats exactly in one assert. PenSize is the 0.3
		// set before the pushes.
		assertEquals(Arrays.toString(new float[] {0.5f, 0.6f, 0.7f, 0.8f, 0.3f}),
				Arrays.toString(new float[] {last.X, last.Y, last.VX, last.VY, last.PenSize}));
		assertEquals(SketchData.COLOR_CLEAR, last.PenColor);
		// timestamps keep their gaps, the last one lands on now
		assertEquals(SystemClock.uptimeMillis(), last.TimeStamp);
		// The timestamps were pushed at 1000 and 1500, so the gap stays 1500 - 1000 = 500.
		assertEquals(500, last.TimeStamp - copy.get(0).TimeStamp);

		// Cutting off the last four bytes ends the stream early. deserialize then returns false
		// instead of throwing.
		byte[] cut = Arrays.copyOf(bytes.toByteArray(), bytes.size() - 4);
		assertFalse(copy.deserialize(new DataInputStream(new ByteArrayInputStream(cut))));
		copy.unlock();
	}
}
