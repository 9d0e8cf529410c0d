/*
 * A Piece subtype that carries two integer fields and has no behavior.
 */
package com.rendavan.dungeons;

class IndexRange extends Piece {
  int first;
  int second;
}
