/*
 * A Piece subtype that carries two integer fields and has no behavior.
 */
package com.rendavan.dungeons;

class PairRecord extends Piece {
  int first;
  int second;
}
