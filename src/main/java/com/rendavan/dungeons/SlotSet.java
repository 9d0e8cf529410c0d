/*
 * Labelled array of entries, each filled with a fresh ActiveEntry at construction.
 */
package com.rendavan.dungeons;

/** A named set of entries. */
class SlotSet {
    ActiveEntry[] entries;
    String label;

    SlotSet(String label, int count) {
        this.label = label;
        // A count of zero gives an empty set; a negative count throws NegativeArraySizeException.
        this.entries = new ActiveEntry[count];
        for (int i = 0; i < count; i++) entries[i] = new ActiveEntry();
    }
}
