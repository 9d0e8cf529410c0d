/*
 * Mutable int box for passing a value by reference.
 */
package com.rendavan.dungeons;

class IntHolder {
    int value;

    IntHolder() {
    }
}
