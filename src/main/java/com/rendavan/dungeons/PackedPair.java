/*
 * Column and row indices with a packed int read as two bytes.
 */
package com.rendavan.dungeons;

class PackedPair {
    int columnIndex;
    int rowIndex;
    int packedValue;

    int highByte() {
        // The result is not shifted down, so 0x1234 gives 0x1200 rather than 0x12.
        return (packedValue & 0xFF00);
    }

    int lowByte() {
        return (packedValue & 0xFF);
    }
}
