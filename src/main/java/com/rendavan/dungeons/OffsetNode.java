package com.rendavan.dungeons;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class OffsetNode extends BehaviorFactory {

    int startIndex;
    int endIndex;

    OffsetNode() {
    }

    /**
     * When patch flag 0x8 is set on an ExtendedItem, both indices take firstValue.
     */
    @Override
    void applyPatch(TilePatch slot) {
        super.applyPatch(slot);
        if ((slot.mask.byteValue() & 0x8) != 0 &&
                (slot instanceof ExtendedItem)) {
            startIndex = (endIndex = ((ExtendedItem) slot).firstValue);
        }
    }

    @Override
    void read(DataInputStream s, int mapVersion) throws IOException {
        readBase(s);
        startIndex = s.readInt();
        endIndex = s.readInt();
        extraByte = s.readByte();
        extraInt = s.readInt();
    }

    /**
     * Save format: bit 0x8000 of x is a marker. It is stripped, extraByte gains 0x10 and extraInt
     * becomes -1; otherwise extraInt copies startIndex. The ExtendedHeader constructor applies the
     * same rule.
     */
    @Override
    void read(DataReader r, int saveVersion) throws IOException {
        readBase(r);
        startIndex = r.readInt();
        endIndex = r.readInt();
        if ((0x8000 & x) != 0) {
            x = ((short) (x & 0x7FFF));
            extraByte |= 0x10;
            extraInt = (-1);
        } else {
            extraInt = startIndex;
        }
    }

    /**
     * Tag 5; field order must match read(DataInputStream).
     */
    @Override
    void write(DataOutputStream b) throws IOException {
        writeHeader(b, 5);
        b.writeInt(startIndex);
        b.writeInt(endIndex);
        b.writeByte(extraByte);
        b.writeInt(extraInt);
    }

    OffsetNode(ExtendedHeader raw) {
        super(raw);
        startIndex = raw.primary;
        endIndex = raw.secondary;
        if ((0x8000 & x) != 0) {
            x = ((short) (x & 0x7FFF));
            extraByte |= 0x10;
            extraInt = (-1);
        } else {
            extraInt = startIndex;
        }
    }

}
