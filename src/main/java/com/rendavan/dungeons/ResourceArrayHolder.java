/*
 * Resource holder that also owns an array of textures; release frees the single target first, then
 * every array entry.
 */
package com.rendavan.dungeons;

class ResourceArrayHolder extends ResourceHolder {

	Texture[] targets;
	
	ResourceArrayHolder(int count) {
		this.targets = new Texture[count];
	}
	
	@Override
	void release() {
		super.release();
		int count = this.targets.length;
		for (int i = 0; i < count; i++) {
			GlRenderer.releaseTexture(this.targets[i]);
		}
	}
}
