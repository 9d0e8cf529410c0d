/*
 * Empty abstract base type; SlotData holds arrays of it.
 */
package com.rendavan.dungeons;

abstract class Piece {
}
