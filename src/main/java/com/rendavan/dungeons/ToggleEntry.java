/*
 * HitRect that adds an enabled flag, false by default.
 */
package com.rendavan.dungeons;

class ToggleEntry extends HitRect {
    boolean enabled = false;
}
