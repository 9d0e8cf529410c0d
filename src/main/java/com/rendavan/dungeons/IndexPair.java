/*
 * Pairs a current index with a last index that starts at -1.
 */
package com.rendavan.dungeons;

class IndexPair {
    int index;
    int lastIndex = -1;
}
