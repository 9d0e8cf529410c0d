package com.rendavan.dungeons;

import java.io.IOException;

// Reads two extra ints after the base record when flag bit 0x08 is set.
class ExtendedItem extends TilePatch {
    int firstValue, secondValue;

    @Override
    void read(DataReader in) throws IOException {
        // The base record must be read first, because mask is only known after it.
        super.read(in);
        if ((mask & 0x08) != 0) {
            firstValue = in.readInt();
            secondValue = in.readInt();
        }
    }
}
