// Stand-in for the ad service's banner size (the ad service is not rebuilt here).
package com.google.ads;

public class AdSize
{
	public static final AdSize BANNER = new AdSize(320, 50);

	private final int mWidth;
	private final int mHeight;

	public AdSize(int width, int height)
	{
		mWidth = width;
		mHeight = height;
	}

	// size in density independent pixels
	public int getWidth() { return mWidth; }
	public int getHeight() { return mHeight; }
}
