/*
 * TexRegion subtype that adds no state or behavior of its own.
 */
package com.rendavan.dungeons;

class PlaceholderEntity extends TexRegion {

	PlaceholderEntity() {
	}
}
