package apps.inertiasketch;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.util.Arrays;

public class ColourButton extends ImageButton
{
	private static final int SWATCH_WIDTH_MDPI = 32;
	private static final int SWATCH_HEIGHT_MDPI = 32;

	private int SWATCH_WIDTH;
	private int SWATCH_HEIGHT;

	public ColourButton(Context context, int paletteindex, int colourindex, float R, float G, float B, View.OnClickListener onclicklistener)
	{
		super(context);
		mColourIndex = colourindex;
		mPaletteIndex = paletteindex;
		
		setOnClickListener(onclicklistener);
		
		// Compute scaling for swatch size (based on display density) -----------------------------
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        // DisplayMetrics.density : The logical density of the display. This is a scaling factor 
        // for the Density Independent Pixel unit, where one DIP is one pixel on an approximately 
        // 160 dpi screen (for example a 240x320, 1.5" diagonal screen). It is used to compute the
        // scale parameter.
		
		// The density will be 1 on a medium density screen (~160dpi).
		// relative to mdpi => hdpi=1.5, xhdpi=2.0

        float density = metrics.density; // Calculate a scaling factor
		
		// Rounds to the nearest pixel: at hdpi (density 1.5) 32*1.5+0.5 = 48.5, giving a 48x48
		// swatch.
		SWATCH_WIDTH = (int)(SWATCH_WIDTH_MDPI*density+0.5f);
		SWATCH_HEIGHT = (int)(SWATCH_HEIGHT_MDPI*density+0.5f);

		// Set the swatch colour ------------------------------------------------------------------
		setSwatch(R,G,B);
		
		setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0));
		setAdjustViewBounds(true);
		// Sets the initial background; this runs before the button has a parent.
		setSelected(false);
	}

	// Change the contents of the button to the specified colour
	public void setSwatch(float R, float G, float B)
	{
		// Every call builds a new bitmap of SWATCH_WIDTH*SWATCH_HEIGHT pixels, so the sizes must
		// be set before the first call.
		int[] colours = new int[SWATCH_WIDTH*SWATCH_HEIGHT];
		// Packs opaque ARGB from components expected in 0..1; values outside that range shift into
		// neighbouring channels, and the cast truncates, so 0.5 gives 127.
		int colour =
			(0xff<<24)|
			(((int)(R*255f))<<16)|
			(((int)(G*255f))<<8)|
			(((int)(B*255f)));
		Arrays.fill(colours, colour);
		setImageBitmap(Bitmap.createBitmap(colours,SWATCH_WIDTH,SWATCH_HEIGHT,Bitmap.Config.ARGB_8888));
		invalidate();
	}

	public final int getColourIndex() { return mColourIndex; }
	public final int getPaletteIndex() { return mPaletteIndex; }

	// Set the button state to be unselected (normal drawable); if param = true then unselect all the other buttons
	@Override
	public void setSelected(boolean state)
	{
		// The parent must be a LinearLayout whose children are all ColourButtons; the cast in the
		// loop fails otherwise.
		LinearLayout vlayout = (LinearLayout)getParent();

		// Selecting first unselects every sibling, this button included, then sets its own
		// highlighted background, so only one button per palette shows as selected.
		if (state==true)
		{
			// If one of the buttons in the palette is selected (highlighted) then all the others are not (grey)
			for (int i=0;i<vlayout.getChildCount();i++)
			{
				((ColourButton)vlayout.getChildAt(i)).setSelected(false);
			}			

			// The image is drawn from the drawable colorbutton selector unless the button is selected
			// (in which case the background is drawn from colorbutton_selected (not selector)
			setBackgroundResource(R.drawable.colorbutton_selected);
			invalidate();
		}
		else
		{
			setBackgroundResource(R.drawable.colorbutton);
			invalidate();
		}
	}

	private int mColourIndex = -1;
	private int mPaletteIndex = -1;
}
