package com.rendavan.dungeons;

class PackedTile
{
    int id;
    int type;
    int variant;
    int category;
    String label;
    int column;
    int row;
    int width;
    int height;
    int layer;
    int frame;
    ResourceHolder owner;
    int priority;
    int flags;
    int state;
    int entryCount;
    int packedData[];
    String description;
    // Weight in thousandths, the base of DungeonCard.getValue.
    int baseValue;
    // Shown as a "count - limit" range; the body card adds them to the defence or attack range.
    int count;
    int limit;
    // The item header's argument, read for every record type.
    int unusedG;
    // The first and second int after the item header (types 9, 11, 13, 14; type 21 has only the
    // first).
    int unusedH;
    int unusedI;
    // Speed percent of the body record (type 1), read after count and limit.
    int unusedM;
    // The card's hit shape on the floor: 0 none (it can't be taken or placed), 1 a sphere, 2 its
    // box; the item header's last int.
    int unusedC;

    PackedTile()
    {
        flags = 0;
        state = 0;
        entryCount = 0;
        packedData = null;
        description = null;
    }

    // The top byte holds the entry type.
    int getType(int i)
    {
        // The shift is arithmetic, so a type byte with its top bit set comes out negative;
        // 0x80000000 gives -128.
        return packedData[i] >> 24;
    }

    // The low 23 bits hold the magnitude, bit 23 the sign.
    int getValue(int i)
    {
        // Example: 0x800005 reads as -5 and 0x000005 as 5. packedData starts null, so both getters
        // throw until it is set.
        int j = packedData[i];
        if((0x800000 & j) != 0)
            return -(j & 0x7fffff);
        else
            return j & 0x7fffff;
    }
}
