/*
 * Holds a left and a right bonus. The try methods return a bonus only when it is positive and its
 * threshold and window fit the current screen width; otherwise they return 0.
 */
package com.rendavan.dungeons;

final class TimedBonus
{
    int leftValue;
    int leftThreshold;
    int leftWindow;

    int rightValue;
    int rightThreshold;
    int rightWindow;

    TimedBonus()
    {
    }

    int tryLeftBonus()
    {
        if(leftValue > 0)
        {
            int i = GlRenderer.scaleToInt(64);
            int width = GlRenderer.screenWidth;
            // Example: width 800 with a scaled 64 of 64 needs leftThreshold below 800 and
            // leftWindow above 736.
            if(width > leftThreshold && width - i < leftWindow)
            {
                return leftValue;
            }
        }
        return 0;
    }

    int getLeftBonus()
    {
        return leftValue;
    }

    int tryRightBonus()
    {
        if(rightValue > 0)
        {
            int i = GlRenderer.scaleToInt(64);
            int width = GlRenderer.screenWidth;
            // The right test uses half the screen width minus the scaled 64.
            int edge = width / 2 - i;
            if(width > rightThreshold && edge < rightWindow)
            {
                return rightValue;
            }
        }
        return 0;
    }

    int tryLeftWindowBonus()
    {
        if(leftValue > 0)
        {
            int i = GlRenderer.scaleToInt(64);
            if(GlRenderer.screenWidth / 2 + i > leftThreshold && leftWindow > 0)
            {
                return leftValue;
            }
        }
        return 0;
    }

    int getRightBonus()
    {
        return rightValue;
    }

    int tryRightWindowBonus()
    {
        // This check compares the scaled 64 itself, not the screen width, with rightThreshold.
        if(rightValue > 0 && GlRenderer.scaleToInt(64) > rightThreshold && rightWindow > 0)
        {
            return rightValue;
        }
        return 0;
    }

}
