/*
 * Labelled array of slots, each filled with a fresh Slot at construction.
 */
package com.rendavan.dungeons;

/** A named group of slots. */
class SlotGroup {
    Slot[] slots;
    String label;

    SlotGroup(String label, int count) {
        this.label = label;
        // A count of zero gives an empty group; a negative count throws
        // NegativeArraySizeException.
        this.slots = new Slot[count];
        for (int i = 0; i < count; i++) slots[i] = new Slot();
    }
}
