package apps.inertiasketch;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import apps.inertiasketch.renderers.EtchRenderer;
import apps.inertiasketch.renderers.SketchRenderer;
import apps.inertiasketch.renderers.SnapshotConsumer;
import apps.sensors.InsCapture;
import apps.utilities.MessageBox;
import apps.utilities.MessageBoxListener;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class InertiaSketch extends Activity
							implements
							SurfaceHolder.Callback,
							View.OnClickListener,
							View.OnLongClickListener,
							SnapshotConsumer,
							MessageBoxListener,
					       	SeekBar.OnSeekBarChangeListener,
					       	DialogInterface.OnDismissListener	
{

	public static final int MENUITEM_NEW = 2;
	public static final int MENUITEM_OPEN = 3;
	public static final int MENUITEM_SAVE = 4;
	public static final int MENUITEM_SETTINGS = 5;
	public static final int MENUITEM_INFO = 6;
	public static final int MENUITEM_EXPORT_IMAGE = 7;
	public static final int MENUITEM_SETWALLPAPER = 8;
	public static final int MENUITEM_SHARE = 9;
	
	public static final int DIALOG_SETWALLPAPER = 0;
    
    public static final int REQUEST_CODE_OPEN = 0;
    public static final int REQUEST_CODE_SAVE = 1;
    public static final int REQUEST_CODE_EXPORT = 2;
    public static final int REQUEST_CODE_PREFERENCES = 3;

    public static final String NEW_SKETCH_WARNING = "Changes to current sketch will be lost. Continue?";
    public static final String OPEN_SKETCH_WARNING = "Changes to current sketch will be lost. Continue?";

    public static final String PREF_KEY_STYLUS_SPEED = "stylusSpeed";
    public static final String PREF_KEY_DEAD_ZONE = "deadZone";
    public static final String PREF_KEY_AUTO_PEN_SIZE = "autoPenSize";
    public static final String PREF_KEY_SHAKE_TO_ERASE = "shakeToErase";

    public static final int PEN_PALETTE_INDEX = 0;
    public static final int BKG_PALETTE_INDEX = 1;

	public static final boolean ENABLE_ADVERTISING = true;
	public static final String ADMOB_PUBLISHER_ID = "YOUR_ADMOB_PUBLISHER_ID";


	private TranslateAnimation mHideToolboxAnimation = null;
    private TranslateAnimation mShowToolboxAnimation = null;

    private LinearLayout mToolboxView = null;
	private GLSurfaceView mGLSurfaceView = null;
    private ImageView mSplashScreen = null;
	private Menu mOptionsMenu = null;
	private SeekBar mPenSizeSeekBar = null;
    private SeekBar mPenPressureSeekBar = null;
    
	private SketchData mSketchData = null;
	private SketchEngine mSketchEngine = null;
	private InsCapture mInsCapture = null;
	private SketchRenderer mSketchRenderer = null;
	
	private PowerManager.WakeLock mWakeLock = null; 
	private boolean mFirstTimeFocus = true;
	private boolean mNoOptionSelected = true;
	private Bitmap mSnapshot;
	private String mSketchName = null;
	private WallpaperDialog mWallpaperDialog = null;
	
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    
	    // create sketch data object.
	    mSketchData = new SketchData();
	    
	    // create sketch engine
	    mSketchEngine = new SketchEngine(this,mSketchData);
	    
	    // create ins capture engine
	    mInsCapture = new InsCapture(this,mSketchEngine);
	    
	    // create sketch renderer.
	    mSketchRenderer = new EtchRenderer(this,mSketchEngine,mSketchData);
	    
	    // set initial drawing mode
	    mSketchEngine.setDrawMode(SketchEngine.DRAWMODE_DRAW);
	    
	    // set sketch engine suspend flag to true
	    mSketchEngine.setSuspended(true);
        
	    // set content view.
        setContentView(R.layout.main);
        
        // Initialize/configure pen size seek bar.
        mPenSizeSeekBar = findViewById(R.id.pensizebar);
        Drawable penSizeSeekBarDrawable = getResources().getDrawable(R.drawable.seeksliderbar);
        penSizeSeekBarDrawable.setFilterBitmap(true);
        mPenSizeSeekBar.setProgressDrawable(penSizeSeekBarDrawable);
        mPenSizeSeekBar.setOnSeekBarChangeListener(this);
        
        // Initialize/configure pen pressure seek bar.
        mPenPressureSeekBar = findViewById(R.id.penpressurebar);
        Drawable penPressureSeekBarDrawable = getResources().getDrawable(R.drawable.pressureseeksliderbar);
        penPressureSeekBarDrawable.setFilterBitmap(true);
        mPenPressureSeekBar.setProgressDrawable(penPressureSeekBarDrawable);
        mPenPressureSeekBar.setOnSeekBarChangeListener(this);
        
        // Get toolbox layout
        mToolboxView = findViewById(R.id.toolbox);

        // initialize sketch's gl surface view
        mGLSurfaceView = findViewById(R.id.drawsurface);
        mGLSurfaceView.setRenderer(mSketchRenderer);
        mGLSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        mGLSurfaceView.getHolder().addCallback(this);
        mGLSurfaceView.setOnClickListener(this);
        mGLSurfaceView.setOnLongClickListener(this);
        mGLSurfaceView.setSoundEffectsEnabled(true);
        
        // get reference to splash screen
        mSplashScreen = findViewById(R.id.splashscreen);
        mSplashScreen.setOnClickListener(this);
        
        if (InertiaSketch.ENABLE_ADVERTISING)
        {
		    //
	    	// Advertising (AdMob)
	    	//
		    // Create the adView
	        AdView adView = new AdView(this, AdSize.BANNER, InertiaSketch.ADMOB_PUBLISHER_ID);
	
	        // Lookup the main LinearLayout
	        LinearLayout mainlayout = findViewById(R.id.mainwindow);
	        
	        // Add the adView to it
	        mainlayout.addView(adView);
	        
	        // Initiate a generic request to load it with an ad
	        AdRequest request = new AdRequest();

	        adView.loadAd(request);
        }
        
		// create wake lock
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "InertiaSketchWakeLock");

		        
		// get preferences
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		String[] stylusSpeedEntryValues = getResources().getStringArray(R.array.speed_entryvalues);
        String[] deadZoneEntryValues = getResources().getStringArray(R.array.deadzone_entryvalues);
		// Defaults come from the middle entry of each array, so a first run starts at 0.5 for both
		// speed and dead zone.
		mSketchEngine.setStylusSpeed(preferences.getFloat( PREF_KEY_STYLUS_SPEED, stylusSpeedStringToValue(stylusSpeedEntryValues[1])) );
		mSketchEngine.setStaticDrag(preferences.getFloat( PREF_KEY_DEAD_ZONE, deadZoneStringToValue(deadZoneEntryValues[1])) );
		mSketchEngine.setVariablePenSize(preferences.getBoolean( PREF_KEY_AUTO_PEN_SIZE, true) );
		mSketchEngine.setShakeToErase(preferences.getBoolean( PREF_KEY_SHAKE_TO_ERASE, true) );
        
        // initialize palette with default colours.
        initializePalette();
        
        // initialize a new sketch.
        initializeNewSketch();
        
        // update toolbox palette.
        updateToolboxPalette();	    
	}
	
    @Override
    protected void onResume()
    {
    	// resume superclass
        super.onResume();
        
        // start ins capture
        mInsCapture.startCapture();
        
        // hold wake lock
        mWakeLock.acquire();
        
        // resume gl surface view
        mGLSurfaceView.onResume();

        // resume sketch engine
        if (mSplashScreen.getVisibility()!=View.VISIBLE)
        {        
        	mSketchEngine.setSuspended(false);
        }
        
        // force full screen redraw
        mSketchRenderer.forceRedrawAll();
    }
	
	
    @Override
    protected void onPause()
    {
    	// superclass implementation
    	super.onPause();

        // pause gl surface view
        mGLSurfaceView.onPause();

        // suspend/stop sketch engine.
        mSketchEngine.setSuspended(true);

        // release wake lock
        mWakeLock.release();
        
        // stop ins capture
        mInsCapture.stopCapture();
    }
    

    @Override
    protected void onStop()
    {
    	// superclass implementation
    	super.onStop();
    	
        // get reference to shared preferences editor
        SharedPreferences.Editor preferences = getPreferences(MODE_PRIVATE).edit();
    	
    	// store preferences
		preferences.putFloat(PREF_KEY_STYLUS_SPEED, mSketchEngine.getStylusSpeed());
		preferences.putFloat(PREF_KEY_DEAD_ZONE, mSketchEngine.getStaticDrag());
		preferences.putBoolean(PREF_KEY_AUTO_PEN_SIZE, mSketchEngine.getVariablePenSize());
		preferences.putBoolean(PREF_KEY_SHAKE_TO_ERASE, mSketchEngine.getShakeToErase());
        
        // commit changes.
        preferences.commit();
    }
    
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
    	super.onWindowFocusChanged(hasFocus);
    	
    	// check if focus is gained and is first time for application
    	if (hasFocus && mFirstTimeFocus)
    	{
    		// Initialize toolbox slide show animation
    		ImageButton showButton = findViewById(R.id.showbutton);
			// Built on first focus because view heights are zero before layout. The toolbox slides
			// up by its height minus the show button's, leaving the button strip on screen.
			mShowToolboxAnimation = new TranslateAnimation(0, 0, -mToolboxView.getHeight()+showButton.getHeight(), 0);
			mShowToolboxAnimation.setDuration(250);
			mShowToolboxAnimation.setAnimationListener( new Animation.AnimationListener()
						    			{
						    				public void onAnimationStart(Animation animation)
						    				{
					                            // Drawing stops as soon as the toolbox starts
					                            // sliding in; it resumes only when the hide
					                            // animation ends.
					                            mSketchEngine.setSuspended(true);
						    				}
					    			
						    				public void onAnimationEnd(Animation animation)
						    				{}
					    			
						    				public void onAnimationRepeat(Animation animation)
						    				{}
						    			} 
					); 
			
			
    		// Initialize toolbox hide animation
			mHideToolboxAnimation = new TranslateAnimation(0, 0, 0, -mToolboxView.getHeight()+showButton.getHeight());
			mHideToolboxAnimation.setDuration(250);
			mHideToolboxAnimation.setAnimationListener( new Animation.AnimationListener()
						    			{
						    				public void onAnimationStart(Animation animation){}
									
						    				// Visibility is set after the slide-out finishes so
						    				// the view stays drawn during the animation, and the
						    				// engine resumes only then.
						    				public void onAnimationEnd(Animation animation)
						    				{	    
						    					mToolboxView.setVisibility(View.INVISIBLE);
					                            mSketchEngine.setSuspended(false);
					    					}
					    			
						    				public void onAnimationRepeat(Animation animation)
						    				{}
						    			} 
							);
			
			// hide toolbox
			mToolboxView.setVisibility(View.INVISIBLE);
			
			// update first time focus
    		mFirstTimeFocus = false;
    	}
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
		// only show the menu while neither splash screen nor toolbox is visible
		if(mSplashScreen.getVisibility()!=View.VISIBLE && mToolboxView.getVisibility()!=View.VISIBLE)
		{
    		// build up menu items.
    		if (mOptionsMenu != menu)
    		{
    			// initialize menu
    			menu.clear();
    			
    			// create 'new' menu item.
    			int id = 0;
    			// id is the order argument, so items appear in the order added; menu.getItem(1)
    			// below depends on Open being the second item.
    			MenuItem nmitem = menu.add(Menu.NONE,MENUITEM_NEW,id++,"New");
	    		nmitem.setIcon(android.R.drawable.ic_menu_edit);
    			
    			// create 'open' menu item.
	    		MenuItem omitem = menu.add(Menu.NONE,MENUITEM_OPEN,id++,"Open");
	    		omitem.setIcon(android.R.drawable.ic_menu_upload);
    			
    			// create 'save' menu item.
	    		MenuItem smitem = menu.add(Menu.NONE,MENUITEM_SAVE,id++,"Save");
	    		smitem.setIcon(android.R.drawable.ic_menu_save);
    			
    			// create 'settings' menu item.
	    		MenuItem setmitem = menu.add(Menu.NONE, MENUITEM_SETTINGS, id++, "Settings");
	    		setmitem.setIcon(android.R.drawable.ic_menu_preferences);
    			
    			// create 'view info' menu item.
	    		MenuItem imitem = menu.add(Menu.NONE, MENUITEM_INFO, id++, "Help");
	    		imitem.setIcon(android.R.drawable.ic_menu_info_details);
    			
    			// create 'export image' menu item.
	    		MenuItem emitem = menu.add(Menu.NONE,MENUITEM_EXPORT_IMAGE,id++,"Export");
	    		emitem.setIcon(android.R.drawable.ic_menu_gallery);

    			// create 'set wallpaper' menu item.
	    		MenuItem setwlpmitem = menu.add(Menu.NONE,MENUITEM_SETWALLPAPER,id++,"Set as Wallpaper");
	    		setwlpmitem.setIcon(android.R.drawable.ic_menu_set_as);
	    		
    			// create 'share' menu item.
	    		MenuItem sharemitem = menu.add(Menu.NONE,MENUITEM_SHARE,id++,"Share");
	    		sharemitem.setIcon(android.R.drawable.ic_menu_share);

	    		// get storage state
	    		String storagestate = android.os.Environment.getExternalStorageState();
	    		
	    		// determine whether to enable save and export
	    		if ( android.os.Environment.MEDIA_MOUNTED_READ_ONLY.equals(storagestate) )
	    		{
	    			// save & export disabled
	    			smitem.setEnabled(false);
	    			emitem.setEnabled(false);
	    		}
	    		else if (!android.os.Environment.MEDIA_MOUNTED.equals(storagestate))
	    		{
	    			// save, export, & open disabled
	    			smitem.setEnabled(false);
	    			omitem.setEnabled(false);
	    			emitem.setEnabled(false);
	    		}
    		}
    		
    		// Open is re-enabled on every preparation only if the sketch directory holds at least
    		// one file with the sketch extension, compared case-insensitively. This overrides the
    		// storage-state disabling above.
    		MenuItem omitem = menu.getItem(1);
    		boolean sketchfilefound = false;
    		File externalPath = new File(android.os.Environment.getExternalStorageDirectory(),"InertiaSketch");
    		if (externalPath.exists())
    		{
    			File [] files = externalPath.listFiles();
    			if (files == null)
    			{
    				// an unreadable folder or a file of that name lists nothing
    				files = new File[0];
    			}
    			for (File file : files)
    			{
    				String filename = file.getName();
	    			// A name with no dot makes lastIndexOf return -1, so the whole name is
	    			// compared against the extension.
	    			if (filename.substring(filename.lastIndexOf('.')+1).compareToIgnoreCase(getString(R.string.inertiasketch_file_extension))==0)
	    			{
	    				sketchfilefound = true;
	    				break;
	    			}
    			}
    			
    			omitem.setEnabled(sketchfilefound);
    		}
    		else
    		{
    			omitem.setEnabled(false);
    		}
    		
            // suspend sketch rendering
            mSketchEngine.setSuspended(true);
            mNoOptionSelected=true;
	    	return super.onPrepareOptionsMenu(menu);
		}
		return false;
    }

    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	// clear no option menu.
    	mNoOptionSelected = false;
    	
    	// get menuitemid and handle it.
    	if (item.getItemId()==MENUITEM_NEW)
    	{
            // display message asking new sketch warning (ok & cancel buttons).
            MessageBox.show(this,NEW_SKETCH_WARNING,MessageBox.BUTTON_OK|MessageBox.BUTTON_CANCEL,this,MENUITEM_NEW);
    	}
    	else if (item.getItemId()==MENUITEM_OPEN)
    	{
            // display message asking open sketch warning (ok & cancel buttons).
    		MessageBox.show(this,OPEN_SKETCH_WARNING,MessageBox.BUTTON_OK|MessageBox.BUTTON_CANCEL,this,MENUITEM_OPEN);
    	}
    	else if (item.getItemId()==MENUITEM_SAVE)
    	{
			// save bitmap as sketch
    		mSketchRenderer.generateSnapshot(this, MENUITEM_SAVE);
    	}
    	else if (item.getItemId()==MENUITEM_EXPORT_IMAGE)
    	{
    		// export bitmap as image
			mSketchRenderer.generateSnapshot(this, MENUITEM_EXPORT_IMAGE);
    	}
    	else if (item.getItemId()==MENUITEM_SETTINGS)
    	{
    		// launch preferences screen with current settings
    		SketchPreferences.StylusSpeed = stylusSpeedValueToString(mSketchEngine.getStylusSpeed());
    		SketchPreferences.DeadZone = deadZoneValueToString(mSketchEngine.getStaticDrag());
    		SketchPreferences.VariablePenSize = mSketchEngine.getVariablePenSize();
    		SketchPreferences.ShakeToErase = mSketchEngine.getShakeToErase();
    		
    		Intent preferencesactivity = new Intent().setClassName(getBaseContext(),SketchPreferences.class.getName());
    		startActivityForResult(preferencesactivity,REQUEST_CODE_PREFERENCES);
    	}
    	else if (item.getItemId()==MENUITEM_INFO)
    	{
    		// launch sketch info screen 
    		Intent sketchinfoactivity = new Intent().setClassName(getBaseContext(),SketchInfo.class.getName());
    		startActivity(sketchinfoactivity);
    	}
    	else if (item.getItemId()==MENUITEM_SETWALLPAPER)
    	{
    		// generate snapshot for wallpaper
			mSketchRenderer.generateSnapshot(this, MENUITEM_SETWALLPAPER);
    	}
    	else if (item.getItemId()==MENUITEM_SHARE)
    	{
    		// generate snapshot for sharing
			mSketchRenderer.generateSnapshot(this, MENUITEM_SHARE);
    	}
        // Always reports the item as handled, whatever the superclass returns.
        super.onOptionsItemSelected(item);
        return true;
    }
    
    @Override
    public void onOptionsMenuClosed(Menu menu)
    {
		// resume sketch engine
		if (mNoOptionSelected)
		{
			mSketchEngine.setSuspended(false);
		}
    }
    
    @Override
    protected Dialog onCreateDialog(int id)
    {
      Dialog dialog = null;
      if (id==DIALOG_SETWALLPAPER)
      {
    	  mWallpaperDialog = new WallpaperDialog(this);
    	  mWallpaperDialog.setOnDismissListener(this);
    	  dialog = mWallpaperDialog;
      }
      return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Only one dialog id exists, so mWallpaperDialog is always the dialog being prepared. It
        // gets the latest snapshot each time because showDialog reuses the created dialog.
        mWallpaperDialog.setSnapshot(mSnapshot);
    }
    
    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // resume sketch engine
        mSketchEngine.setSuspended(false);
    }
    
    /**
     * May be called from the renderer's thread; the wallpaper branch posts showDialog to the UI
     * thread for that reason. The result code is the menu item id passed to generateSnapshot.
     */
    @Override
    public void onSnapshotAvailable(Bitmap snapshot,int resultCode)
    {
		// store snapshot to property.
		mSnapshot = snapshot;
		
		// get appropriate file for user to save.
		if (resultCode==MENUITEM_EXPORT_IMAGE)
		{
			SketchFileBrowser.InitialFile = generateSketchFile("Pictures","png");
			if (SketchFileBrowser.InitialFile == null)
			{
				MessageBox.show(this,"Error accessing external storage",MessageBox.BUTTON_OK);
			}
			else
			{
				SketchFileBrowser.AllowedExtensions = new String[] {"png","jpg"};
				// ActionType tells the file browser which mode to use. Its settings are passed
				// through static fields, not intent extras.
				SketchFileBrowser.ActionType = SketchFileBrowser.ACTION_EXPORT;
				Intent sfbintent = new Intent().setClassName(getBaseContext(),SketchFileBrowser.class.getName());
				startActivityForResult(sfbintent,REQUEST_CODE_EXPORT);
			}
		}
		else if (resultCode==MENUITEM_SAVE)
		{
			SketchFileBrowser.InitialFile = generateSketchFile("InertiaSketch",getString(R.string.inertiasketch_file_extension));
			if (SketchFileBrowser.InitialFile == null)
			{
				MessageBox.show(this,"Error accessing external storage",MessageBox.BUTTON_OK);
			}
			else
			{
				SketchFileBrowser.AllowedExtensions = new String[] { getString(R.string.inertiasketch_file_extension) };
				SketchFileBrowser.ActionType = SketchFileBrowser.ACTION_SAVE;
				Intent sfbintent = new Intent().setClassName(getBaseContext(),SketchFileBrowser.class.getName());
				startActivityForResult(sfbintent,REQUEST_CODE_SAVE);
			}
		}
		else if (resultCode==MENUITEM_SETWALLPAPER)
		{
            // show dialog to set wall paper	
            runOnUiThread(new Runnable()
            				    {
            					  public void run()
            					  {
            						  showDialog(DIALOG_SETWALLPAPER);    
            					  }
                                }
            				);
		}
		else if (resultCode==MENUITEM_SHARE)
		{
			try
			{
				//  (re)save sketch to file.
				File sharefile = generateSketchFile("Pictures","jpg");
				FileOutputStream sharefos = new FileOutputStream(sharefile);
				mSnapshot.compress(Bitmap.CompressFormat.JPEG, 85, sharefos);
				sharefos.close();
				
				// create share intent
				Intent shareintent = new Intent(Intent.ACTION_SEND);
				shareintent.setType("image/jpg");
				shareintent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(sharefile));
				startActivity(Intent.createChooser(shareintent,"Share sketch using:")); 
			}
			catch (Throwable t)
			{
				MessageBox.show(this,"Failed to export image",MessageBox.BUTTON_OK);				
			}
		}
    }

	
	public void surfaceCreated(SurfaceHolder holder)
	{

	}

	
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		// (re)initialize sketch data to the surface size
		mSketchData.initialize(width, height);
		
		// initialize sketch engine
        if (!mSketchEngine.isInitialized())
        {
        	mSketchEngine.initialize(width, height);
        }		
	}

	
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		// this method invoked when surface destroyed. We don't need to do anything here now.
	}
	
    
	//
	// MessageBoxListener Interface Implementation
	//
    public void onMessageBoxOkPressed(int requestCode)
    {
    	if (requestCode == MENUITEM_NEW)
    	{
            // initialize new sketch
            initializeNewSketch();
            
            // clear sketch name
            mSketchName = null;
    	}
    	else if (requestCode == MENUITEM_OPEN)
    	{
            // launch open file activity.
            try
            {
		    	// get appropriate file for user to open.
		    	File initialpath = new File(android.os.Environment.getExternalStorageDirectory(),"InertiaSketch");
		    	if (!initialpath.exists())
		    	{
		    		// A failed mkdir is reported, but the browser is still launched on the path.
		    		if (!initialpath.mkdir())
		    		{
		    			MessageBox.show(this,"Error opening directory",MessageBox.BUTTON_OK);	    			
		    		}
		    	}
		    	SketchFileBrowser.InitialFile = initialpath;
		    	SketchFileBrowser.AllowedExtensions = new String[] {getString(R.string.inertiasketch_file_extension)};
		    	SketchFileBrowser.ActionType = SketchFileBrowser.ACTION_OPEN;
		    	Intent sfbintent = new Intent().setClassName(getBaseContext(),SketchFileBrowser.class.getName());
		    	startActivityForResult(sfbintent,REQUEST_CODE_OPEN);
            }
            catch (ActivityNotFoundException e)
            {
	            // display error if file browser not installed.
            	MessageBox.show(this,"Error opening file",MessageBox.BUTTON_OK);
            }
    	}
    	else if (requestCode == MENUITEM_SETWALLPAPER)
    	{
    		// generate snapshot for wallpaper
			mSketchRenderer.generateSnapshot(this, requestCode);
    	}
    }
    
    public void onMessageBoxCancelPressed(int requestCode)
    {
    	if (requestCode == MENUITEM_NEW || requestCode == MENUITEM_OPEN)
    	{
        	// resume sketch engine
        	mSketchEngine.setSuspended(false);	    		
    	}
    }
    
    public void onMessageBoxExitPressed(int requestCode)
    {
    	
    }
	
	
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	if (requestCode == REQUEST_CODE_OPEN)
    	{
    		if (resultCode == Activity.RESULT_OK)
    		{
    			FileInputStream fis = null; 
				try
				{
					//
					// load sketch file to sketch data.
					//
			    	// lock sketch data
			    	mSketchData.lock();

					// open file input stream.
			    	fis = new FileInputStream(new File(SketchFileBrowser.FileNameResult));
			    	
			    	// create data input stream
			    	DataInputStream dis = new DataInputStream(fis);
			    	
		    		// read thumbnail size
		    		int tbmpsize = dis.readInt();
		    		byte [] tbmpdata = new byte[tbmpsize];
		    		dis.readFully(tbmpdata,0,tbmpsize);
		    		
		    		// read sketch data from sketch file.
		    		mSketchData.deserialize(dis);
		    		
		    		// update sketch name from file name.
		    		mSketchName = new File(SketchFileBrowser.FileNameResult).getName();
		    		// The extension is stripped for the sketch name. The browser's extension
		    		// filter gives the name a dot.
		    		mSketchName = mSketchName.substring(0, mSketchName.lastIndexOf('.'));
		    		
		    		// update toolbox palette.
		    		updateToolboxPalette();
		
		            // force full screen redraw
		            mSketchRenderer.forceRedrawAll();
				}
				catch (Throwable t)
				{
					MessageBox.show(this,"Failed to open sketch file",MessageBox.BUTTON_OK);
				}
				finally
				{
    		    	// unlock sketch data
    		    	mSketchData.unlock();
    		    	if (fis != null)
    		    	{
    		    		try
    		    		{
    		    			fis.close();
    		    		}
    		    		catch (Throwable t)
    		    		{
    		    			// Do nothing.
    		    		}
    		    	}
				}
    		}
    	}
    	else if (requestCode == REQUEST_CODE_EXPORT)
    	{
			if (resultCode == Activity.RESULT_OK)
			{
				try
				{
					// save bitmap to file chosen by the user.
			    	FileOutputStream fos = new FileOutputStream(new File(SketchFileBrowser.FileNameResult));
			    	// A PNG file type writes PNG; any other file type writes JPEG.
			    	// The quality 85 does not affect PNG output.
			    	if (SketchFileBrowser.FileType == SketchFileBrowser.FILETYPE_PNG)
			    	{
                        mSnapshot.compress(Bitmap.CompressFormat.PNG, 85, fos);			    		
			    	}
			    	else
			    	{
                        mSnapshot.compress(Bitmap.CompressFormat.JPEG, 85, fos);			    		
			    	}
			    	fos.close();
			    	
			    	// update sketch name if this is first save.
		    		if (mSketchName == null)
		    		{
			    		mSketchName = new File(SketchFileBrowser.FileNameResult).getName();
			    		mSketchName = mSketchName.substring(0, mSketchName.lastIndexOf('.'));		    			
		    		}
				}
				catch (Throwable t)
				{
					MessageBox.show(this,"Failed to export image",MessageBox.BUTTON_OK);
				}
			}
    	}
    	else if (requestCode == REQUEST_CODE_SAVE)
    	{
    		if (resultCode == Activity.RESULT_OK)
    		{
    			// generate thumb-nail
        		int originalwidth = mSnapshot.getWidth();
        		int originalheight = mSnapshot.getHeight();
        		Bitmap squareBitmap;
        		if (originalwidth > originalheight)
        		{
            		// Center-crop to a square before scaling so the 64x64 thumbnail is not
            		// stretched; e.g. an 800x480 snapshot gives x=160 and a 480x480 crop.
            		int x = (originalwidth-originalheight)/2;
        			squareBitmap = Bitmap.createBitmap(mSnapshot,x,0,originalheight,originalheight);
        		}
        		else
        		{
        			int y = (originalheight-originalwidth)/2;
        			squareBitmap = Bitmap.createBitmap(mSnapshot,0,y,originalwidth,originalwidth);
        		}

        		// scale the square bitmap to 64x64, compress and write to bitmapstream.
    			int width = 64;
    			int height = 64; 
        		Bitmap scaledBitmap = Bitmap.createScaledBitmap(squareBitmap, width, height, true);
	            ByteArrayOutputStream bitmapstream = new ByteArrayOutputStream();
	            // The PNG quality 75 has no effect on the lossless PNG output.
	            scaledBitmap.compress(Bitmap.CompressFormat.PNG, 75, bitmapstream);
	            
    			FileOutputStream fos = null;
				try
				{
			    	// lock sketch data
			    	mSketchData.lock();
					
    				// save sketch data and thumb-nail to file.
			    	fos = new FileOutputStream(new File(SketchFileBrowser.FileNameResult));

		    		// create data output stream
			    	DataOutputStream dos = new DataOutputStream(fos);

			    	// write thumb-nail size
			    	dos.writeInt(bitmapstream.size());
			    	
			    	// write thumb-nail to data output stream
			    	bitmapstream.writeTo(dos);
			    	
		    		// write sketch data into data output stream.
			    	mSketchData.serialize(dos);
				}
				catch (Throwable t)
				{
					MessageBox.show(this,"Failed to save sketch",MessageBox.BUTTON_OK);    					
				}
				finally
				{
			    	// unlock sketch data
			    	mSketchData.unlock();
			    	// The data stream is never closed itself. This flushes the file stream
			    	// underneath; DataOutputStream has no buffer of its own, so its bytes are
			    	// already there.
			    	if (fos != null)
			    	{
			    		try
			    		{
	    	    	    	fos.flush();
	    	    	    	fos.close();
			    		}
			    		catch (Throwable t)
			    		{
			    			// Do nothing.
			    		}
			    	}
				}
    			
    			// update sketch name
    			mSketchName = new File(SketchFileBrowser.FileNameResult).getName();
    			mSketchName = mSketchName.substring(0, mSketchName.lastIndexOf('.'));
    		}
    	}
    	else if (requestCode == REQUEST_CODE_PREFERENCES)
    	{
    		// Runs for any result code, so backing out of preferences reapplies the static values
    		// set before launch.
    		mSketchEngine.setStylusSpeed( stylusSpeedStringToValue(SketchPreferences.StylusSpeed) );
    		mSketchEngine.setStaticDrag( deadZoneStringToValue(SketchPreferences.DeadZone) );
    		mSketchEngine.setVariablePenSize(SketchPreferences.VariablePenSize);
    		mSketchEngine.setShakeToErase(SketchPreferences.ShakeToErase);
    	}
    }
	
	
	//
	// OnClickListener Interface Implementation
	//
    public void onHideButtonPressed(View v)
    {
        // hide toolbox view.
        mToolboxView.startAnimation(mHideToolboxAnimation);
    }
    
    public void onShowButtonPressed(View v)
    {
        // sync pen size knob of toolbox with sketch pen size.
        SeekBar penSizeBar = findViewById(R.id.pensizebar);
        // Pen size is stored as a 0..1 fraction of the seek bar range; e.g. 0.25 with a max of 100
        // puts the knob at 25.
        penSizeBar.setProgress( (int)(mSketchData.getPenSize() * penSizeBar.getMax()) );

        // sync pen pressure knob of toolbox with sketch pen pressure.
        SeekBar penPressureBar = findViewById(R.id.penpressurebar);
        // Pressure bar is inverted: full pressure 1.0 maps to progress 0, and 0.0 maps to the
        // bar's maximum.
        penPressureBar.setProgress( (int)((1.0f - mSketchData.getPenPressure()) * penPressureBar.getMax()) );
        
        // sync pen colour scroll view of toolbox with selected sketch pen colour
        LinearLayout penColours = findViewById(R.id.pencolours);
        HorizontalScrollView penScroll = findViewById(R.id.penscroll);
    	for (int c = 0; c < penColours.getChildCount(); ++c)
    	{
    		// get colour button.
    		ColourButton cb = (ColourButton) penColours.getChildAt(c);
    		
    		// sync selection
    		if ( cb.getColourIndex() == mSketchData.getPenColor() )
    		{
    			cb.setSelected(true);
    			penScroll.requestChildFocus(penColours, cb);
    			break;
    		}
    	}

        // sync background colour scroll view of toolbox with selected sketch background colour
        LinearLayout bkgColours = findViewById(R.id.bkgcolours);
        HorizontalScrollView bkgScroll = findViewById(R.id.bkgscroll);
    	for (int c = 0; c < bkgColours.getChildCount(); ++c)
    	{
    		// get colour button.
    		ColourButton cb = (ColourButton) bkgColours.getChildAt(c);
    		
    		// sync selection
    		if ( cb.getColourIndex() == mSketchData.getBkgColor() )
    		{
    			cb.setSelected(true);
    			bkgScroll.requestChildFocus(bkgColours, cb);
    			break;
    		}
    	}
    	
        // show sketch toolbox layout.
        
        mToolboxView.setVisibility(View.VISIBLE);
        mToolboxView.startAnimation(mShowToolboxAnimation);
    }
    
	public void onClick(View v)
	{
        // First tap dismisses the splash: shrink to half size about its center while fading out
        // over 500 ms. Drawing starts only when the animation ends.
        if ( mSplashScreen.getVisibility()==View.VISIBLE )
        {
        	AnimationSet splashScreenAnimSet = new AnimationSet(true);
        	splashScreenAnimSet.addAnimation( new ScaleAnimation(1.0f,0.5f,1.0f,0.5f,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f) );
        	splashScreenAnimSet.addAnimation( new AlphaAnimation(1.0f,0.0f) );
        	splashScreenAnimSet.setDuration(500);
            splashScreenAnimSet.setAnimationListener(new Animation.AnimationListener()
			    		{
		    				public void onAnimationStart(Animation animation){}
					
		    				public void onAnimationEnd(Animation animation)
		    				{	    
		    					mSplashScreen.setVisibility(View.GONE);
					    		mSketchEngine.setSuspended(false);
		    				}
		    			
		    				public void onAnimationRepeat(Animation animation)
		    				{}
		    			} 
				);
        	mSplashScreen.startAnimation(splashScreenAnimSet);
        }
        else if (mToolboxView.getVisibility()==View.VISIBLE)
        {
        	// While the toolbox is open, only colour buttons act; taps elsewhere are ignored.
        	if (v instanceof ColourButton)
        	{
        		ColourButton cb = (ColourButton) v;
    			cb.setSelected(true);
    			try
    			{
    				mSketchData.lock();
    				// The palette index says whether the button sets the pen or background colour.
    				if ( cb.getPaletteIndex() == PEN_PALETTE_INDEX )
    				{
    					mSketchData.setPenColor(cb.getColourIndex());
    				}
    				else if ( cb.getPaletteIndex() == BKG_PALETTE_INDEX )
    				{
    					mSketchData.setBkgColor(cb.getColourIndex());
    				}
    			}
    			catch(Throwable t)
    			{
    				/* Do nothing */
    			}
    			finally
    			{
    				mSketchData.unlock();
    			}
                // force full screen redraw
                mSketchRenderer.forceRedrawAll();
        	}
        }
        else
        {
			// With no overlay visible, a tap toggles between drawing and not drawing. Any other
			// mode, such as paused from a long press, goes to drawing.
			mGLSurfaceView.playSoundEffect(android.view.SoundEffectConstants.CLICK);
			// toggle between draw and no-draw modes
        	if (mSketchEngine.getDrawMode() == SketchEngine.DRAWMODE_DRAW)
        	{
            	mSketchEngine.setDrawMode(SketchEngine.DRAWMODE_NODRAW);
        	}
        	else
        	{
            	mSketchEngine.setDrawMode(SketchEngine.DRAWMODE_DRAW);
        	}	        	
        }
	}	
    
	
	//
	// OnLongClickListener Interface Implementation
	//
	public boolean onLongClick(View v)
	{
		boolean longclickhandled = false;
		
        // Long press only acts on the bare drawing surface. Returning false otherwise lets the tap
        // fall through to onClick.
        if ( mSplashScreen.getVisibility()!=View.VISIBLE && mToolboxView.getVisibility()!=View.VISIBLE )
        {
			mGLSurfaceView.playSoundEffect(android.view.SoundEffectConstants.CLICK);
			mGLSurfaceView.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
            
        	// Paused mode is entered only from a long press; the next tap returns to drawing.
        	mSketchEngine.setDrawMode(SketchEngine.DRAWMODE_PAUSED);
        	
        	longclickhandled = true;
        }
		
		return longclickhandled;
	}	

	
	//
	// OnSeekBarChangeListener Interface Implementation
	//
	public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser)
	{
		
	}
	
	public void onStartTrackingTouch(SeekBar seekBar)
	{
		
	}
	
	public void onStopTrackingTouch(SeekBar seekBar)
	{
		try
		{
			// lock sketch data.
			mSketchData.lock();
			
			// check which seekbar is finished changing values.
			if (seekBar == mPenSizeSeekBar)
			{
				// Inverse of the knob sync when the toolbox opens: progress/max gives a 0..1 pen
				// size.
				mSketchData.setPenSize((float) seekBar.getProgress()/seekBar.getMax());
			}
			else if (seekBar == mPenPressureSeekBar)
			{
				// Inverted to match the show-button sync, so the knob at max means zero pressure.
				mSketchData.setPenPressure(1.0f-((float) seekBar.getProgress()/seekBar.getMax()));
			}
		}
		catch (Throwable t)
		{
			/* Do nothing */
		}
		finally
		{
			// unlock sketch data.
			mSketchData.unlock();
		}
	}	
	
	
	
	private void initializeNewSketch()
	{
        // reset sketch engine
        mSketchEngine.reset();
        
        // force full screen redraw
        mSketchRenderer.forceRedrawAll();
	}
	    
    private void initializePalette()
    {
		// initialize pen palette
    	mSketchData.clearPenPalette();

    	mSketchData.addColorToPenPalette(1.0f, 1.0f, 1.0f); // white
        mSketchData.addColorToPenPalette(0.5f, 0.5f, 0.5f); // gray
        mSketchData.addColorToPenPalette(0.0f, 0.0f, 0.0f); // black
        
        mSketchData.addColorToPenPalette(1.0f, 1.0f, 0.7f); // light-yellow
        mSketchData.addColorToPenPalette(1.0f, 1.0f, 0.0f); // yellow
        mSketchData.addColorToPenPalette(1.0f, 0.6f, 0.2f); // orange
        mSketchData.addColorToPenPalette(0.85f, 0.3f, 0.2f); // dark-orange
        mSketchData.addColorToPenPalette(0.8f, 0.0f, 0.0f); // red
        mSketchData.addColorToPenPalette(0.5f, 0.0f, 0.0f); // dark-red
        
        mSketchData.addColorToPenPalette(1.0f, 0.43f, 0.78f); // pink
        mSketchData.addColorToPenPalette(1.0f, 0.73f, 1.0f); // light-pink
        mSketchData.addColorToPenPalette(1.0f, 0.0f, 1.0f); // magenta
        mSketchData.addColorToPenPalette(0.29f, 0.0f, 0.5f); // dark-magenta
        
        mSketchData.addColorToPenPalette(0.6f, 0.6f, 1.0f); // blue
        mSketchData.addColorToPenPalette(0.2f, 0.2f, 1.0f); // azure-blue
        mSketchData.addColorToPenPalette(0.0f, 0.0f, 0.8f); // dark-blue
        mSketchData.addColorToPenPalette(0.0f, 0.0f, 0.5f); // navy-blue
        
        mSketchData.addColorToPenPalette(0.0f, 1.0f, 1.0f);	// cyan
        mSketchData.addColorToPenPalette(0.0f, 0.5f, 0.5f);	// dark-cyan
        
        mSketchData.addColorToPenPalette(0.2f, 1.0f, 0.2f); // green
        mSketchData.addColorToPenPalette(0.0f, 0.8f, 0.0f); // dark-green
        mSketchData.addColorToPenPalette(0.1f, 0.4f, 0.1f); // bottle-green
       
        mSketchData.addColorToPenPalette(0.96f, 0.8f, 0.69f); // tan
        mSketchData.addColorToPenPalette(0.8f, 0.5f, 0.3f); // chocolate
        mSketchData.addColorToPenPalette(0.5f, 0.3f, 0.1f); // brown

        // initialize background palette
    	mSketchData.clearBkgPalette();
        
        mSketchData.addColorToBkgPalette(1.0f, 1.0f, 1.0f); // white
        mSketchData.addColorToBkgPalette(0.5f, 0.5f, 0.5f); // gray
        mSketchData.addColorToBkgPalette(0.0f, 0.0f, 0.0f); // black
        
        mSketchData.addColorToBkgPalette(1.0f, 1.0f, 0.7f); // light-yellow
        mSketchData.addColorToBkgPalette(1.0f, 1.0f, 0.0f); // yellow
        mSketchData.addColorToBkgPalette(1.0f, 0.6f, 0.2f); // orange
        mSketchData.addColorToBkgPalette(0.85f, 0.3f, 0.2f); // dark-orange
        mSketchData.addColorToBkgPalette(0.8f, 0.0f, 0.0f); // red
        mSketchData.addColorToBkgPalette(0.5f, 0.0f, 0.0f); // dark-red
        
        mSketchData.addColorToBkgPalette(1.0f, 0.43f, 0.78f); // pink
        mSketchData.addColorToBkgPalette(1.0f, 0.73f, 1.0f); // light-pink
        mSketchData.addColorToBkgPalette(1.0f, 0.0f, 1.0f); // magenta
        mSketchData.addColorToBkgPalette(0.29f, 0.0f, 0.5f); // dark-magenta
        
        mSketchData.addColorToBkgPalette(0.6f, 0.6f, 1.0f); // blue
        mSketchData.addColorToBkgPalette(0.2f, 0.2f, 1.0f); // azure-blue
        mSketchData.addColorToBkgPalette(0.0f, 0.0f, 0.8f); // dark-blue
        mSketchData.addColorToBkgPalette(0.0f, 0.0f, 0.5f); // navy-blue
        
        mSketchData.addColorToBkgPalette(0.0f, 1.0f, 1.0f);	// cyan
        mSketchData.addColorToBkgPalette(0.0f, 0.5f, 0.5f);	// dark-cyan
        
        mSketchData.addColorToBkgPalette(0.2f, 1.0f, 0.2f); // green
        mSketchData.addColorToBkgPalette(0.0f, 0.8f, 0.0f); // dark-green
        mSketchData.addColorToBkgPalette(0.1f, 0.4f, 0.1f); // bottle-green
       
        mSketchData.addColorToBkgPalette(0.96f, 0.8f, 0.69f); // tan
        mSketchData.addColorToBkgPalette(0.8f, 0.5f, 0.3f); // chocolate
        mSketchData.addColorToBkgPalette(0.5f, 0.3f, 0.1f); // brown

        // set initial colour selection.
        try
        {
			mSketchData.lock();
        	// Indices are positions in the palette just built: 0 is the first pen colour (white)
        	// and 2 is the third background colour (black). Reordering the palette changes these
        	// defaults.
        	mSketchData.setPenColor(0); // white
            mSketchData.setBkgColor(2); // black
        }
        catch (Throwable t)
        {
        	// Do nothing
        }
        finally
        {
			mSketchData.unlock();
        }
    }

    
    private void updateToolboxPalette()
    {
        LinearLayout penColours = findViewById(R.id.pencolours);
        // Buttons are rebuilt from the sketch's palette, so a loaded sketch's palette replaces the
        // default buttons. Index c is what getColourIndex returns and what setPenColor/setBkgColor
        // store.
        penColours.removeAllViews();
    	for (int c = 0; c < mSketchData.getPenPaletteSize(); ++c)
        {	
    		// get palette colour at index.
    		SketchData.PaletteColor color = mSketchData.getPenColorAt(c);
    		
    		// create colour button view.
    		ColourButton cb = new ColourButton(this,PEN_PALETTE_INDEX, c, color.R, color.G, color.B, this);

    		// add colour button view to pen colour scrollview.
    		penColours.addView(cb);
        }
    	
        LinearLayout bkgColours = findViewById(R.id.bkgcolours);
        bkgColours.removeAllViews();
        for (int c = 0; c < mSketchData.getBkgPaletteSize(); ++c)
        {	
    		// get palette colour at index.
    		SketchData.PaletteColor color = mSketchData.getBkgColorAt(c);
    		
    		// create colour button view.
    		ColourButton cb = new ColourButton(this,BKG_PALETTE_INDEX, c, color.R, color.G, color.B, this);

    		// add colour button view to bkg colour scrollview.
    		bkgColours.addView(cb);
        }
    }
    
    
    private float stylusSpeedStringToValue(String stylusSpeedStringValue)
    {
    	String[]stylusSpeedEntryValues = getResources().getStringArray(R.array.speed_entryvalues);
    	// Entry values are read by position: index 0 maps to 0.0, index 2 to 1.0, and any other
    	// string, including index 1, to 0.5. The arrays must keep this order.
    	return stylusSpeedStringValue.compareToIgnoreCase(stylusSpeedEntryValues[0]) == 0
        		? 0.0f
        		: stylusSpeedStringValue.compareToIgnoreCase(stylusSpeedEntryValues[2]) == 0
        			? 1.0f
        			: 0.5f;
    }
    
    private String stylusSpeedValueToString(float stylusSpeedValue)
    {
    	String[]stylusSpeedEntryValues = getResources().getStringArray(R.array.speed_entryvalues);
        // Exact float comparison is enough because only 0.0, 0.5 and 1.0 are ever produced by the
        // string-to-value conversion; any other stored value falls back to the middle entry.
        return stylusSpeedValue == 0.0f
        		? stylusSpeedEntryValues[0]
        		: stylusSpeedValue == 1.0f
        			? stylusSpeedEntryValues[2]
        			: stylusSpeedEntryValues[1];
    }
    
    private float deadZoneStringToValue(String deadZoneStringValue)
    {
    	String[]deadZoneEntryValues = getResources().getStringArray(R.array.deadzone_entryvalues);
    	// Same positional mapping as stylus speed: index 0 gives 0.0, index 2 gives 1.0, anything
    	// else 0.5.
    	return deadZoneStringValue.compareToIgnoreCase(deadZoneEntryValues[0]) == 0
        		? 0.0f
        		: deadZoneStringValue.compareToIgnoreCase(deadZoneEntryValues[2]) == 0
        			? 1.0f
        			: 0.5f;
    }
    
    private String deadZoneValueToString(float deadZoneValue)
    {
    	String[]deadZoneEntryValues = getResources().getStringArray(R.array.deadzone_entryvalues);
        // Only 0.0 and 1.0 get their own entries; every other value shows as the middle entry.
        return deadZoneValue == 0.0f
        		? deadZoneEntryValues[0]
        		: deadZoneValue == 1.0f
        			? deadZoneEntryValues[2]
        			: deadZoneEntryValues[1];
    }
    
    private File generateSketchFile(String directoryName, String extension)
    {
    	File initialsavefile = null;
    	File picturespath = new File(android.os.Environment.getExternalStorageDirectory(),directoryName);
		// Creates only the last directory level. The error text names Pictures even when another
		// directory is asked for, and null is then returned.
		if (!picturespath.exists() && !picturespath.mkdir())
		{
			MessageBox.show(this,"Error opening Pictures directory",MessageBox.BUTTON_OK);	    			
		}
		else
		{
			// generate suggested file name base on sketch name.
			if (mSketchName == null)
			{
				int index = 1;
				initialsavefile = new File(picturespath,"InertiaSketch"+index+"."+extension);
				// For an unnamed sketch, this picks the first free name InertiaSketch1,
				// InertiaSketch2, … in that directory. A named sketch reuses its name and may
				// point at an existing file.
				while ( initialsavefile.exists() )
				{
					index = index + 1;
					initialsavefile = new File(picturespath,"InertiaSketch"+index+"."+extension);
				}
			}
			else
			{
				initialsavefile = new File(picturespath,mSketchName+"."+extension);				
			}
		}
		return initialsavefile;
    }
    	    
}
