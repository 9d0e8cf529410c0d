package com.rendavan.dungeons;

import java.nio.ByteBuffer;

class BeamPool extends BasePool {
  protected SpriteAnimation2[] nodes;

  /**
   * size must be at least 1. Nodes start chained 0, 1, ... size-1, and -1 ends the list.
   */
  BeamPool(Byte tag, int size, NativeFloatArray vertices, ByteBuffer scratch) {
    this.stride = tag.byteValue() << 24;
    this.nodes = new SpriteAnimation2[size];
    this.capacity = size;

    // mark every node as pooled and chain it to the next free one
    int i;
    for(i = 0; i < size - 1; ++i) {
      this.nodes[i] = new SpriteAnimation2();
      SpriteAnimation2 node = this.nodes[i];
      node.tileX |= -2147483648;
      node.flags = i + 1;
      node.vertexBuffer = vertices;
      node.scratchBuffer = scratch;
    }

    this.nodes[i] = new SpriteAnimation2();
    SpriteAnimation2 last = this.nodes[i];
    last.tileX |= -2147483648;
    last.flags = -1;
    last.vertexBuffer = vertices;
    last.scratchBuffer = scratch;
    this.freeCount = size;
    this.freeHead = 0;
  }

  SpriteAnimation2 acquire() {
    if (this.freeCount == 0) {
      return null;
    } else {
      int head = this.freeHead;
      SpriteAnimation2 node = this.nodes[head];
      this.freeHead = node.flags;
      // While a node is in use, flags holds its pool index with the tag in the top byte instead of
      // a free link.
      node.flags = head | this.stride;
      --this.freeCount;
      return node;
    }
  }

  /**
   * Returns false and leaves the free list unchanged when the index is outside 0 to capacity-1.
   */
  boolean release(SpriteAnimation2 node) {
    int index = node.getValue();
    if (index >= 0 && index < this.capacity) {
      node.flags = this.freeHead;
      this.freeHead = index;
      ++this.freeCount;
      return true;
    } else {
      return false;
    }
  }
}
