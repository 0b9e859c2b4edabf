/*
 * Checks two input rules, neither of which needs a running sketch. First, SketchEngine's setters
 * clamp stylus speed and static drag into 0..1. Second, InsCapture turns accelerometer events into
 * a gravity callback and an acceleration callback for each reading. The capture test records both
 * callbacks into one list, so the list's order shows the sequence of calls.
 */
package apps.inertiasketch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import apps.sensors.InsCapture;
import apps.sensors.InsConsumer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** The rules between the accelerometer and the pen: InsCapture's split and the engine's settings. */
@RunWith(RobolectricTestRunner.class)
public class PenInputTest
{
	@Test
	public void stylusSpeedAndDeadZoneAreClampedToTheirRange()
	{
		// The engine is built with null and a fresh SketchData; the setters under test work with
		// that.
		SketchEngine engine = new SketchEngine(null, new SketchData());
		// Values below the range become 0 and values above it become 1: -3 gives 0, 7 gives 1, and
		// 0.5 is kept as it is.
		engine.setStylusSpeed(-3f);
		assertEquals(0f, engine.getStylusSpeed(), 0f);
		engine.setStylusSpeed(0.5f);
		assertEquals(0.5f, engine.getStylusSpeed(), 1e-6f);
		engine.setStylusSpeed(7f);
		assertEquals(1f, engine.getStylusSpeed(), 0f);
		engine.setStaticDrag(-1f);
		assertEquals(0f, engine.getStaticDrag(), 0f);
		engine.setStaticDrag(0.25f);
		assertEquals(0.25f, engine.getStaticDrag(), 1e-6f);
		engine.setStaticDrag(2f);
		assertEquals(1f, engine.getStaticDrag(), 0f);
	}

	@Test
	public void captureSplitsAccelerometerReadingsIntoGravityAndAcceleration()
	{
		Activity activity = Robolectric.setupActivity(Activity.class);
		SensorManager sensors = (SensorManager)activity.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
		final List<float[]> readings = new ArrayList<>();
		// Both callbacks append to the same list, so each reading adds a gravity entry and then an
		// acceleration entry.
		InsCapture capture = new InsCapture(activity, new InsConsumer()
		{
			public void onGravityDataAvailable(long t, float x, float y, float z) { readings.add(new float[] {x, y, z}); }
			public void onAccelerationDataAvailable(long t, float x, float y, float z) { readings.add(new float[] {x, y, z}); }
		});
		capture.startCapture();
		float g = SensorManager.GRAVITY_EARTH;
		Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// Two identical readings of (0, g, 2g), that is (0, 1, 2) in g. Gravity moves halfway from
		// 0 to (0, 0.5, 1), leaving (0, 0.5, 1) as acceleration. The second reading takes gravity
		// halfway again to (0, 0.75, 1.5), leaving (0, 0.25, 0.5).
		for (int i = 0; i < 2; i++)
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(accelerometer).setValues(new float[] {0f, g, 2f * g}).build());
		// The gyroscope event is passed in directly. The list still holds only 4 entries
		// afterwards, so this event produces no callback.
		capture.onSensorChanged(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_GYROSCOPE)).setValues(new float[] {g, g, g}).build());
		capture.stopCapture();
		// This reading is sent after stopCapture, and it adds no entry.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] {g, g, g}).build());

		// gravity follows the readings halfway each time, negated and in g; acceleration is the rest
		assertEquals(4, readings.size());
		assertArrayEquals(new float[] {0f, -0.5f, -1f}, readings.get(0), 1e-6f);
		assertArrayEquals(new float[] {0f, 0.5f, 1f}, readings.get(1), 1e-6f);
		assertArrayEquals(new float[] {0f, -0.75f, -1.5f}, readings.get(2), 1e-6f);
		assertArrayEquals(new float[] {0f, 0.25f, 0.5f}, readings.get(3), 1e-6f);
	}
}
