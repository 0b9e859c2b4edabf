/*
 * Receives per-event gravity and linear acceleration, both scaled to units of g.
 */
package apps.sensors;

public interface InsConsumer
{
	public void onAccelerationDataAvailable(long timestamp, float ax, float ay, float az);
	public void onGravityDataAvailable(long timestamp, float gx, float gy, float gz);
}
