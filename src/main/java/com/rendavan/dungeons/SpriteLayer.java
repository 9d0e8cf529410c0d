/*
 * Plain pairing of a Node2 with a Shader, with no behaviour.
 */
package com.rendavan.dungeons;

class SpriteLayer
{
	Node2 node;
	
	Shader shader;
}
