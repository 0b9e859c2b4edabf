package apps.inertiasketch;

import android.app.ListActivity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import apps.utilities.MessageBox;
import apps.utilities.MessageBoxListener;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Activity for browsing sketch files to open, save or export
 */
public class SketchFileBrowser extends ListActivity implements RadioGroup.OnCheckedChangeListener, MessageBoxListener
{
	// action type
	public static final int ACTION_OPEN = 0;

	// action type
	public static final int ACTION_SAVE = 1;

	// action type
	public static final int ACTION_EXPORT = 2;

	/**
	 * Result types: values stored in FileType and FileEntry.FileType to tell the entry kinds apart.
	 */
	public static final int FILETYPE_INERTIASKETCH = 0;		// Inertia Sketch file
	public static final int FILETYPE_JPEG = 1;				// Jpeg file
	public static final int FILETYPE_PNG = 2;				// Png file

	// initial file
	public static File InitialFile = null;

	// allowed extensions
	public static String[] AllowedExtensions = null;

	// action type
	public static int ActionType = ACTION_OPEN;

	// result type (Inertia Sketch, Jpeg, PNG)
	public static int FileType;

	// result, if (ActionType==OPEN, then this is the name of the file to be loaded; if ActionType == SAVE, then this is
	// the name of the file into which we want to save the sketch
	public static String FileNameResult = null;

	// files
	private ArrayList<FileEntry> mFileList = new ArrayList<FileEntry>();

	// visible files
	private ArrayList<FileEntry> mVisibleFileList = new ArrayList<FileEntry>();

	/**
	 * Called when the sketch file browser is created
	 * @param savedInstanceState Bundle with a saved instance state
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// hide status bar
		super.onCreate(savedInstanceState);
		Window win = getWindow();
		win.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					 WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// set view
		if(ActionType==ACTION_OPEN){
			setContentView(R.layout.sketchfilebrowser_open_view);
			setTitle("Open Inertia Sketch");
		}else if(ActionType==ACTION_SAVE){
			setContentView(R.layout.sketchfilebrowser_save_view);
			setTitle("Save Inertia Sketch");
		}else if(ActionType==ACTION_EXPORT){
			setContentView(R.layout.sketchfilebrowser_export_view);
			setTitle("Export Inertia Sketch");

			// set default file type
			RadioGroup rGroup = findViewById(R.id.exportformatgroup);
			// PNG is the default export format. The row list and the name suffix then follow it.
			rGroup.check(R.id.pngformatbutton);

			// set on check changed callback
			rGroup.setOnCheckedChangeListener(this);
		}

		// edit
		if(ActionType==ACTION_SAVE || ActionType==ACTION_EXPORT){
			EditText nameEdit = findViewById(R.id.savefilename);
			// In save and export modes InitialFile must not be null. The name box starts with its
			// last path component.
			nameEdit.setText(InitialFile.getName());
		}

		// get all sketches in this folder
		mFileList.clear();
		// Open mode starts on a folder: a missing one is created, and the list stays empty.
		if(ActionType==ACTION_OPEN && !InitialFile.exists()){

			// create directory
			if(!InitialFile.mkdir()){
				MessageBox.show(this, "Error: Directory does not exist", MessageBox.BUTTON_OK);	// warn the user
			}

		}else if(!InitialFile.isDirectory() && !InitialFile.getParentFile().exists()){

			// create directory
			if(!InitialFile.getParentFile().mkdir()){
				MessageBox.show(this, "Error: Directory does not exist", MessageBox.BUTTON_OK);	// warn the user
			}

		}else{

			// get all files
			final File parentDir;
			if(InitialFile.isDirectory()){
				parentDir = InitialFile;
			}else{
				parentDir = InitialFile.getParentFile();
			}
			// listFiles() returns null if the directory cannot be read; the list then stays empty.
			File[] files = parentDir.listFiles();
			if(files==null){
				files = new File[0];
			}

			// fill entries
			for(File f:files)
			{
				// dig, does it have an allowed extension ?
				String filePath = f.toString();
				// If there is no dot, dotpos is -1 and the whole path is treated as the extension,
				// which would not match.
				int dotpos = filePath.lastIndexOf('.');
				String extension = filePath.substring(dotpos+1);
				boolean isAllowed = false;
				for(String ext:AllowedExtensions){
					if(extension.compareToIgnoreCase(ext)==0){
						isAllowed = true;
						break;
					}
				}
				if(!isAllowed){
					continue;
				}

				// get last modified time
				StringBuffer fileInfo = new StringBuffer();
				SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy h:mm a");
				Date lastMod = new Date(f.lastModified());
				FieldPosition pos = new FieldPosition(DateFormat.DATE_FIELD);
				dateFormat.format(lastMod, fileInfo, pos);
				// Integer division by 1000, so a file under 1000 bytes shows "0 kB".
				fileInfo.append(", ").append(f.length()/1000).append(" kB");

				// get thumbnail
				if(extension.compareToIgnoreCase(getString(R.string.inertiasketch_file_extension))==0){

					// get thumbnail
					Bitmap thumb = loadSketchThumbnail(filePath);
					mFileList.add(new FileEntry(f.getName(), fileInfo.toString(), FILETYPE_INERTIASKETCH, thumb));

				}else{
					
					// image, decode it
					Bitmap image = BitmapFactory.decodeFile(f.getPath());
					if(image!=null){

						// get original dimensions
						int w = image.getWidth();
						int h = image.getHeight();

						// crop to a centered square, then scale
						Bitmap square;
						// Crops the central square before scaling to 64x64 so the thumbnail is not
						// distorted. For 200x100, offset=50 and the crop is 100x100.
						if(w>h){
							int offset = (w-h)/2;
							square = Bitmap.createBitmap(image, offset, 0, h, h);
						}else{
							int offset = (h-w)/2;
							square = Bitmap.createBitmap(image, 0, offset, w, w);
						}
						Bitmap thumb = Bitmap.createScaledBitmap(square, 64, 64, true);

						// add
						if(extension.compareToIgnoreCase("png")==0){
							mFileList.add(new FileEntry(f.getName(), fileInfo.toString(), FILETYPE_PNG, thumb));
						}else if(extension.compareToIgnoreCase("jpg")==0 || extension.compareToIgnoreCase("jpeg")==0){
							mFileList.add(new FileEntry(f.getName(), fileInfo.toString(), FILETYPE_JPEG, thumb));
						}
					}
				}
			}
		}

		// set adapter
		if(ActionType==ACTION_OPEN || ActionType==ACTION_SAVE){
			// Open and save list every matching file. Export only shows entries of the chosen
			// format, PNG at start.
			FileEntryAdapter fileList = new FileEntryAdapter(this, mFileList);
			setListAdapter(fileList);
		}else{
			for(FileEntry entry:mFileList){
				if(entry.FileType==FILETYPE_PNG){
					mVisibleFileList.add(entry);
				}
			}
			FileEntryAdapter fileList = new FileEntryAdapter(this, mVisibleFileList);
			setListAdapter(fileList);
		}
	}

	/**
	 * Called when an item in the ListView is clicked
	 * @param lv View that wraps the ListView component
	 * @param view View that wraps the clicked item
	 * @param position Index of the clicked item in the list
	 * @param id Id of the clicked item
	 */
	@Override
	protected void onListItemClick(ListView lv, View view, int position, long id)
	{
		if(ActionType==ACTION_OPEN){

			// get the selected file name and store it
			// set result
			try{
				final File parentDir;
				if(InitialFile.isDirectory()){
					parentDir = InitialFile;
				}else{
					parentDir = InitialFile.getParentFile();
				}
				// Indexes mFileList, which lines up with the rows only in modes where the adapter
				// holds that same list.
				FileNameResult = new File(parentDir, mFileList.get(position).FileName).getCanonicalPath();
				setResult(RESULT_OK);
				finish();
			}catch(Throwable e){
				setResult(RESULT_CANCELED);
				finish();
			}

		}else if(ActionType==ACTION_SAVE){

			// get the selected file name and store it
			EditText nameEdit = findViewById(R.id.savefilename);
			nameEdit.setText(mFileList.get(position).FileName);

		}else{

			// get the selected file name and store it
			EditText nameEdit = findViewById(R.id.savefilename);
			nameEdit.setText(mVisibleFileList.get(position).FileName);
		}
	}

