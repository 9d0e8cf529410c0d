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
     * When patch flag 0x8 is set on an ExtendedItem, both indices take extraA.
     */
    @Override
    void applyFrom(TilePatch slot) {
        super.applyFrom(slot);
        if ((slot.flags.byteValue() & 0x8) != 0 &&
                (slot instanceof ExtendedItem)) {
            startIndex = (endIndex = ((ExtendedItem) slot).extraA);
        }
    }

    @Override
    void read(DataInputStream s, int mapVersion) throws IOException {
        readHeader(s);
        startIndex = s.readInt();
        endIndex = s.readInt();
        mode = s.readByte();
        delay = s.readInt();
    }

    /**
     * Save format: bit 0x8000 of typeCode is a marker. It is stripped, mode gains 0x10 and delay
     * becomes -1; otherwise delay copies startIndex. The ChestRecord constructor applies the same
     * rule.
     */
    @Override
    void readFrom(DataReader r, int saveVersion) throws IOException {
        readHeader(r);
        startIndex = r.readInt();
        endIndex = r.readInt();
        if ((0x8000 & typeCode) != 0) {
            typeCode = ((short) (typeCode & 0x7FFF));
            mode |= 0x10;
            delay = (-1);
        } else {
            delay = startIndex;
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
        b.writeByte(mode);
        b.writeInt(delay);
    }

    OffsetNode(ChestRecord raw) {
        super(raw);
        startIndex = raw.primary;
        endIndex = raw.secondary;
        if ((0x8000 & typeCode) != 0) {
            typeCode = ((short) (typeCode & 0x7FFF));
            mode |= 0x10;
            delay = (-1);
        } else {
            delay = startIndex;
        }
    }

}
