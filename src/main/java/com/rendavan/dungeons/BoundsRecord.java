/*
 * Holds a row range and a column range as four integer bounds.
 */
package com.rendavan.dungeons;

class BoundsRecord extends BaseHudElement {
    int rowStart;
    int rowEnd;
    int colStart;
    int colEnd;
}
