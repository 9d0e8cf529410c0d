package com.rendavan.dungeons;

/**
 * Unpacked by PacketData's constructor. kind becomes objectId there.
 */
class RawRecord {
    int kind;
    // High byte is the type index, low byte the flags.
    int index;
    int level;
}
