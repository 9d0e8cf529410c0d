/*
 * Reads a tile entry from a `DataReader` as three ints (`tileId`, `groupId`, `value`) followed by
 * two shorts (`x`, `y`).
 */
package com.rendavan.dungeons;

import java.io.IOException;

class TileRecord extends Loader {
  int tileId;
  int groupId;
  int value;
  short x;
  short y;

  @Override
  void read(DataReader reader) throws IOException {
      tileId = reader.readInt();
      groupId = reader.readInt();
      value = reader.readInt();
      x = reader.readShort();
      y = reader.readShort();
  }
}
