package apps.inertiasketch;

import android.content.Context;
import android.os.SystemClock;

import apps.sensors.InsConsumer;

/**
 * Turns the gravity and acceleration readings into pen positions in SketchData. Sensor callbacks
 * arrive on another thread, and updateState() is called in a loop.
 */
public class SketchEngine implements InsConsumer
{
	// constants
	public static final int DRAWMODE_DRAW = 0;		// state: we're drawing
	public static final int DRAWMODE_NODRAW = 1;	// state: we're not drawing
	public static final int DRAWMODE_PAUSED = 2;	// state: we're paused

	// configuration
	private boolean mEnableVariablePenSize = true;
	private float mPenSizeFactor = 1.0f;
	private boolean mEnableShakeToErase = true;

	// variables
	private SketchData mSketchData = null;			// data
	private Object mGravSync = new Object();		// protection for Grav* vars
	private float mGravityVecX = 0;					// gravity vector, 2D
	private float mGravityVecY = 0;
	private long mTimestamp = 0;					// timestamp
	private int mWidth = -1;						// sketch dimensions
	private int mHeight = -1;
	/**
	 * Width divided by height. It scales vertical motion so a given tilt moves the pen the same
	 * screen distance on both axes.
	 */
	private float mScreenAspectRatio = 1.0f;		// aspect ratio
	private boolean mInitialized = false;			// status
	private int mDrawMode = DRAWMODE_DRAW;			// draw state
	private boolean mSuspended = false;				// true if we're suspended

	// pen velocity (stylus speed)
	private static final float STYLUSSPEED_MIN = 0.15f;
	private static final float STYLUSSPEED_MAX = 0.8f;
	/**
	 * Starts halfway between the bounds: (0.15+0.8)/2 = 0.475. setStylusSpeed() keeps it inside
	 * [STYLUSSPEED_MIN, STYLUSSPEED_MAX].
	 */
	private float mStylusSpeed = (STYLUSSPEED_MIN+STYLUSSPEED_MAX)/2.0f;

	// static dead zone
	private static final float STATICDRAG_MIN = 0.0f;
	private static final float STATICDRAG_MAX = 0.15f;
	/**
	 * Radius of the gravity dead zone. It starts at 0.075, and setStaticDrag() keeps it within [0,
	 * 0.15].
	 */
	private float mStaticDrag = (STATICDRAG_MIN+STATICDRAG_MAX)/2.0f;

	// shake-to-erase config
	private static final float SHAKE_ACCEL_MIN = 0.75f;		// shake sensitivity
	private static final float SHAKE_ALPHA_MIN = 0.02f;		// erased-sketch contrast
	private static final float SHAKE_ALPHA_FACTOR = 0.5f;
	private static final long SHAKE_PERIOD_MIN = 100;		// milliseconds
	private long mPrevShakeTimestamp = 0;

	// speed integrator constants
	private final float mAlphaVel = 0.3f;			// weight of the previous velocity

	// minimum update interval, milliseconds
	private final long mMinUpdateInterval = 50;

	/**
	 * Creates a new sketch engine
	 * @param context Application context, set to null if this is not needed
	 */
	public SketchEngine(Context context, SketchData sketchData)
	{
		mSketchData = sketchData;
	}

	/**
	 * Returns true if the engine is initialized
	 * @return TRUE if the engine is initialized successfully; FALSE otherwise
	 */
	public boolean isInitialized()
	{
		return mInitialized;
	}

