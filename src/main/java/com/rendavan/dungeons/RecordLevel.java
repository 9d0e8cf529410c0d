/*
 * Record subclass that only adds an integer level.
 */
package com.rendavan.dungeons;

class RecordLevel extends Record {
	int level;
}
