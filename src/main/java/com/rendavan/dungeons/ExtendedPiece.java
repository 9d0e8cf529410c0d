/*
 * Subclass of Piece that adds no members or behaviour of its own.
 */
package com.rendavan.dungeons;

class ExtendedPiece extends Piece
{
}
