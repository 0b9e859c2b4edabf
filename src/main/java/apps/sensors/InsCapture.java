/*
 * Listens to the default accelerometer and splits each reading into gravity and linear
 * acceleration, both reported in units of g. A low-pass filter over successive readings estimates
 * gravity, and the rest of each reading is passed on as acceleration. On every accepted event,
 * gravity goes to the consumer first, then acceleration. startCapture and stopCapture register and
 * unregister, and the filter state carries over between them.
 */
package apps.sensors;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class InsCapture implements SensorEventListener
{
	private InsConsumer mInsConsumer = null;
	private final SensorManager mSensorManager;
	private final Sensor mAccelerometer;
	private float[] mGravity = new float[3];
	/**
	 * With 0.5, each sample moves the estimate halfway: starting at 0, a steady 9.81 gives 4.905,
	 * then 7.36, so acceleration reads large until gravity settles.
	 */
	private final float mAlpha = 0.5f;
	
	public InsCapture(Activity activity, InsConsumer insConsumer)
	{
		mInsConsumer = insConsumer;		
		mSensorManager = (SensorManager)activity.getSystemService(Context.SENSOR_SERVICE);		 
		mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mGravity[0] = 0.0f;
		mGravity[1] = 0.0f;
		mGravity[2] = 0.0f;
	}	
	
	public void startCapture()
	{
		mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_FASTEST);
	}	
	
	public void stopCapture()
	{
		mSensorManager.unregisterListener(this);
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) 
	{		
	}
	
	@Override
	public void onSensorChanged(SensorEvent event) 
	{
		// Readings from other sensors or with fewer than three axes are ignored.
		if((event.sensor == mAccelerometer) && (event.values.length >= 3))
		{
			// Isolate the force of gravity with the low-pass filter.
			mGravity[0] = mAlpha * mGravity[0] + (1 - mAlpha) * event.values[0];
			mGravity[1] = mAlpha * mGravity[1] + (1 - mAlpha) * event.values[1];
			mGravity[2] = mAlpha * mGravity[2] + (1 - mAlpha) * event.values[2];
			
			if(mInsConsumer != null)			
			{
				// Gravity is negated before scaling, so a device lying flat with a z reading near
				// +9.81 reports gz near -1.
				mInsConsumer.onGravityDataAvailable(
						event.timestamp, 
						-mGravity[0] / SensorManager.GRAVITY_EARTH,
						-mGravity[1] / SensorManager.GRAVITY_EARTH,
						-mGravity[2] / SensorManager.GRAVITY_EARTH);
				
				mInsConsumer.onAccelerationDataAvailable(
						event.timestamp, 
						(event.values[0] - mGravity[0]) / SensorManager.GRAVITY_EARTH,
						(event.values[1] - mGravity[1]) / SensorManager.GRAVITY_EARTH,
						(event.values[2] - mGravity[2]) / SensorManager.GRAVITY_EARTH);
			}
		}
	}	
}
