/*
 * Holds an Animation array alongside an integer count, with no behavior.
 */
package com.rendavan.dungeons;

class Group {
    int count;
    Animation[] items;
}
