/*
 * Stores a sketch as an ordered list of timestamped pen samples, together with pen and background
 * colour palettes and the current pen settings. Callers call lock() before any method that throws
 * LockException, and those methods check that the current thread holds the lock; the palette
 * methods and the plain getters do not check it. Each change to the sample list is reported to one
 * registered SketchDataConsumer as an add, a removal or a modification. serialize and deserialize
 * write and read the same fields in the same order, and deserialize also shifts the loaded
 * timestamps to the current uptime.
 */
package apps.inertiasketch;

import android.os.SystemClock;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

// Thread safe container for the sketch and associated colour palette; note - this needs to be locked before any updates
public class SketchData
{
	public SketchData() { }

	public static final int		COLOR_CLEAR = -1; // No colour for clearing (like 'delete')
	public static final float	MIN_DIST2_BETWEEN_POINTS_PIXELS = 5f;
	/**
	 * A squared distance, compared against SketchState.dist2. Until initialize runs it stays 0, so
	 * no new point counts as too close (dist2 < 0 is never true) and pushState always appends.
	 */
	public float				MIN_DIST2_BETWEEN_POINTS = 0f; // Specified in pixels, but converted to used defined units
	
	public void initialize(int surfaceWidth, int surfaceHeight)
	{
		// Coordinates are scaled so that the full surface width and height each span one unit. For
		// example, width 500 and height 1000 give 0.01 and 0.005, and a threshold of 0.0001 +
		// 0.000025 = 0.000125.
		float minDistAcrossPixels = MIN_DIST2_BETWEEN_POINTS_PIXELS/surfaceWidth;
		float minDistDownPixels = MIN_DIST2_BETWEEN_POINTS_PIXELS/surfaceHeight;
		
		MIN_DIST2_BETWEEN_POINTS = (minDistAcrossPixels*minDistAcrossPixels)+(minDistDownPixels*minDistDownPixels);
	}
	
	public class PaletteColor { public float R,G,B; public PaletteColor(float r, float g, float b) { R=r; G=g; B=b; } }

	public class LockException extends Exception
	{
		private static final long serialVersionUID = 6031603315843763271L;
		public LockException()
		{
			super("SketchData lock not held by current thread");
		}
	}
	/**
	 * The mutex is fair (see mMutex), so waiting threads take it in arrival order. It is
	 * reentrant, so each lock() needs a matching unlock().
	 */
	public void lock() { mMutex.lock(); }
	public void unlock() { mMutex.unlock(); }
	
	// Note: Methods below that throw LockException require the SketchData lock to be held by the calling thread
	
	public class SketchState
	{
		/**
		 * Copy constructor. clear uses it to keep a separate copy of the last state while the list
		 * is emptied.
		 */
		public SketchState(SketchState s)
		{
			set(s.TimeStamp, s.X, s.Y, s.VX, s.VY, s.PenSize, s.PenPressure, s.PenColor);
		}
		
		public SketchState(long timeStamp, float x, float y, float vx, float vy, float penSize, float penPressure, int penColor)
		{
			set(timeStamp, x, y, vx, vy, penSize, penPressure, penColor);
		}
		
		/**
		 * Squared distance, with no square root, so it is compared directly with
		 * MIN_DIST2_BETWEEN_POINTS.
		 */
		public final float dist2(float x, float y)
		{
			float dx = X-x;
			float dy = Y-y;
			return (dx*dx)+(dy*dy);
		}
		
		public final void set(long timeStamp, float x, float y, float vx, float vy, float penSize, float penPressure, int penColor)
		{
			TimeStamp = timeStamp;
			X = x; Y = y; // Position
			VX = vx; VY = vy; // Velocity
			PenSize = penSize; 
			PenPressure = penPressure;
			PenColor = penColor;
		}

		public long TimeStamp;
		public float X,Y;
		public float VX,VY;
		public float PenSize;
		public float PenPressure;
		public int PenColor;
	}
	
	/**
	 * On an empty list nothing happens and no callback fires. With keepLastState and exactly one
	 * state it also returns without notifying. Example: 5 states with keepLastState leave 1, and
	 * the consumer is told 4 were removed.
	 */
	public void clear(boolean keepLastState) throws LockException
	{
		if (mMutex.isHeldByCurrentThread()==false)
			throw (new LockException());
		
		if (mStateCollection.size()!=0)
		{
			SketchState lastState = null;
			int numStates = mStateCollection.size();

			if (keepLastState==true)
			{
				if (mStateCollection.size()==1)
					return;
				
				lastState = new SketchState(getLastState());
				numStates--;
			}
			
			mStateCollection.clear();
			
			if (keepLastState==true)
				mStateCollection.add(lastState);
		
			if (mDataConsumer!=null)
				mDataConsumer.onSketchDataRemoved(this,numStates);
		}
	}
	
