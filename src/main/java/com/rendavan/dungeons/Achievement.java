/*
 * Entry type that adds an unlocked flag, which starts false.
 */
package com.rendavan.dungeons;

class Achievement extends SizedEntry {
    boolean unlocked = false;
}
