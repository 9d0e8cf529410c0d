/*
 * Piece holding two int indices and a step value, with no behavior.
 */
package com.rendavan.dungeons;

class ProgressState extends Piece {
    int fromIndex;
    int toIndex;
    int step;
}
