package apps.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

// Class for displaying message box dialogs with OK, Exit and Cancel buttons.
//
public class MessageBox implements Runnable, DialogInterface.OnClickListener 
{
	/**
	 * Bit flags; combine with | to show several buttons.
	 */
	public static final int BUTTON_OK		= 0x0001;
	public static final int BUTTON_CANCEL	= 0x0002;
	public static final int BUTTON_EXIT		= 0x0004;

	private Activity mActivity;
	private String mMessage;
	private int mButtonFlags;
	private MessageBoxListener mListener;
	private int mRequestCode;
	
	// Static method displays message box dialog with message and buttons defined by
	// input flags (BUTTON_OK | BUTTON_CANCEL)
	public static void show(Activity activity, String message, int buttonFlags)
	{
		// Posted to the UI thread, so it can be called from any thread; returns before the dialog
		// appears.
		activity.runOnUiThread(new MessageBox(activity, message, buttonFlags, null, 0));
	}
	
	// Static method displays message box dialog with message and buttons defined by
	// input flags (BUTTON_OK | BUTTON_CANCEL) and notifies listener with user input
	public static void show(
			Activity activity, 
			String message, 
			int buttonFlags, 
			MessageBoxListener listener, 
			int requestCode)
	{
		activity.runOnUiThread(new MessageBox(activity, message, buttonFlags, listener, requestCode));
	}
	
	private MessageBox(
			Activity activity, 
			String message, 
			int buttonFlags, 
			MessageBoxListener listener, 
			int requestCode)
	{
		mActivity = activity;
		mMessage = message;
		mButtonFlags = buttonFlags;
		mListener = listener;
		mRequestCode = requestCode;
	}
	
	public void run()
	{
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mActivity).setMessage(mMessage);
		
		// OK, Exit and Cancel map to the positive, negative and neutral dialog buttons, which
		// onClick maps back.
		if((mButtonFlags & BUTTON_OK) != 0)
			dialogBuilder.setPositiveButton("OK", this);
		
		if((mButtonFlags & BUTTON_EXIT) != 0)
			dialogBuilder.setNegativeButton("Exit", this);
		
		if((mButtonFlags & BUTTON_CANCEL) != 0)
			dialogBuilder.setNeutralButton("Cancel", this);
		
		dialogBuilder.show();
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) 
	{		
		// With no listener, clicks only close the dialog.
		if(mListener != null)
		{		
			if(which == AlertDialog.BUTTON_POSITIVE)
				mListener.onMessageBoxOkPressed(mRequestCode);	
			
			if(which == AlertDialog.BUTTON_NEGATIVE)
				mListener.onMessageBoxExitPressed(mRequestCode);
			
			if(which == AlertDialog.BUTTON_NEUTRAL)
				mListener.onMessageBoxCancelPressed(mRequestCode);						
		}
	}
}
