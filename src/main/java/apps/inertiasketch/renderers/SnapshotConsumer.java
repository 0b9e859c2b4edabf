/*
 * Callback receiving a captured frame bitmap plus the requester's result code.
 */
package apps.inertiasketch.renderers;

import android.graphics.Bitmap;

public interface SnapshotConsumer 
{
	public void onSnapshotAvailable(Bitmap snapshot, int resultCode);
}
