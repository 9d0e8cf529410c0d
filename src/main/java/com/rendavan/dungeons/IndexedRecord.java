/*
 * A Record with a count and a last index that starts at -1.
 */
package com.rendavan.dungeons;

class IndexedRecord extends Record {
    int count;
    int lastIndex = -1;
}
