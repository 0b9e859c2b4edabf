// Stand-in for the ad service's banner view (the ad service is not rebuilt here): it takes its
// banner's size on screen and loads nothing.
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View
{
	private final AdSize mAdSize;

	/**
	 * Ignores publisherId, which the real view needs.
	 */
	public AdView(Activity activity, AdSize adSize, String publisherId)
	{
		super(activity);
		mAdSize = adSize;
	}

	public void loadAd(AdRequest request)
	{
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension((int)(mAdSize.getWidth() * density + 0.5f), (int)(mAdSize.getHeight() * density + 0.5f));
	}
}
