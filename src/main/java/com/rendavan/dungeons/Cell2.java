/*
 * Plain data holder for a three-axis integer position plus a kind value that defaults to 0.
 */
package com.rendavan.dungeons;

class Cell2 {
	int posX;
    int posY;
    int posZ;
    int kind = 0;
}