	/**
	 * Initializes a new sketch
	 * @param width Width of the sketch
	 * @param height Height of the sketch
	 */
	public void initialize(int width, int height)
	{
		// set dimensions
		mWidth = width;
		mHeight = height;
		// With a height of 0 this gives Infinity or NaN, and that value then spreads through every
		// Y position.
		mScreenAspectRatio = (float)mWidth/mHeight;
		try{
			// lock data
			mSketchData.lock();

			// clear and set attributes
			mSketchData.clear(false);
			mSketchData.setPenColor(0);
			mSketchData.setBkgColor(2);
			mSketchData.setPenSize(0);
			mSketchData.setPenPressure(1.0f);

			// place sketch in the middle
			mSketchData.pushState(false, true, mTimestamp, 0.5f, 0.5f, 0.0f, 0.0f, 1.0f);
			mTimestamp = SystemClock.uptimeMillis();

			// done
			mInitialized = true;
		}catch(Throwable e){
			// A failure leaves the engine uninitialized, and updateState() then does nothing.
			mInitialized = false;
		}finally{
			// unlock data
			mSketchData.unlock();
		}
	}

	/**
	 * Resets sketch, keeps current size
	 */
	public void reset()
	{
		if(mInitialized){
			// initialize() overwrites mTimestamp, so the first update after a reset measures time
			// from now.
			initialize(mWidth, mHeight);
			mDrawMode = DRAWMODE_DRAW;
			mSuspended = false;
		}
	}

	/**
	 * Updates sketch state
	 */
	public void updateState()
	{
		// check validity
		if(!mInitialized){
			return;
		}

		// set timestamp
		long currentTimeStamp = SystemClock.uptimeMillis();

		// check interval
		long elapsedTime = currentTimeStamp-mTimestamp;
		// Enforces at least 50 ms between steps by sleeping on the caller's thread. If the last
		// step was 20 ms ago, this sleeps 30 ms.
		if(elapsedTime < mMinUpdateInterval){
			try{
				Thread.sleep(mMinUpdateInterval-elapsedTime);
			}catch(Throwable e){
				// go on with the shorter interval
			}
			currentTimeStamp = SystemClock.uptimeMillis();
		}

		// are we (un)paused?
		boolean continueExec = true;
		// The time still advances below. Without that, the first step after resuming would cover
		// the whole paused interval.
		if(mDrawMode==DRAWMODE_PAUSED || mSuspended){
			continueExec = false;
		}
		if(continueExec){
			try{

				// lock data
				mSketchData.lock();

				// get last state
				SketchData.SketchState lastState = mSketchData.getLastState();

				// time elapsed in seconds
				float dT = currentTimeStamp-mTimestamp;
				// Converts milliseconds to seconds. For example, 50 ms gives dT = 0.05.
				dT *= 1.0f/1000.0f;

				// vel update
				float velX = 0;
				float velY = 0;
				float posX = 0;
				float posY = 0;

				// synchronize with accelerometer thread
				synchronized(mGravSync){

					// get current velocity
					velX = lastState.VX*mAlphaVel + mStylusSpeed*mGravityVecX*(1.0f-mAlphaVel);
					velY = lastState.VY*mAlphaVel + mStylusSpeed*mGravityVecY*(1.0f-mAlphaVel);

					// get current position
					posX = lastState.X + dT*velX;
					// Positions are normalized to [0,1]. Y is multiplied by the aspect ratio to
					// make up for the screen shape.
					posY = lastState.Y + dT*velY*mScreenAspectRatio;
				}

				// clamp
				posX = Math.max(0,  Math.min(1, posX));
				// Keeps the pen on the canvas. Velocity is not zeroed, so the pen keeps pushing
				// against the edge.
				posY = Math.max(0,  Math.min(1, posY));

				// set pen size
				mPenSizeFactor = 1.0f;
				if(mEnableVariablePenSize){

					// get current speed
					float speed = (float)Math.sqrt((velX*velX + velY*velY)/2.0);

					// set factor
					float speedFactor = 1.2f*(speed/mStylusSpeed);
					// Faster strokes get a smaller factor. At speed = mStylusSpeed the factor is 1
					// - 1.2 = -0.2, so it can drop below zero.
					mPenSizeFactor = 1.0f-Math.max(0, speedFactor);
				}

				// add to data
				synchronized(mSketchData){

					// do it
					if(mDrawMode==DRAWMODE_DRAW){
						// The third boolean is true only in DRAW mode. NODRAW still records
						// position and velocity so the pen keeps moving.
						mSketchData.pushState(true, true, currentTimeStamp,
								posX, posY, velX, velY, mPenSizeFactor);
					}else{
						mSketchData.pushState(true, false, currentTimeStamp,
								posX, posY, velX, velY, mPenSizeFactor);
					}
				}

			}catch(Throwable e){

			}finally{

				// unlock data
				mSketchData.unlock();
			}
		}

		// set timestamp
		mTimestamp = currentTimeStamp;
	}

