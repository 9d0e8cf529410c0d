package com.rendavan.dungeons;

/**
 * Same shape as ActiveEntry, but its view is a ShapeTest.
 */
class Slot {
    int pointerId = -1;
    long interval = -1;
    int action = 0;
    ShapeTest view = null;
    int flags = 0;
}
