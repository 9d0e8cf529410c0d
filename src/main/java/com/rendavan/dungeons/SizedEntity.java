package com.rendavan.dungeons;

/**
 * A Record carrying a single int size.
 */
class SizedEntity extends Record {
	int size;
}
