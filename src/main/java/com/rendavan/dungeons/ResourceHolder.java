package com.rendavan.dungeons;

class ResourceHolder {

	SpriteSheet target;
	
	/**
	 * Releases only the single target texture.
	 */
	void release() {
		Gfx.releaseTexture(this.target);
	}
}
