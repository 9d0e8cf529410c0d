/*
 * Serializes one record: the object id, then type and flags as unsigned 16-bit values, then two
 * optional blocks. Flags in the 0xf00 range add an int and two floats, and a low byte other than 0
 * or 2 adds an int and a float. read and write test the same bits in the same order, so a record
 * reads back with the flags it was written with.
 */
package com.rendavan.dungeons;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class PacketData {
    int objectId;
    int typeIndex;
    int flags;
    int auxInt;
    float auxX;
    float auxY;
    int bonusInt;
    float bonusFloat;
    
    PacketData() {
    }
    
    // Optional fields follow depending on the flag bits.
    void read(DataInputStream in) throws IOException {
        this.objectId = in.readInt();
        // Only values 0 to 65535 round-trip, because write keeps the low 16 bits.
        this.typeIndex = in.readUnsignedShort();
        this.flags = in.readUnsignedShort();
        // The 0xf00 here is decimal 3840 is binary 111100000000.
        if ((int)(this.flags & 0xf00) != 0) {
            this.auxInt = in.readInt();
            this.auxX = in.readFloat();
            this.auxY = in.readFloat();
        }
        // Example: flags 0x0105 carry both blocks, 28 bytes in all; flags 0x8000 carry neither, 8
        // bytes.
        int bp = this.flags & 0xff;
        if (bp != 2 && bp != 0) {
            this.bonusInt = in.readInt();
            this.bonusFloat = in.readFloat();
        }
    }
    
    void write(DataOutputStream out) throws IOException {
        out.writeInt(this.objectId);
        out.writeShort(this.typeIndex);
        out.writeShort(this.flags);
        if ((int)(this.flags & 0xf00) != 0) {
            out.writeInt(this.auxInt);
            out.writeFloat(this.auxX);
            out.writeFloat(this.auxY);
        }
        int bp = this.flags & 0xff;
        if (bp != 2 && bp != 0) {
            out.writeInt(this.bonusInt);
            out.writeFloat(this.bonusFloat);
        }
    }
    
    PacketData(int objectId, int typeIndex, int flags) {
        this.objectId = objectId;
        this.typeIndex = typeIndex;
        this.flags = flags;
        this.auxInt = 0;
        this.auxX = 0.0f;
        this.auxY = 0.0f;
        this.bonusInt = 0;
        this.bonusFloat = 0.0f;
        // A zero flags value becomes 0x8000, which selects neither optional block, so the record
        // writes only its 8-byte header.
        if (this.flags == 0) {
            this.flags |= 0x8000;
        }
    }
    
    PacketData(RawRecord r) {
        this.objectId = r.kind;
        // Example: index 0x0305 gives type 3 and flags 5.
        this.typeIndex = (int)(r.index & 0xff00) >> 8;
        this.flags = r.index & 0xff;
        this.auxInt = 0;
        this.auxX = 0.0f;
        this.auxY = 0.0f;
        this.bonusInt = 0;
        this.bonusFloat = 0.0f;
        if (this.flags == 0) {
            this.flags |= 0x8000; // 1000000000000000 
        }
    }
}
