package com.rendavan.dungeons;

/** level range entry with min/max levels and min/max values */
class RangeSlot extends PackedPair {
    /**
     * Nothing here keeps min at or below max.
     */
    int minLevel;
    int maxLevel;
    int minValue;
    int maxValue;
}
