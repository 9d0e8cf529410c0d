/*
 * Holds a packed int and five other ints; the getters keep the top 8 bits or the low 24 bits of
 * packed, without shifting.
 */
package com.rendavan.dungeons;

class ColorValue {
    int packed;
    int channelB;
    int channelC;
    int channelD;
    int id;
    int index;

    int getAlphaBits() {
        return packed & -0x1000000;
    }

    int getRgbBits() {
        return packed & 0xFFFFFF;
    }
}
