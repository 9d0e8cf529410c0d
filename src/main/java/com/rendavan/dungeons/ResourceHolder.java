/*
 * Owns one texture, which release passes to GlRenderer to free.
 */
package com.rendavan.dungeons;

class ResourceHolder {

	Texture target;
	
	void release() {
		GlRenderer.releaseTexture(this.target);
	}
}
