/*
 * Node carrying an int index and a raw byte payload. It is built from a PayloadRecord, a map
 * stream or a save reader, and written back under header tag 4.
 */
package com.rendavan.dungeons;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class ByteDataNode extends BehaviorFactory {

    int index;
    byte[] payload;
    int flags = 0;

    ByteDataNode() {
    }

    @Override
    void applyPatch(TilePatch slot) {
        super.applyPatch(slot);
        // Bit 0x8 of the patch mask overrides index, but only when the patch is an ExtendedSlot.
        if ((slot.mask.byteValue() & 0x8) != 0 &&
                (slot instanceof ExtendedSlot)) {
            index = ((ExtendedSlot) slot).value;
        }
    }

    @Override
    void read(DataInputStream s, int mapVersion) throws IOException {
        readBase(s);
        index = s.readInt();
        // The length is a signed short, so a written length above 32767 reads back negative and
        // new byte[] throws NegativeArraySizeException.
        payload = new byte[s.readShort()];
        s.readFully(payload);
        flags = s.readShort();
        extraInt = s.readInt();
    }

    /**
     * Save format: flags are zeroed and extraInt copies index, matching the PayloadRecord
     * constructor.
     */
    @Override
    void read(DataReader r, int saveVersion) throws IOException {
        readBase(r);
        index = r.readInt();
        int len = r.readShort();
        payload = new byte[len];
        for (int n = 0; n < len; n++) {
            payload[n] = r.readByte();
        }
        flags = 0;
        extraInt = index;
    }

    @Override
    void write(DataOutputStream b) throws IOException {
        // Writes the map-format layout that read(DataInputStream) expects, not the save layout.
        writeHeader(b, 4);
        b.writeInt(index);
        b.writeShort(payload.length);
        b.write(payload);
        b.writeShort(flags);
        b.writeInt(extraInt);
    }

    ByteDataNode(PayloadRecord raw) {
        super(raw);
        index = raw.id;
        // Copied element by element, so later changes to raw.payload do not reach this node.
        payload = new byte[raw.payload.length];
        for (int x = 0; x < raw.payload.length; x++) {
            payload[x] = raw.payload[x];
        }
        flags = 0;
        extraInt = index;
    }

}
