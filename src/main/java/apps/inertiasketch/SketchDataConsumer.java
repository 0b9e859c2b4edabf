package apps.inertiasketch;

public interface SketchDataConsumer
{
	public void onSketchDataAdded(SketchData sketchData, int numAdded);
	public void onSketchDataRemoved(SketchData sketchData, int numRemoved);
	
	// Note: If indices is null then it must be assumed that any state may have been altered
	// Note: Often will only modify one point
	public void onSketchDataModified(SketchData sketchData, int[] indices);
	
}