	/**
	 * Scales the pressure of every state except the last, and drops only the leading run of states
	 * whose pressure is at or below minSize. Example with pressures [0.1, 0.5, 0.05, 0.8, last],
	 * minSize 0.2 and factor 0.5: 0.1 is dropped, the rest become [0.25, 0.025, 0.4], last moves
	 * to index 3, and 1 removal is reported. 0.05 is kept because outputIndex is no longer 0.
	 */
	public void fadeSketch(float penPressureScaleFactor, float minSize) throws LockException
	{
		if (mMutex.isHeldByCurrentThread()==false)
			throw (new LockException());
		
		if (mStateCollection.size()>1)
		{
			// Note: All states except the last one are faded; the last one is kept unchanged
			
			int inputIndex = 0;
			// outputIndex never exceeds inputIndex, which stays below size-1 inside the loop, so
			// the sets never overwrite the last element before it is moved.
			int outputIndex = 0;
			for (int i=0;i<mStateCollection.size()-1;i++)
			{
				SketchState s = mStateCollection.get(inputIndex);
				if ((s.PenPressure<=minSize) && (outputIndex==0))
					inputIndex++; // Leading points at or below the minimum pressure are dropped
				else
				{
					s.PenPressure = s.PenPressure*penPressureScaleFactor;
					if (inputIndex!=outputIndex) // Only set if list has been compressed (more efficient)
						mStateCollection.set(outputIndex,s);
					inputIndex++;
					outputIndex++;
				}
			}
			
			// Note: Move the last state to follow the compacted ones
			mStateCollection.set(outputIndex,getLastState()); outputIndex++;
			
			// The loop removes from the end so ArrayList does not shift the remaining elements.
			int numDeleted = mStateCollection.size()-outputIndex;
			if (numDeleted>0)
			{
				// Delete all points that come after the compacted ones
				for (int i=mStateCollection.size()-1;i>=outputIndex;i--)
					mStateCollection.remove(i);
				
				if (mDataConsumer!=null)
					mDataConsumer.onSketchDataRemoved(this,numDeleted);
			}
			else
			{
				// Nothing was dropped, so only pressures changed. This can happen whenever size >
				// 1.
				if (mDataConsumer!=null)
					mDataConsumer.onSketchDataModified(this,null); // Null: any state may have been modified
			}			
		}
	}

	/**
	 * Fair lock (constructor argument true).
	 */
	private ReentrantLock		mMutex = new ReentrantLock(true);
	
	private ArrayList<PaletteColor> mPenPalette = new ArrayList<PaletteColor>();
	private ArrayList<PaletteColor> mBkgPalette = new ArrayList<PaletteColor>();

	/**
	 * Kept in push order; the last element is the most recent pen sample.
	 */
	private ArrayList<SketchState> mStateCollection = new ArrayList<SketchState>();
	
	// Notified of changes to the sketch data
	private SketchDataConsumer mDataConsumer = null;
	
	/**
	 * The stored pen size is the current pen size times penSizeScaleFactor. When updateLastPoint
	 * is set and there are at least two states, the new point is compared with the second-to-last
	 * state. If it is closer than the threshold, the last state is overwritten in place and
	 * reported as modified at its index. Otherwise a new state is appended and reported as one
	 * added. With isDraw false the state is stored with COLOR_CLEAR in place of the pen colour.
	 */
	public void pushState(boolean updateLastPoint, boolean isDraw, long timeStamp, float x, float y, float vx, float vy, float penSizeScaleFactor) throws LockException
	{
		if (mMutex.isHeldByCurrentThread()==false)
			throw (new LockException());
	
		// For normal drawing, reduce the number of sample points when close together
		final float size = mCurrentPenSize*penSizeScaleFactor;

		if ((updateLastPoint==true)&&(mStateCollection.size()>1))
		{
			if (mStateCollection.get(mStateCollection.size()-2).dist2(x,y)<MIN_DIST2_BETWEEN_POINTS)
			{
				// Too close to the previous point: overwrite the last state instead of adding a new one
				if (isDraw==true)
					mStateCollection.get(mStateCollection.size()-1).set(timeStamp, x, y, vx, vy, size, mCurrentPenPressure, mCurrentPenColor);
				else
					mStateCollection.get(mStateCollection.size()-1).set(timeStamp, x, y, vx, vy, size, mCurrentPenPressure, COLOR_CLEAR);

				if (mDataConsumer!=null)
					mDataConsumer.onSketchDataModified(this,new int[]{mStateCollection.size()-1});
				return;
			}			
		}
		
		if (isDraw==true)
			mStateCollection.add(new SketchState(timeStamp, x, y, vx, vy, size, mCurrentPenPressure, mCurrentPenColor));		
		else
			mStateCollection.add(new SketchState(timeStamp, x, y, vx, vy, size, mCurrentPenPressure, COLOR_CLEAR));

		if (mDataConsumer!=null)
			mDataConsumer.onSketchDataAdded(this,1);		
	}
	
