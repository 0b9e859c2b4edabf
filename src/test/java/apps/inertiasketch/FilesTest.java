/*
 * Runs the file jobs from the options menu. Each job starts a SketchFileBrowser or a chooser, the
 * test acts inside it, and Device.result hands the finished activity's result back to the sketch.
 * External storage is marked mounted before the Device starts. Sketches live in the InertiaSketch
 * folder and images in Pictures, both under the external storage directory. writeSketch writes the
 * same layout that the save test reads back: an int length, that many PNG thumbnail bytes, then
 * the serialized SketchData. A file it writes can therefore be listed and opened by the app.
 */
package apps.inertiasketch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The file jobs, from the options menu through the file browser and back to onActivityResult. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilesTest
{
	/**
	 * The Device, rebuilt for every test by start.
	 */
	private Device device;
	/**
	 * The folder under external storage where sketch files are written and listed.
	 */
	private File sketches;
	/**
	 * The folder under external storage where exported and shared images are written.
	 */
	private File pictures;

	@Before
	public void start()
	{
		// The storage state is set before the Device is built, so it reads as mounted from the
		// activity's start. The last test changes it later.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		sketches = new File(Environment.getExternalStorageDirectory(), "InertiaSketch");
		pictures = new File(Environment.getExternalStorageDirectory(), "Pictures");
		device = new Device();
		device.dismissSplash();
		// A leftward reading and three frames give every test a sketch that already has strokes in
		// it.
		device.accelerometer(-5f, 0f, 9.81f);
		device.frames(3);
	}

	private static String message()
	{
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** The browser's button that has the given text. */
	private static View button(View view, String text)
	{
		// Searches depth first, taking children in index order, and returns the first TextView
		// whose text equals text exactly; a Button is a TextView. Returns null when no view
		// matches.
		if (view instanceof TextView && text.equals(((TextView)view).getText().toString()))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
			{
				View found = button(((ViewGroup)view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** The file names that the browser's list shows, in its order. */
	private static List<String> rows(SketchFileBrowser browser)
	{
		// Each row is built through the adapter's getView and its filename text is read, so the
		// names come back in the order the list shows them.
		ListView list = browser.getListView();
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((TextView)list.getAdapter().getView(i, null, list).findViewById(R.id.filename)).getText().toString());
		return names;
	}

	private SketchFileBrowser saveBrowser()
	{
		// The menu pick must be handled. After one frame, next checks that the browser was started
		// with REQUEST_CODE_SAVE and builds it.
		assertTrue(device.menu(InertiaSketch.MENUITEM_SAVE));
		device.frames(1);
		return device.next(SketchFileBrowser.class, InertiaSketch.REQUEST_CODE_SAVE).get();
	}

	/** Writes a sketch file as the app does: thumbnail size, PNG thumbnail, sketch data. */
	private static void writeSketch(File file, int penColours) throws Exception
	{
		// The lock is taken before any palette or state call on this local SketchData and is held
		// until the method returns.
		SketchData data = new SketchData();
		data.lock();
		// The pen colours get hues 0, 0.1, 0.2 and so on. With penColours = 3 the selected pen
		// colour index is 2, which the open test checks.
		for (int c = 0; c < penColours; c++)
			data.addColorToPenPalette(0.1f * c, 0.5f, 1f);
		data.addColorToBkgPalette(1f, 1f, 1f);
		data.setPenColor(penColours - 1);
		data.setBkgColor(0);
		// This single state is the one the open test finds after loading, with its X read back as
		// 0.25.
		data.pushState(false, true, 0, 0.25f, 0.75f, 0f, 0f, 1f);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		file.getParentFile().mkdirs();
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file)))
		{
			// The length prefix lets a reader size its byte array and read the PNG in full before
			// the sketch data begins.
			out.writeInt(png.size());
			png.writeTo(out);
			data.serialize(out);
		}
	}

	@Test
	public void newAsksFirstThenOkStartsANewSketchAndCancelKeepsDrawing()
	{
		int size = device.size();
		assertTrue(device.menu(InertiaSketch.MENUITEM_NEW));
		assertEquals(InertiaSketch.NEW_SKETCH_WARNING, message());
		// The neutral button keeps the sketch and drawing goes on. The positive button below
		// replaces the sketch with a single state at (0.5, 0.5).
		device.press(DialogInterface.BUTTON_NEUTRAL);
		assertEquals(size, device.size());
		device.frames(3);
		assertTrue(device.size() > size);

		assertTrue(device.menu(InertiaSketch.MENUITEM_NEW));
		device.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, device.size());
		assertEquals(0.5f, device.last().X, 0f);
		assertEquals(0.5f, device.last().Y, 0f);
		device.frames(3);
		assertTrue(device.size() > 1);
	}

	@Test
	public void saveSuggestsAFreeNameWritesTheSketchAndAsksBeforeOverwriting() throws Exception
	{
		writeSketch(new File(sketches, "InertiaSketch1.ins"), 2);
		SketchFileBrowser browser = saveBrowser();
		EditText name = browser.findViewById(R.id.savefilename);
		// InertiaSketch1.ins already exists, so the suggested name is the next number.
		assertEquals("InertiaSketch2.ins", name.getText().toString());
		button(browser.getWindow().getDecorView(), "Save").performClick();
		device.result(browser);

		File saved = new File(sketches, "InertiaSketch2.ins");
		SketchData data = new SketchData();
		data.lock();
		try (DataInputStream in = new DataInputStream(new FileInputStream(saved)))
		{
			byte[] thumbnail = new byte[in.readInt()];
			in.readFully(thumbnail);
			Bitmap bitmap = BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length);
			assertEquals(64, bitmap.getWidth());
			assertEquals(64, bitmap.getHeight());
			// The saved file is read in the same order it was written: length, thumbnail, then
			// deserialize, which must report success.
			assertTrue(data.deserialize(in));
		}
		assertEquals(device.size(), data.size());
		// The saved sketch has as many states as the live one and 25 pen colours. writeSketch's
		// files have only 2 or 3.
		assertEquals(25, data.getPenPaletteSize());

		// the typed name of an existing file asks first; OK overwrites it
		long before = new File(sketches, "InertiaSketch1.ins").length();
		browser = saveBrowser();
		assertEquals("InertiaSketch2.ins", ((EditText)browser.findViewById(R.id.savefilename)).getText().toString());
		((EditText)browser.findViewById(R.id.savefilename)).setText("InertiaSketch1");
		button(browser.getWindow().getDecorView(), "Save").performClick();
		assertFalse(browser.isFinishing());
		assertEquals("Overwrite existing file?", message());
		device.press(DialogInterface.BUTTON_POSITIVE);
		device.result(browser);
		// The overwritten file is larger than before because the app's sketch holds more states
		// and colours than the 2-colour file did.
		assertTrue(new File(sketches, "InertiaSketch1.ins").length() > before);
	}

	@Test
	public void openListsSketchFilesAndLoadsThePickedOneWithItsPalette() throws Exception
	{
		// Open is not handled while the sketch folder does not exist yet.
		assertFalse(device.menu(InertiaSketch.MENUITEM_OPEN));
		writeSketch(new File(sketches, "three.ins"), 3);
		new File(sketches, "bad.INS").createNewFile();
		new File(sketches, "notes.txt").createNewFile();

		assertTrue(device.menu(InertiaSketch.MENUITEM_OPEN));
		assertEquals(InertiaSketch.OPEN_SKETCH_WARNING, message());
		device.press(DialogInterface.BUTTON_POSITIVE);
		SketchFileBrowser browser = device.next(SketchFileBrowser.class, InertiaSketch.REQUEST_CODE_OPEN).get();
		List<String> rows = rows(browser);
		// Two rows: bad.INS is listed despite its upper-case extension, and notes.txt is not.
		assertEquals(2, rows.size());
		ListView list = browser.getListView();
		int three = rows.indexOf("three.ins");
		View row = list.getAdapter().getView(three, null, list);
		assertNotNull(((ImageView)row.findViewById(R.id.thumbnail)).getDrawable());
		// The file info is a dd/dd/yyyy date, then any text, then the size. A file this small
		// shows as 0 kB.
		assertTrue(((TextView)row.findViewById(R.id.fileinfo)).getText().toString().matches("\\d\\d/\\d\\d/\\d{4} .*, 0 kB"));

		list.performItemClick(row, three, three);
		device.result(browser);
		assertEquals(1, device.size());
		assertEquals(0.25f, device.last().X, 0f);
		assertEquals(2, device.data.getPenColor());
		assertEquals(3, ((LinearLayout)device.activity.findViewById(R.id.pencolours)).getChildCount());
		// Loading replaces both palettes, so the toolbox shows 3 pen buttons and 1 background
		// button from the file.
		assertEquals(1, ((LinearLayout)device.activity.findViewById(R.id.bkgcolours)).getChildCount());

		// an empty sketch file says so, and the app keeps running
		assertTrue(device.menu(InertiaSketch.MENUITEM_OPEN));
		device.press(DialogInterface.BUTTON_POSITIVE);
		browser = device.next(SketchFileBrowser.class, InertiaSketch.REQUEST_CODE_OPEN).get();
		int bad = rows(browser).indexOf("bad.INS");
		// bad.INS is empty. The click passes no row view, only the position and id.
		browser.getListView().performItemClick(null, bad, bad);
		device.result(browser);
		assertEquals("Failed to open sketch file", message());
		// Frames still run after the failed load.
		device.frames(2);
	}

	@Test
	public void browserMakesAMissingFolderAndListsNothingWhereItCannotList() throws Exception
	{
		writeSketch(new File(sketches, "one.ins"), 2);
		File folder = new File(sketches, "new");
		// These static fields configure the browser, which is built here without an intent. They
		// must be set before it is built.
		SketchFileBrowser.InitialFile = folder;
		SketchFileBrowser.AllowedExtensions = new String[] {"ins"};
		SketchFileBrowser.ActionType = SketchFileBrowser.ACTION_OPEN;
		SketchFileBrowser browser = Robolectric.buildActivity(SketchFileBrowser.class).setup().get();
		// The missing folder is created, and an empty folder gives no rows.
		assertTrue(folder.isDirectory());
		assertEquals(List.of(), rows(browser));

		// a file stands where the folder should be
		SketchFileBrowser.InitialFile = new File(new File(sketches, "one.ins"), "two.ins");
		SketchFileBrowser.ActionType = SketchFileBrowser.ACTION_SAVE;
		browser = Robolectric.buildActivity(SketchFileBrowser.class).setup().get();
		assertEquals(List.of(), rows(browser));
	}

	@Test
	public void exportOffersPngOrJpgAndWritesThePicture() throws Exception
	{
		pictures.mkdirs();
		Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(new File(pictures, "old.png"))) { picture.compress(Bitmap.CompressFormat.PNG, 100, out); }
		try (FileOutputStream out = new FileOutputStream(new File(pictures, "old.jpg"))) { picture.compress(Bitmap.CompressFormat.JPEG, 100, out); }

		// jpg runs first, so on the png pass InertiaSketch1.jpg already exists while
		// InertiaSketch1.png does not yet.
		String[] formats = {"jpg", "png"};
		for (String format : formats)
		{
			assertTrue(device.menu(InertiaSketch.MENUITEM_EXPORT_IMAGE));
			device.frames(1);
			SketchFileBrowser browser = device.next(SketchFileBrowser.class, InertiaSketch.REQUEST_CODE_EXPORT).get();
			RadioGroup group = browser.findViewById(R.id.exportformatgroup);
			EditText name = browser.findViewById(R.id.savefilename);
			// Every export starts with PNG checked and a .png name. Only files of the checked
			// format are listed.
			assertEquals(R.id.pngformatbutton, group.getCheckedRadioButtonId());
			assertEquals("InertiaSketch1.png", name.getText().toString());
			assertEquals(List.of("old.png"), rows(browser));
			if (format.equals("jpg"))
			{
				// Switching to JPG changes the suggested name's suffix and swaps the listed file
				// from old.png to old.jpg.
				group.check(R.id.jpgformatbutton);
				assertEquals("InertiaSketch1.jpg", name.getText().toString());
				assertEquals(List.of("old.jpg"), rows(browser));
			}
			button(browser.getWindow().getDecorView(), "Save").performClick();
			device.result(browser);

			BitmapFactory.Options options = new BitmapFactory.Options();
			BitmapFactory.decodeFile(new File(pictures, "InertiaSketch1." + format).getPath(), options);
			assertEquals(format.equals("jpg") ? "image/jpeg" : "image/png", options.outMimeType);
			// The written image is the size of the drawing surface.
			assertEquals(device.width, options.outWidth);
			assertEquals(device.height, options.outHeight);
		}
	}

	@Test
	public void shareWritesAJpegAndOffersItWithAChooser()
	{
		assertTrue(device.menu(InertiaSketch.MENUITEM_SHARE));
		device.frames(1);
		// Share picks no file name: it writes Pictures/InertiaSketch1.jpg and starts a chooser
		// around an ACTION_SEND that carries that file's Uri.
		Intent chooser = shadowOf(device.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		File shared = new File(pictures, "InertiaSketch1.jpg");
		assertEquals(Uri.fromFile(shared), send.getParcelableExtra(Intent.EXTRA_STREAM));
		BitmapFactory.Options options = new BitmapFactory.Options();
		BitmapFactory.decodeFile(shared.getPath(), options);
		assertEquals("image/jpeg", options.outMimeType);
		assertEquals(device.width, options.outWidth);
	}

	@Test
	public void saveExportAndOpenFollowTheStorageState() throws Exception
	{
		writeSketch(new File(sketches, "one.ins"), 2);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		// With read-only storage, Save and Export are not handled, while Open still shows its
		// warning. The neutral button then dismisses it.
		assertFalse(device.menu(InertiaSketch.MENUITEM_SAVE));
		assertFalse(device.menu(InertiaSketch.MENUITEM_EXPORT_IMAGE));
		assertTrue(device.menu(InertiaSketch.MENUITEM_OPEN));
		device.press(DialogInterface.BUTTON_NEUTRAL);

		// removed storage takes the sketch folder with it
		new File(sketches, "one.ins").delete();
		sketches.delete();
		// With storage removed, only Settings among these items is still handled.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertFalse(device.menu(InertiaSketch.MENUITEM_SAVE));
		assertFalse(device.menu(InertiaSketch.MENUITEM_EXPORT_IMAGE));
		assertFalse(device.menu(InertiaSketch.MENUITEM_OPEN));
		assertTrue(device.menu(InertiaSketch.MENUITEM_SETTINGS));

		// a file where the sketch folder should be holds no sketch
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A plain file stands at the sketch folder's path, so with storage mounted again Open is
		// still not handled.
		assertTrue(sketches.createNewFile());
		assertFalse(device.menu(InertiaSketch.MENUITEM_OPEN));
	}
}
