/*
 * Holds one mutable integer that starts at 0.
 */
package com.rendavan.dungeons;

class Tally {
    int value = 0;
}