	/**
	 * Gets drawing mode
	 */
	public int getDrawMode()
	{
		return mDrawMode;
	}

	/**
	 * Sets drawing mode
	 */
	public void setDrawMode(int mode)
	{
		// draw mode
		int previousMode = mDrawMode;
		mDrawMode = mode;

		// reset time stamp if necessary
		if(previousMode==DRAWMODE_PAUSED){
			// Leaving pause restarts the clock, so paused time never becomes a large dT.
			mTimestamp = SystemClock.uptimeMillis();
		}
		
		try{

			// lock data
			mSketchData.lock();
			
			// add info if necessary
			if(previousMode==DRAWMODE_DRAW && mDrawMode==DRAWMODE_NODRAW){
				SketchData.SketchState lastState = mSketchData.getLastState();
				// Marks the end of a stroke at the last position with a non-continuation state, so
				// the next moves are not linked to it.
				mSketchData.pushState(	false, false, mTimestamp,
										lastState.X, lastState.Y,
										lastState.VX, lastState.VY,
										mPenSizeFactor);
			}else if(previousMode==DRAWMODE_NODRAW && mDrawMode==DRAWMODE_DRAW){
				SketchData.SketchState lastState = mSketchData.getLastState();
				// Starts a new stroke at the current position, so drawing resumes from where the
				// pen is rather than from an older point.
				mSketchData.pushState(	false, true, mTimestamp,
										lastState.X, lastState.Y,
										lastState.VX, lastState.VY,
										mPenSizeFactor);
			}
		}catch(Throwable e){

		}finally{

			// unlock data
			mSketchData.unlock();
		}
	}

	/**
	 * Gets stylus speed in range [0, 1], being 0 the minimum and 1 the maximum
	 * @return Stylus speed
	 */
	public float getStylusSpeed()
	{
		// Maps the stored speed back to [0,1]. The exact equality checks return the endpoints
		// without float rounding.
		if(mStylusSpeed==STYLUSSPEED_MIN){
			return 0.0f;
		}
		else if(mStylusSpeed==STYLUSSPEED_MAX){
			return 1.0f;
		}else{
			return (mStylusSpeed-STYLUSSPEED_MIN)/(STYLUSSPEED_MAX-STYLUSSPEED_MIN);
		}
	}

	/**
	 * Sets stylus speed
	 * @param speed Stylus speed in range [0, 1], being 0 the minimum and 1 the maximum
	 */
	public void setStylusSpeed(float speed)
	{
		// The input is clamped to [0,1] and then mapped linearly. For example, 0.5 gives 0.15 +
		// 0.65*0.5 = 0.475.
		mStylusSpeed = Math.max(0, Math.min(1.0f, speed));
		mStylusSpeed = STYLUSSPEED_MIN+(STYLUSSPEED_MAX-STYLUSSPEED_MIN)*mStylusSpeed;
	}

	/**
	 * Gets static drag in range [0, 1], being 0 the minimum and 1 the maximum
	 * @return Static drag
	 */
	public float getStaticDrag()
	{
		if(mStaticDrag==STATICDRAG_MIN){
			return 0.0f;
		}
		else if(mStaticDrag==STATICDRAG_MAX){
			return 1.0f;
		}else{
			return (mStaticDrag-STATICDRAG_MIN)/(STATICDRAG_MAX-STATICDRAG_MIN);
		}
	}