	// Clear the pen/background palettes
	public void clearPenPalette() { mPenPalette.clear(); }
	public void clearBkgPalette() { mBkgPalette.clear(); }
	
	/**
	 * Returns the new colour's index, which is the value that setPenColor and getPenColorRGB take.
	 */
	public int addColorToPenPalette(float R, float G, float B)
	{
		mPenPalette.add(new PaletteColor(R,G,B));
		return (mPenPalette.size()-1);
	}
	public int addColorToBkgPalette(float R, float G, float B)
	{
		mBkgPalette.add(new PaletteColor(R,G,B));
		return (mBkgPalette.size()-1);		
	}
	
	public int getPenPaletteSize() { return mPenPalette.size(); }
	public int getBkgPaletteSize() { return mBkgPalette.size(); }
	
	public PaletteColor getPenColorAt(int index) { return mPenPalette.get(index); }
	public PaletteColor getBkgColorAt(int index) { return mBkgPalette.get(index); }

	// Note: Only one SketchDataConsumer managed at a time
	public final void setConsumer(SketchDataConsumer consumer) { mDataConsumer = consumer; }

	/**
	 * Returns the list's own object, not a copy, so changing its fields changes the sketch without
	 * notifying the consumer. Out-of-range indices give null.
	 */
	public SketchState get(int indx) throws LockException
	{
		if (mMutex.isHeldByCurrentThread()==false)
			throw (new LockException());
		return (indx>=0)&&(indx<mStateCollection.size()) ? mStateCollection.get(indx) : null;
	}
	
	/**
	 * Returns null when there are no states.
	 */
	public SketchState getLastState() throws LockException
	{
		if (mMutex.isHeldByCurrentThread()==false)
			throw (new LockException());
		return (mStateCollection.size()==0 ? null : mStateCollection.get(mStateCollection.size()-1));
	}
	
	public int size() throws LockException
	{
		if (mMutex.isHeldByCurrentThread()==false)
			throw (new LockException());
		
		return mStateCollection.size();
	}

	/**
	 * Only the setters check the lock; getPenSize and the other getters read the fields without
	 * it.
	 */
	public void setPenSize(float size) throws LockException
	{
		if (mMutex.isHeldByCurrentThread()==false)
			throw (new LockException());
		mCurrentPenSize = size;
	}
	public final float getPenSize() { return mCurrentPenSize; }
	
	public void setPenPressure(float pressure) throws LockException
	{
		if (mMutex.isHeldByCurrentThread()==false)
			throw (new LockException());
		
		mCurrentPenPressure = pressure;
	}
	public final float getPenPressure() { return mCurrentPenPressure; }
	
	public void setPenColor(int colorIndex) throws LockException
	{
		if (mMutex.isHeldByCurrentThread()==false)
			throw (new LockException());
		
		mCurrentPenColor = colorIndex;
	}
	public final int getPenColor() { return mCurrentPenColor; }
	
	public final void setBkgColor(int index) throws LockException 
	{
		if (mMutex.isHeldByCurrentThread()==false)
			throw (new LockException());
		
		mBkgColor = index;
	}	
	public final int getBkgColor() { return mBkgColor; }

	/**
	 * The index must lie within the pen palette, or ArrayList.get throws
	 * IndexOutOfBoundsException.
	 */
	public float[] getPenColorRGB(int colorIndex)
	{
		PaletteColor pc = mPenPalette.get(colorIndex);
		return (new float[]{pc.R,pc.G,pc.B});
	}
	public float[] getPenColorRGB()
	{
		PaletteColor pc = mPenPalette.get(mCurrentPenColor);
		return (new float[]{pc.R,pc.G,pc.B});
	}	
	public float[] getBkgColorRGB()
	{
		PaletteColor bc = mBkgPalette.get(mBkgColor);
		return (new float[]{bc.R,bc.G,bc.B});
	}
	
