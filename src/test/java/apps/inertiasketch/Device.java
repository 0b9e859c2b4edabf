package apps.inertiasketch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.View;
import android.view.Window;

import apps.inertiasketch.renderers.SketchRenderer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import javax.microedition.khronos.opengles.GL10;

import opengles.PlainGL10;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/** Does the device's part: sensor, launch, window focus, surface size and the GL thread's frames. */
public class Device
{
	public final ActivityController<InertiaSketch> controller;
	public final InertiaSketch activity;
	/**
	 * Every surface call and frame goes through this one GL; DrawingTest's spies forward their
	 * calls to it.
	 */
	public final GL10 gl = PlainGL10.create();
	public final SketchData data;
	public final SketchEngine engine;
	public final SketchRenderer renderer;
	public final int width;
	public final int height;
	private final SensorManager mSensorManager;
	private Intent mRequest;

	public Device()
	{
		Context context = RuntimeEnvironment.getApplication();
		mSensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
		// The accelerometer is added before the activity is built, so it exists when the app looks
		// for one.
		shadowOf(mSensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));

		// the launcher resolves the app's MAIN/LAUNCHER activity from the manifest
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		ResolveInfo info = context.getPackageManager().resolveActivity(launch, 0);
		// Fails unless the manifest's launcher entry is InertiaSketch, so tests start the app the
		// way the launcher does.
		if (!InertiaSketch.class.getName().equals(info.activityInfo.name))
			throw new AssertionError("launcher opens " + info.activityInfo.name);
		controller = Robolectric.buildActivity(InertiaSketch.class, launch).setup();
		activity = controller.get();
		// Window focus is given as on a device; setup() alone does not give it.
		controller.windowFocusChanged(true);

		// Private fields are read by name; renaming them in InertiaSketch breaks every test here.
		data = ReflectionHelpers.getField(activity, "mSketchData");
		engine = ReflectionHelpers.getField(activity, "mSketchEngine");
		renderer = ReflectionHelpers.getField(activity, "mSketchRenderer");

		// the surface gets its size, then the GL thread starts drawing on it
		GLSurfaceView surface = activity.findViewById(R.id.drawsurface);
		// The size comes from the laid-out view; exported and wallpaper pictures are later checked
		// against it.
		width = surface.getWidth();
		height = surface.getHeight();
		// This follows the device's order: the holder learns the size, then the renderer is
		// created, sized and asked for a frame.
		activity.surfaceChanged(surface.getHolder(), PixelFormat.RGB_565, width, height);
		renderer.onSurfaceCreated(gl, null);
		renderer.onSurfaceChanged(gl, width, height);
		// Every test begins with one frame already drawn.
		frames(1);
	}

	/** Plays n frames of the GL thread, the clock moving on 100 ms before each. */
	public void frames(int n)
	{
		for (int i = 0; i < n; i++)
		{
			// The clock moves and main-thread work due by then runs before the frame, as between
			// real frames.
			idle(100);
			renderer.onDrawFrame(gl);
		}
	}

	public void idle(long millis)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Picks an item of the options menu as the device does: the panel is prepared, then the item runs. */
	public boolean menu(int itemId)
	{
		// Returns false when the item cannot run, which the tests read as the item being disabled
		// or hidden.
		return activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, itemId, 0);
	}

	/** Presses a button (DialogInterface.BUTTON_*) of the newest alert dialog. */
	public void press(int which)
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(which).performClick();
		// Lets the click's posted work, such as the dismissal, run.
		idle(10);
	}

	/** Brings up the activity that InertiaSketch asked for, with the request code it gave. */
	public <T extends Activity> ActivityController<T> next(Class<T> type, int requestCode)
	{
		ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
		if (!type.getName().equals(next.intent.getComponent().getClassName()) || next.requestCode != requestCode)
			throw new AssertionError("started " + next.intent + " for " + next.requestCode);
		// Kept so result() hands back the same request intent, which carries the request code.
		mRequest = next.intent;
		return Robolectric.buildActivity(type, next.intent).setup();
	}

	/** Hands the result of a finished activity back to InertiaSketch. */
	public void result(Activity finished)
	{
		// Only a finished activity has a result to deliver.
		if (!finished.isFinishing())
			throw new AssertionError(finished + " did not finish");
		shadowOf(activity).receiveResult(mRequest, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		idle(10);
	}

	/** An accelerometer reading in m/s^2. */
	public void accelerometer(float x, float y, float z)
	{
		Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// Reaches the app only while it has a listener registered.
		shadowOf(mSensorManager).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] {x, y, z}).build());
	}

	/** Dismisses the splash with a tap and lets its animation run out. */
	public void dismissSplash()
	{
		activity.findViewById(R.id.splashscreen).performClick();
		// One second covers the splash animation.
		idle(1000);
	}

	public int size()
	{
		// Reads under the sketch lock; a lock failure becomes a test failure, and the lock is
		// always released.
		data.lock();
		try { return data.size(); }
		catch (SketchData.LockException e) { throw new AssertionError(e); }
		finally { data.unlock(); }
	}

	public SketchData.SketchState last()
	{
		// Needs at least one state; with none this asks for index -1.
		return state(size() - 1);
	}

	/** The sketch's state at an index, read under the sketch lock. */
	public SketchData.SketchState state(int index)
	{
		data.lock();
		try { return data.get(index); }
		catch (SketchData.LockException e) { throw new AssertionError(e); }
		finally { data.unlock(); }
	}

	/** Saves what the screen of the given activity shows as a PNG. */
	public static void screenshot(Activity activity, File file) throws Exception
	{
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The folder is made first; mkdirs' false for an existing folder is ignored.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
