package com.rendavan.dungeons;

class ResourceHolder {

	SpriteSheet target;
	
	/**
	 * Releases only the single target texture.
	 */
	void release() {
		GlRenderer.releaseTexture(this.target);
	}
}
