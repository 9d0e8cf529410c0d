/*
 * Lays a pool's spare sprite cells out as a grid, giving each pooled batch a run of `rows` cells.
 * It then threads all batches into a free list through their `flags` fields, with -1 ending the
 * chain. The constructor sizes the cells for `capacity` times `rows`. `link` then resets
 * `capacity` to `count`, so `count` must not exceed the constructed capacity.
 */
package com.rendavan.dungeons;

import java.nio.ByteBuffer;

abstract class PoolGrid extends BasePool {
  int rows;
  SpriteInfo[] cells;
  PoolGrid(int capacity, int rows) {
    this.capacity = capacity;
    this.rows = rows;
    this.cells = new SpriteInfo[capacity * rows];

    for(int i = 0; i < this.capacity * rows; ++i) {
      this.cells[i] = new SpriteInfo();
    }

  }

  void link(Byte tag, QuadBatch[] batches, int count, NativeFloatArray vertices, ByteBuffer scratch) {
    this.stride = tag.byteValue() << 24;
    this.capacity = count;
    int offset = 0;

    // mark every batch as pooled and chain it to the next free one
    int i;
    for(i = 0; i < count - 1; ++i) {
      QuadBatch batch = batches[i];
      // Setting the sign bit of `tileX` marks the batch as sitting in the pool.
      batch.tileX |= -2147483648;
      batch.flags = i + 1;
      // Batch i starts at cell i times `rows`. For example, with 4 rows, batch 2 owns cells 8 to
      // 11.
      batch.setupChain(this.rows, offset, this.cells, vertices, scratch);
      offset += this.rows;
    }

    QuadBatch last = batches[i];
    last.tileX |= -2147483648;
    last.flags = -1;
    last.setupChain(this.rows, offset, this.cells, vertices, scratch);
    this.freeCount = count;
    this.freeHead = 0;
  }
}
