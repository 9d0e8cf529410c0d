/*
 * Record subclass that adds a single integer slot field.
 */
package com.rendavan.dungeons;

class IndexedSlot2 extends Record {
	int slot;
}
