/*
 * Checks the screens that the options menu opens besides the file jobs: the wallpaper dialog,
 * Settings and Help. Each test builds a new Device, dismisses the splash and sends a leftward
 * reading. After a dialog closes, a few frames show that drawing goes on. The settings test also
 * tears the activity down and starts a new Device, to show the chosen values outlive it.
 */
package apps.inertiasketch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Set as wallpaper, Settings and Help, each from the options menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest
{
	private Device device;

	@Before
	public void start()
	{
		device = new Device();
		device.dismissSplash();
		device.accelerometer(-5f, 0f, 9.81f);
	}

	/**
	 * One frame runs after the menu pick, before the newest dialog is taken.
	 */
	private Dialog wallpaperDialog()
	{
		assertTrue(device.menu(InertiaSketch.MENUITEM_SETWALLPAPER));
		device.frames(1);
		return ShadowDialog.getLatestDialog();
	}

	private static Bitmap preview(Dialog dialog)
	{
		// The preview is the bitmap behind the dialog's wallpaper ImageView.
		return ((BitmapDrawable)((ImageView)dialog.findViewById(R.id.wallpaper_image)).getDrawable()).getBitmap();
	}

	@Test
	public void wallpaperDialogPreviewsRotatesAndSetsTheSnapshot()
	{
		WallpaperManager wallpapers = WallpaperManager.getInstance(device.activity);
		Dialog dialog = wallpaperDialog();
		assertTrue(dialog instanceof WallpaperDialog);
		// The preview has the surface's size, and its corner pixel is black.
		assertEquals(device.width, preview(dialog).getWidth());
		assertEquals(device.height, preview(dialog).getHeight());
		assertEquals(Color.BLACK, preview(dialog).getPixel(0, 0));
		dialog.findViewById(R.id.wallpaper_cancel).performClick();
		assertFalse(dialog.isShowing());
		// Cancel sets no system wallpaper, and the frames that follow still add states.
		assertNull(shadowOf(wallpapers).getBitmap(WallpaperManager.FLAG_SYSTEM));
		int size = device.size();
		device.frames(3);
		assertTrue(device.size() > size);

		dialog = wallpaperDialog();
		dialog.findViewById(R.id.wallpaper_rotate).performClick();
		// Rotate swaps the preview's width and height. OK then sets a wallpaper with the swapped
		// size.
		assertEquals(device.height, preview(dialog).getWidth());
		assertEquals(device.width, preview(dialog).getHeight());
		dialog.findViewById(R.id.wallpaper_ok).performClick();
		assertFalse(dialog.isShowing());
		Bitmap wallpaper = shadowOf(wallpapers).getBitmap(WallpaperManager.FLAG_SYSTEM);
		assertEquals(device.height, wallpaper.getWidth());
		assertEquals(device.width, wallpaper.getHeight());
		size = device.size();
		device.frames(3);
		assertTrue(device.size() > size);
	}

	@Test
	public void settingsShowTheCurrentValuesApplyChangesAndAreKept()
	{
		assertTrue(device.menu(InertiaSketch.MENUITEM_SETTINGS));
		ActivityController<SketchPreferences> controller = device.next(SketchPreferences.class, InertiaSketch.REQUEST_CODE_PREFERENCES);
		SketchPreferences settings = controller.get();
		ListPreference speed = (ListPreference)settings.findPreference("stylus_speed");
		ListPreference deadZone = (ListPreference)settings.findPreference("dead_zone");
		CheckBoxPreference penSize = (CheckBoxPreference)settings.findPreference("variable_pen_size");
		CheckBoxPreference shake = (CheckBoxPreference)settings.findPreference("shake_to_erase");
		// These are the starting values: Medium speed, Medium dead zone, and both boxes ticked.
		assertEquals("Stylus speed: Medium", speed.getTitle().toString());
		assertEquals("Dead zone: Medium", deadZone.getTitle().toString());
		assertTrue(penSize.isChecked());
		assertTrue(shake.isChecked());

		// the user picks Fast and Small in the lists' dialogs and unticks shake to erase
		ListView list = settings.getListView();
		// Rows 0, 1 and 3 are stylus speed, dead zone and shake to erase. In the lists' dialogs,
		// item 2 is Fast and item 0 is Small, as the titles checked below confirm.
		list.performItemClick(null, 0, 0);
		device.idle(10);
		shadowOf((AlertDialog)ShadowDialog.getLatestDialog()).clickOnItem(2);
		device.idle(10);
		list.performItemClick(null, 1, 1);
		device.idle(10);
		shadowOf((AlertDialog)ShadowDialog.getLatestDialog()).clickOnItem(0);
		device.idle(10);
		list.performItemClick(null, 3, 3);
		assertEquals("Stylus speed: Fast", speed.getTitle().toString());
		assertEquals("Dead zone: Small", deadZone.getTitle().toString());
		assertFalse(shake.isChecked());
		settings.onBackPressed();
		// The settings activity is closed down in full before its result is handed back.
		controller.pause().stop().destroy();
		device.result(settings);
		// Fast becomes a stylus speed of 1, and Small becomes a static drag of 0.
		assertEquals(1f, device.engine.getStylusSpeed(), 0f);
		assertEquals(0f, device.engine.getStaticDrag(), 0f);
		assertTrue(device.engine.getVariablePenSize());
		assertFalse(device.engine.getShakeToErase());

		device.controller.pause().stop().destroy();
		// A new Device launches a new activity, which reads the same values back.
		Device again = new Device();
		assertEquals(1f, again.engine.getStylusSpeed(), 0f);
		assertEquals(0f, again.engine.getStaticDrag(), 0f);
		assertTrue(again.engine.getVariablePenSize());
		assertFalse(again.engine.getShakeToErase());
	}

	@Test
	public void helpShowsTheInfoText()
	{
		assertTrue(device.menu(InertiaSketch.MENUITEM_INFO));
		Intent help = shadowOf(device.activity).getNextStartedActivity();
		assertEquals(SketchInfo.class.getName(), help.getComponent().getClassName());
		// The Help activity is built from the intent the menu started, and its text view must show
		// the infotext string.
		SketchInfo info = Robolectric.buildActivity(SketchInfo.class, help).setup().get();
		TextView text = info.findViewById(R.id.main_info_text);
		assertEquals(info.getString(R.string.infotext), text.getText().toString());
		assertTrue(text.getText().toString().contains("Tilt the device"));
	}
}
