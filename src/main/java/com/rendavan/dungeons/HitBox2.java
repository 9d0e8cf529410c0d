/*
 * Rectangle test like ClickArea's, using left2 and top2 as the corner; points on the edges count
 * as inside.
 */
package com.rendavan.dungeons;

class HitBox2 extends RectBounds2 {
    int left2;
    int top2;
    int width;
    int height;
    
    boolean contains(float x, float y) {
    	if (x >= (float)left2 && x <= (float)(left2 + width)) {
    		if (y >= (float)top2 && y <= (float)(top2 + height)) {
    			return true;
    		}
    	}
        return false;
    }
    
}
