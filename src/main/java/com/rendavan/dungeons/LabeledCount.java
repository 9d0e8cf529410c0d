/*
 * Record pairing an integer count with a text label.
 */
package com.rendavan.dungeons;

class LabeledCount extends Record {
    int    count;
    String label;
}
