/*
 * Reads and writes one big-endian int, with no header of its own.
 */
package com.rendavan.dungeons;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class IntBlock extends BinaryRecord {
  int value;

  @Override
  void read(DataInputStream stream) throws IOException {
    this.value = stream.readInt();
  }

  @Override
  void write(DataOutputStream stream) throws IOException {
    stream.writeInt(this.value);
  }
}
