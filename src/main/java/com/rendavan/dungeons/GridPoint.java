/*
 * Record holding a grid position as a column and a row.
 */
package com.rendavan.dungeons;

class GridPoint extends Record {
    int column;
    int row;
}