	/**
	 * Sets static drag
	 * @param drag Static drag in range [0, 1], being 0 the minimum and 1 the maximum
	 */
	public void setStaticDrag(float drag)
	{
		mStaticDrag = Math.max(0, Math.min(1.0f, drag));
		mStaticDrag = STATICDRAG_MIN+(STATICDRAG_MAX-STATICDRAG_MIN)*mStaticDrag;
		// A second clamp, in case rounding pushes the mapped value just past STATICDRAG_MAX.
		mStaticDrag = Math.max(0, Math.min(STATICDRAG_MAX, mStaticDrag));
	}

	/**
	 * Returns TRUE if pen size is variable (i.e, based on pen speed)
	 * @return TRUE if pen size is variable; FALSE otherwise
	 */
	public boolean getVariablePenSize()
	{
		return mEnableVariablePenSize;
	}

	/**
	 * Enables/disables variable pen size
	 * @param enable TRUE for enabling variable pen size; FALSE ortherwise
	 */
	public void setVariablePenSize(boolean enable)
	{
		mEnableVariablePenSize = enable;
	}

	/**
	 * Returns TRUE if shake-to-erase is enabled
	 * @return TRUE if enabled; FALSE otherwise
	 */
	public boolean getShakeToErase()
	{
		return mEnableShakeToErase;
	}

	/**
	 * Enables/disables pen shaking
	 * @param enable TRUE for enabling shake-to-erase pen size; FALSE ortherwise
	 */
	public void setShakeToErase(boolean enable)
	{
		mEnableShakeToErase = enable;
	}

	/**
	 * Suspends sketch execution, stopping timer
	 * @param suspended TRUE to suspend; FALSE to resume execution timer
	 */
	public void setSuspended(boolean suspended)
	{
		// set flag
		if(mSuspended && !suspended){
			// Only the suspended-to-resumed change resets the clock. Calling this again with the
			// same value leaves the clock alone.
			mTimestamp = SystemClock.uptimeMillis();
		}
		mSuspended = suspended;
	}

	/**
	 * Acceleration data handler.
	 * Implements the InsConsumer interface
	 *
	 * @param timeStamp
	 * @param valX
	 * @param valY
	 * @param valZ
	 */
	@Override
	public void onAccelerationDataAvailable(long timeStamp, float valX, float valY, float valZ)
	{
		// check paused state
		if(mSuspended){
			return;
		}

		// compute squared module
		float accelValue = valX*valX + valY*valY + valZ*valZ;

		// get time
		long currentTime = SystemClock.uptimeMillis();

		// check acceleration
		boolean doErase = (mEnableShakeToErase &&
							accelValue>SHAKE_ACCEL_MIN*SHAKE_ACCEL_MIN &&
							currentTime>mPrevShakeTimestamp+SHAKE_PERIOD_MIN);

		// get pen data
		if(doErase){

			// set time stamp
			mPrevShakeTimestamp = currentTime;

			// erase
			try{
				// lock data
				mSketchData.lock();
				// Each shake fades the sketch by a factor of 0.5, down to a floor of 0.02.
				mSketchData.fadeSketch(SHAKE_ALPHA_FACTOR, SHAKE_ALPHA_MIN);
			}catch(Throwable e){

			}finally{
				// unlock data
				mSketchData.unlock();
			}
		}
	}

	/**
	 * Gravity data handler.
	 * Implements the InsConsumer interface
	 *
	 * @param timeStamp
	 * @param valX
	 * @param valY
	 * @param valZ
	 */
	@Override
	public void onGravityDataAvailable(long timeStamp, float valX, float valY, float valZ)
	{
		// get gravity orientation and lock
		synchronized(mGravSync){

			// outside dead zone ?
			if(valX*valX+valY*valY>mStaticDrag*mStaticDrag){
				// Only the X and Y gravity components inside the dead-zone radius are ignored.
				// Small tilts give zero gravity, so the pen stays still.
				mGravityVecX = valX;
				mGravityVecY = valY;
			}else{
				mGravityVecX = 0;
				mGravityVecY = 0;
			}
		}
	}
}
