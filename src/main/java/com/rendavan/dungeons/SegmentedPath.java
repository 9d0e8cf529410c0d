package com.rendavan.dungeons;

import java.io.DataInputStream;
import java.io.IOException;

class SegmentedPath extends CombatEntity {

    //--------------------------------------------------------------------------
    // Factory from a DataReader: reads the count and flags, then the fields.
    //--------------------------------------------------------------------------
    static SegmentedPath fromBuffer(DataReader reader) throws IOException {
        // Both factories read the count before the flags. The stream form reads a 4-byte int, then
        // flags as unsigned 16 bits in the range 0 to 65535.
        int count = reader.readInt();
        int flags = reader.readUnsignedShort();
        SegmentedPath p = new SegmentedPath();
        p.loadFields(reader, count, flags);
        return p;
    }

    //--------------------------------------------------------------------------
    // Factory from a DataInputStream: reads the count and flags, then the fields.
    //--------------------------------------------------------------------------
    static SegmentedPath fromStream(DataInputStream in) throws IOException {
        int count    = in.readInt();
        int flags        = in.readUnsignedShort();
        SegmentedPath p = new SegmentedPath();
        p.readFields(in, count, flags);
        return p;
    }

    //--------------------------------------------------------------------------
    // Copy the override's stats onto this entity. When the override has a
    // second spawn parameter (mp2 >= 0), a single entry is split into two
    // consecutive ones with mp2 on the second; with two entries, the second
    // one just takes mp2.
    //--------------------------------------------------------------------------
    void applyState(CharacterStats override) {
        // hp is taken from hp2.
        hp        = override.hp2;
        gravity       = override.minX;
        friction      = override.minY;
        jumpPower     = override.minZ;
        moveSpeed     = override.maxX;
        maxSpeed      = override.maxY;
        turnRate      = override.maxZ;
        dashSpeed     = override.radius;
        levelId   = override.id;
        flags          = override.kind;
        // entries must hold at least one element.
        entries[0].spawnParam = override.count;
        // A negative mp2 means there is no second parameter. More than two entries are left as
        // they are.
        if (override.mp2 >= 0) {
            if (entryCount == 1) {
                SpawnEntry first = entries[0];
                // The new two-slot array keeps the same first entry object.
                entries     = new SpawnEntry[2];
                entries[0] = first;
                entries[1] = new SpawnEntry();
                // The second entry sits one row further on, so startY 5 gives 6.
                entries[1].startY = entries[0].startY + 1;
                entries[1].spawnParam   = override.mp2;
                entries[1].startX   = 2;
                entries[1].spawnType   = 0;
                entryCount = 2;
            } else if (entryCount == 2) {
                entries[1].spawnParam = override.mp2;
            }
        }
    }
}
