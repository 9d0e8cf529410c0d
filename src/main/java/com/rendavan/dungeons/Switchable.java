/*
 * Piece with an enabled flag that starts true.
 */
package com.rendavan.dungeons;

class Switchable extends Piece {
    boolean enabled = true;
}