	/**
	 * Called when save button is pressed
	 */
	public void onSaveButtonPressed(View v)
	{
		// show current name
		try{
			EditText nameEdit = findViewById(R.id.savefilename);

			// set file type
			if(ActionType==ACTION_EXPORT){

				// get check button id
				RadioGroup rgroup = findViewById(R.id.exportformatgroup);
				if(rgroup.getCheckedRadioButtonId()==R.id.pngformatbutton){
					FileNameResult = setFileExtension(nameEdit.getText().toString(), "png");
				}else{
					// Any button other than PNG means JPEG.
					FileNameResult = setFileExtension(nameEdit.getText().toString(), "jpg");
				}

				// set file type
				if(rgroup.getCheckedRadioButtonId()==R.id.pngformatbutton){
					FileType = FILETYPE_PNG;
				}else{
					FileType = FILETYPE_JPEG;
				}

			}else if(ActionType==ACTION_SAVE){

				// ensure valid sketch file extension
				FileNameResult = setFileExtension(nameEdit.getText().toString(), getString(R.string.inertiasketch_file_extension));

				// set file type
				FileType = FILETYPE_INERTIASKETCH;
			}

			// open file
			final File parentDir;
			if(InitialFile.isDirectory()){
				parentDir = InitialFile;
			}else{
				parentDir = InitialFile.getParentFile();
			}
			// The typed name resolves against the folder of InitialFile. A name containing
			// separators can point somewhere else, and getCanonicalPath then gives the absolute
			// result.
			File fileresult = new File(parentDir, FileNameResult);

			// update absolute path
			FileNameResult = fileresult.getCanonicalPath();

			// does file already exist?
			if(fileresult.exists()){

				// overwrite ?
				MessageBox.show(this, "Overwrite existing file?", MessageBox.BUTTON_OK|MessageBox.BUTTON_CANCEL, this, 0);

			}else{

				// set result
				setResult(RESULT_OK);
				finish();
			}

		}catch(Throwable e){
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	/**
	 * Called when a radio button is checked
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId)
	{
		// set file extension
		EditText nameEdit = findViewById(R.id.savefilename);
		if(checkedId==R.id.pngformatbutton){
			nameEdit.setText(setFileExtension(nameEdit.getText().toString(), "png"));
		}else{
			nameEdit.setText(setFileExtension(nameEdit.getText().toString(), "jpg"));
		}

		// update list
		mVisibleFileList.clear();
		if(checkedId==R.id.pngformatbutton){
			for(FileEntry entry:mFileList){
				if(entry.FileType==FILETYPE_PNG){
					mVisibleFileList.add(entry);
				}
			}
		}else{
			for(FileEntry entry:mFileList){
				if(entry.FileType==FILETYPE_JPEG){
					mVisibleFileList.add(entry);
				}
			}
		}
		// Refreshes the list after mVisibleFileList changes, since the adapter uses that same list
		// object.
		onContentChanged();
	}

	/**
	 * Called when user presses cancel button
	 */
	@Override
	public void onMessageBoxCancelPressed(int msgBoxId)
	{
		// cancel
	}

	/**
	 * Called when user presses back button
	 */
	@Override
	public void onMessageBoxExitPressed(int msgBoxId)
	{
		// nothing
	}

	/**
	 * Called when user presses ok button
	 */
	@Override
	public void onMessageBoxOkPressed(int msgBoxId)
	{
		// Called only from the overwrite prompt. FileNameResult already holds the canonical path.
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * Sets new file extension
	 */
	private final String setFileExtension(String initialName, String extensionName)
	{
		String fileName = initialName;

		// dig extension of current file name
		int dotpos = fileName.lastIndexOf('.');
		String extension = fileName.substring(dotpos+1);
		if(extension.compareToIgnoreCase(extensionName)==0){
			// nothing changes
		}else if(extension.compareToIgnoreCase("png")==0 || extension.compareToIgnoreCase("jpg")==0 || extension.compareToIgnoreCase("jpeg")==0){
			// A png/jpg/jpeg suffix is swapped for the new one. Any other name gets the extension
			// appended, so "a.txt" becomes "a.txt.png".
			fileName =  fileName.substring(0, fileName.lastIndexOf('.')+1)+extensionName;
		}else{
			fileName = fileName + "." + extensionName;
		}

		// done
		return fileName;
	}

	/**
	 * Loads sketch thumbnail from file
	 */
	private Bitmap loadSketchThumbnail(String filePath)
	{
		// read image
		Bitmap result = null;
		FileInputStream fstream = null;
		try{
			// open file
			fstream = new FileInputStream(filePath);
			DataInputStream dstream = new DataInputStream(fstream);

			// skip leading header value
			dstream.readInt();

			// read bitmap
			result = BitmapFactory.decodeStream(dstream);

		}catch(Throwable e){
			result = null;
		}finally{
			// done
			try{
				if(fstream!=null){
					fstream.close();
				}
			}catch(Throwable e){
			}
		}

		// done
		return result;
	}


	/**
	 * Container for file entries
	 */
	private class FileEntry
	{
		// data
		public final String FileName;	// file name
		public final String FileInfo;	// file info
		/**
		 * Always 0. It is used only when there is no thumbnail.
		 */
		public final int IconResourceId;
		public final Bitmap Thumbnail;
		public final int FileType;

		// construct
		public FileEntry(String fileName, String fileInfo, int fileType, Bitmap thumbnail)
		{
			FileName = fileName;
			FileInfo = fileInfo;
			IconResourceId = 0;
			Thumbnail = thumbnail;
			FileType = fileType;
		}
	}

	/**
	 * Adapter class for file entries
	 */
	private class FileEntryAdapter extends ArrayAdapter <FileEntry>
	{
		// data
		private ArrayList <FileEntry> mEntries;		// entries

		// construct
		public FileEntryAdapter(Context context, ArrayList <FileEntry> entries)
		{
			super(context, R.layout.sketchfilebrowser_row, entries);
			mEntries = entries;
		}

		// row view
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Reuses the recycled row when one is given and inflates a new one only otherwise.
			View v = convertView;
			if(v==null){
				LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.sketchfilebrowser_row, null);
			}
			FileEntry e = mEntries.get(position);
			if(e!=null){

				// fill
				TextView fileName = v.findViewById(R.id.filename);
				if(fileName!=null){
					fileName.setText(e.FileName);
				}
				TextView fileInfo = v.findViewById(R.id.fileinfo);
				if(fileInfo!=null){
					fileInfo.setText(e.FileInfo);
				}
				ImageView fileIcon = v.findViewById(R.id.thumbnail);
				if(fileIcon!=null){
					if(e.Thumbnail==null){
						fileIcon.setImageResource(e.IconResourceId);
					}else{
						fileIcon.setImageBitmap(e.Thumbnail);
					}
				}
			}

			// do it
			return v;
		}
	}
}
