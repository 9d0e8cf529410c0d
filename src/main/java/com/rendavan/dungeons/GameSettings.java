package com.rendavan.dungeons;

import android.app.Activity;

/**
 * Display metrics are static and shared. The other fields belong to each instance.
 */
final class GameSettings
{
	static float xdpi;
	static float ydpi;
	static float widthInches;
	static float heightInches;
	static float diagonalInches;
	static float aspectRatio;
	static int windowWidth;
	static int windowHeight;
	static boolean displayReady;
	
	/**
	 * Only initDisplay sets displayReady. The physical size is pixels divided by dpi, so 1080 px
	 * at 400 dpi gives 2.7 inches.
	 */
	static void initDisplay(Activity activity)
	{
		Compat.DisplayInfo.ScreenMetrics metrics;
		
		metrics = Compat.DisplayInfo.readMetrics(activity);
		displayReady = true;
		windowWidth = metrics.windowWidth;
		windowHeight = metrics.windowHeight;
		xdpi = metrics.xdpi;
		ydpi = metrics.ydpi;
		widthInches = windowWidth/xdpi;
		heightInches = windowHeight/ydpi;
		diagonalInches = (float)Math.sqrt(widthInches*widthInches +
			heightInches*heightInches);
		// The ratio is taken in inches, not pixels, so unequal xdpi and ydpi change it.
		aspectRatio = widthInches/heightInches;
	}
	
	static void refreshDisplay(Activity activity)
	{
		Compat.DisplayInfo.ScreenMetrics metrics;
		
		metrics = Compat.DisplayInfo.readMetrics(activity);
		windowWidth = metrics.windowWidth; 
		windowHeight = metrics.windowHeight;
		xdpi = metrics.xdpi;
		ydpi = metrics.ydpi;
		widthInches = windowWidth/xdpi;
		heightInches = windowHeight/ydpi;
		diagonalInches = (float)Math.sqrt(widthInches*widthInches +
			heightInches*heightInches);
		aspectRatio = widthInches/heightInches;
	}
	
	int frameCount;
	int frameIndex;
	int state;
	int phase;
	int currentPhase;
	int pendingPhase;
	int insetLeft;
	int marginLeft;
	int marginTop;
	int marginRight;
	int mode;
	float touchOffsetX;
	float touchOffsetY;
	float touchScaleX;
	float touchScaleY;
	float density;
	float scale;
	float offsetScale;
	float ratio;
	
	int flags;

	private TimedBonus bonus = null;
	
	/**
	 * True while currentPhase lags pendingPhase.
	 */
	boolean isDirty()
	{
		return currentPhase != pendingPhase;
	}
	
	/**
	 * Returns true only when the stored bonus changes. null clears it. A new object with all six
	 * fields equal keeps the old reference and returns false.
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
