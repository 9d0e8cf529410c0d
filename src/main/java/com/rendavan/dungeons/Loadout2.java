/*
 * Piece that carries an array of Tag entries, null until assigned.
 */
package com.rendavan.dungeons;

class Loadout2 extends Piece {
    Tag[] entries;
}
