/*
 * Piece subclass that adds no fields or methods of its own.
 */
package com.rendavan.dungeons;

class Blocker extends Piece {
}
