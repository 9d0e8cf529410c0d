/*
 * Static fields hold the window size and the display density, plus the physical width, height,
 * diagonal and aspect derived from them. initDisplay and refreshDisplay both refill these from
 * AppHelper metrics. The instance fields describe the computed viewport, and updateBonus keeps the
 * latest TimedBonus and reports whether it changed.
 */
package com.rendavan.dungeons;

import android.app.Activity;

final class GameSettings
{
	static float displayXdpi;
	static float displayYdpi;
	static float widthInches;
	static float heightInches;
	static float diagonalInches;
	static float aspectRatio;
	static int windowWidth;
	static int windowHeight;
	static boolean displayReady;
	
	/**
	 * Of the two refresh methods, only this one sets displayReady.
	 */
	static void initDisplay(Activity activity)
	{
		AppHelper.DisplayInfo.ScreenMetrics metrics;
		
		metrics = AppHelper.DisplayInfo.readMetrics(activity);
		displayReady = true;
		windowWidth = metrics.windowWidth;
		windowHeight = metrics.windowHeight;
		displayXdpi = metrics.xdpi;
		displayYdpi = metrics.ydpi;
		// Pixels over dots per inch give inches: 1080 px at 420 dpi is about 2.57 in.
		widthInches = windowWidth/displayXdpi;
		heightInches = windowHeight/displayYdpi;
		diagonalInches = (float)Math.sqrt(widthInches*widthInches +
			heightInches*heightInches);
		// A ratio of physical sizes, so unequal x and y dpi do not skew it.
		aspectRatio = widthInches/heightInches;
	}
	
	/**
	 * Same computation as initDisplay, but it leaves displayReady as it is.
	 */
	static void refreshDisplay(Activity activity)
	{
		AppHelper.DisplayInfo.ScreenMetrics metrics;
		
		metrics = AppHelper.DisplayInfo.readMetrics(activity);
		windowWidth = metrics.windowWidth; 
		windowHeight = metrics.windowHeight;
		displayXdpi = metrics.xdpi;
		displayYdpi = metrics.ydpi;
		widthInches = windowWidth/displayXdpi;
		heightInches = windowHeight/displayYdpi;
		diagonalInches = (float)Math.sqrt(widthInches*widthInches +
			heightInches*heightInches);
		aspectRatio = widthInches/heightInches;
	}
	
	/**
	 * The viewport MainActivity.prepareViewport computes for a surface size.
	 */
	int screenWidth;
	int screenHeight;
	int displayWidth;
	int displayHeight;
	int scaleOption;
	int aspectOption;
	int surfaceWidth;
	int surfaceHeight;
	int contentWidth;
	int contentHeight;
	int offsetX;
	int offsetY;
	float refreshRate;
	float xdpi;
	float ydpi;
	float density;
	float surfaceScale;
	float scaledXdpi;
	float scaledYdpi;
	float scaledDensity;

	private TimedBonus bonus = null;
	
	/**
	 * Returns true when the stored bonus changed: null clears a stored one, and a new value
	 * replaces it if none is stored or any of the six compared fields differ. An equal value keeps
	 * the old reference and returns false.
	 */
	boolean updateBonus(TimedBonus value)
	{
		if (value == null)
		{
			if (bonus != null)
			{
				bonus = null;
				return true;
			}
			return false;
		}
		if ((bonus == null) ||
			(value.leftValue != bonus.leftValue) ||
			(value.rightValue != bonus.rightValue) ||
			(value.leftThreshold != bonus.leftThreshold) ||
			(value.leftWindow != bonus.leftWindow) ||
			(value.rightThreshold != bonus.rightThreshold) ||
			(value.rightWindow != bonus.rightWindow))
		{	// store changed value
			bonus = value;
			return true;
		}
		
		return false;
	}
}
