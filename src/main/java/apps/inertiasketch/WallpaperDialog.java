/*
 * Shows a bitmap in a dialog, lets the user rotate it in 90-degree steps, and on OK sets the
 * rotated copy as the device wallpaper. setSnapshot must be called before the rotate button is
 * used, because each rotation rebuilds the copy from the stored original. The angle and the
 * rotated bitmap are shared state between the click handlers and the rebuild step.
 */
package apps.inertiasketch;

import android.app.Activity;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import apps.utilities.MessageBox;

// Dialog for previewing, rotating and setting a snapshot as wallpaper
public class WallpaperDialog extends Dialog 
{    
	private Activity mActivity = null;
	private int mOrientation = 0;
	private Bitmap mOrigSnapshot = null;
	private Bitmap mRotSnapshot = null;

	// ********************************************************************
	// Constructor
	// ********************************************************************
	public WallpaperDialog(Activity activity) 
	{
	    super(activity);
	    mActivity = activity;
	    setContentView(R.layout.wallpaper_dialog);		
		setTitle(mActivity.getString(R.string.wallpaper_dialog_title));
			
		// Register click listener
		final ImageButton rotate = findViewById(R.id.wallpaper_rotate);
		rotate.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View view) 
			{
				// Each press subtracts 90 degrees, and -90 wraps to 270, so the angle cycles 0,
				// 270, 180, 90, 0.
				mOrientation -= 90;
				if(mOrientation == -90)
					mOrientation = 270;
				updateRotatedSnapshot();				
			}
		});			
		
		final Button ok_button = findViewById(R.id.wallpaper_ok);
		ok_button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view) 
			{
				// success stays false if no manager is returned or if setBitmap throws; when it
				// throws, the exception message is shown and then the generic error as well.
				boolean success = false;
				
				WallpaperManager wallpaperManager = WallpaperManager.getInstance(getContext());
				if(wallpaperManager != null)
				{
					try
					{
						wallpaperManager.setBitmap(mRotSnapshot);
						success = true;
					}
					catch(Throwable ex)
					{
						MessageBox.show(mActivity, ex.getMessage(), MessageBox.BUTTON_OK);
					}
				}
				
				if(!success)
					MessageBox.show(mActivity, "Error setting wallpaper", MessageBox.BUTTON_OK);
					
				// The dialog closes whether or not the wallpaper was set.
				dismiss();
			}
		});
		
		final Button cancel_button = findViewById(R.id.wallpaper_cancel);
		cancel_button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view) 
			{
				dismiss();
			}
		});
	}

	public void setSnapshot(Bitmap snapshot)
	{
		// Resets the rotation so each new snapshot starts unrotated.
		mOrientation = 0;
		mOrigSnapshot = snapshot;
		updateRotatedSnapshot();
	}

	private void updateRotatedSnapshot()
	{
		Matrix matrix = new Matrix();
		matrix.setRotate(mOrientation);
		
		 int width = mOrigSnapshot.getWidth();
		 int height = mOrigSnapshot.getHeight();
		
		 // Each rebuild starts from the original, so the angle is absolute rather than added to
		 // the previous result; createBitmap fits the rotated bounds, so a 90 or 270 turn yields a
		 // height-by-width bitmap.
		 mRotSnapshot = Bitmap.createBitmap(mOrigSnapshot, 0, 0, width, height, matrix, false);
		
		 ImageView image = findViewById(R.id.wallpaper_image);
		 image.setImageBitmap(mRotSnapshot);
	}

}
