/*
 * A `Piece` carrying one score value.
 */
package com.rendavan.dungeons;

class ScoreBadge extends Piece {
  int score;
}
