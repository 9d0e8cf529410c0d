package com.rendavan.dungeons;

import java.io.IOException;

// Reads one extra int after the base record when flag bit 0x08 is set.
class ExtendedSlot extends TilePatch {
    int value;

    @Override
    void read(DataReader in) throws IOException {
        // mask is only known after the base record is read.
        super.read(in);
        if ((mask & 0x08) != 0) {
            value = in.readInt();
        }
    }
}
