/*
 * Bounds whose draw hands its four edges to its own renderer.
 */
package com.rendavan.dungeons;

class ForwardingHolder extends Bounds2 {

	SpriteRef renderer = new SpriteRef();
	
	ForwardingHolder() {
	}
	
	void draw() {
		this.renderer.draw(this.left, this.top, this.right, this.bottom);
	}
}
