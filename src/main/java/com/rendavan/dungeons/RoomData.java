/*
 * Holds a count alongside arrays of TypeInfo and Group entries.
 */
package com.rendavan.dungeons;

class RoomData {
    int count;
    TypeInfo[] types;
    Group[] groups;
}
