/*
 * Declares one abstract mapping from a long value to an int index.
 */
package com.rendavan.dungeons;

abstract class Indexer {
	abstract int indexOf(long val);
}
