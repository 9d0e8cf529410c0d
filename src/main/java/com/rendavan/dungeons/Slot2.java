/*
 * Abstract base holding only an int index, with no methods declared.
 */
package com.rendavan.dungeons;

abstract class Slot2 {
    int index;
}
