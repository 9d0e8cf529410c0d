/*
 * Pairs a name with an int count; name stays null until it is set.
 */
package com.rendavan.dungeons;

class Tag {
    String name;
    int count;
}
