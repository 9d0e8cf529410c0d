/*
 * ColorInfo plus three float offsets along x, y and z.
 */
package com.rendavan.dungeons;

class Waypoint extends ColorInfo {
    float offsetX;
    float offsetY;
    float offsetZ;
}
