/*
 * Holds one int index and defines no behavior.
 */
package com.rendavan.dungeons;

class Marker {
    int index;
}
