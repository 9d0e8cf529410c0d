/*
 * Writes a float followed by an int, both big-endian.
 */
package com.rendavan.dungeons;

import java.io.DataOutputStream;
import java.io.IOException;

class SizedValue {
  float value;
  int size;

  void write(DataOutputStream stream) throws IOException {
    stream.writeFloat(this.value);
    stream.writeInt(this.size);
  }
}
