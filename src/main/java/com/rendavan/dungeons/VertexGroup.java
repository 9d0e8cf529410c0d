package com.rendavan.dungeons;

class VertexGroup {
	Quad[] vertices;
	int count;
}