	private float mCurrentPenSize = 0f;
	private float mCurrentPenPressure = 1f;
	private int mCurrentPenColor = 0;
	/**
	 * With this default index, getBkgColorRGB needs at least three background colours to succeed.
	 */
	private int mBkgColor = 2;
	
	/**
	 * Layout: pen palette count then R,G,B floats; background palette count then R,G,B floats; pen
	 * size, pressure, pen colour index and background index; then state count and each state's
	 * fields. deserialize reads exactly this order. Any failure returns false, and the stream may
	 * already hold part of the data.
	 */
	public boolean serialize(DataOutputStream dstream) throws LockException
	{
		if (mMutex.isHeldByCurrentThread()==false)
			throw (new LockException());		
	
		try
		{
			// Pen colours
			dstream.writeInt(mPenPalette.size());
			for (PaletteColor c : mPenPalette)
			{
				dstream.writeFloat(c.R);
				dstream.writeFloat(c.G);
				dstream.writeFloat(c.B);
			}
			// Background colours
			dstream.writeInt(mBkgPalette.size());
			for (PaletteColor c : mBkgPalette)
			{
				dstream.writeFloat(c.R);
				dstream.writeFloat(c.G);
				dstream.writeFloat(c.B);
			}
			
			// Persistent pen state
			dstream.writeFloat(mCurrentPenSize);
			dstream.writeFloat(mCurrentPenPressure);
			dstream.writeInt(mCurrentPenColor);
			dstream.writeInt(mBkgColor);
			
			// Sketch data
			dstream.writeInt(mStateCollection.size());
			for (SketchState s : mStateCollection)
			{
				dstream.writeLong(s.TimeStamp);
				dstream.writeFloat(s.X);
				dstream.writeFloat(s.Y);
				dstream.writeFloat(s.VX);
				dstream.writeFloat(s.VY);
				dstream.writeFloat(s.PenSize);
				dstream.writeFloat(s.PenPressure);
				dstream.writeInt(s.PenColor);
			}
			
			return true;
		}
		catch (Throwable t) { } // Fail silently
		return false;
	}

	/**
	 * Each list is cleared just before it is read, so a failure partway leaves some of them
	 * replaced and others empty or partly filled. No consumer callback is made in either case.
	 */
	public boolean deserialize(DataInputStream dstream) throws LockException
	{
		if (mMutex.isHeldByCurrentThread()==false)
			throw (new LockException());		
	
		try
		{
			// Pen colours
			int n = dstream.readInt();
			mPenPalette.clear();
			for (int i=0;i<n;i++)
			{
				float r = dstream.readFloat();
				float g = dstream.readFloat();
				float b = dstream.readFloat();
				mPenPalette.add(new PaletteColor(r,g,b));
			}
			// Background colours
			n = dstream.readInt();
			mBkgPalette.clear(); 
			for (int i=0;i<n;i++)
			{
				float R = dstream.readFloat();
				float G = dstream.readFloat();
				float B = dstream.readFloat();
				mBkgPalette.add(new PaletteColor(R,G,B));
			}
			// Persistent pen state
			mCurrentPenSize = dstream.readFloat();
			mCurrentPenPressure = dstream.readFloat();
			mCurrentPenColor = dstream.readInt();
			mBkgColor = dstream.readInt();
			
			// Sketch data
			n = dstream.readInt();
			mStateCollection.clear();
			for (int i=0;i<n;i++)
			{
				long ts = dstream.readLong();
				float x = dstream.readFloat();
				float y = dstream.readFloat();
				float vx = dstream.readFloat();
				float vy = dstream.readFloat();
				float penSize = dstream.readFloat();
				float penPressure = dstream.readFloat();
				int penColor = dstream.readInt();
				mStateCollection.add(new SketchState(ts,x,y,vx,vy,penSize,penPressure,penColor));
			}			
		}
		catch (Throwable t)
		{
			return false;
		}			

		// Shift timestamps so that the last state is at the current time
		if (mStateCollection.size()>0)
		{
			// Shifts every timestamp by one offset, which keeps their spacing. Example: a last
			// timestamp of 1000 with uptime 50000 gives an offset of 49000, so a state at 900
			// becomes 49900.
			long timeStampOffset = SystemClock.uptimeMillis()-mStateCollection.get(mStateCollection.size()-1).TimeStamp;
			for (SketchState s : mStateCollection)
				s.TimeStamp += timeStampOffset;
		}
		return true;
	}
}
