/*
 * A `BinaryRecord` whose `read` and `write` do nothing.
 */
package com.rendavan.dungeons;

import java.io.DataInputStream;
import java.io.DataOutputStream;

class NullSaveBlock extends BinaryRecord {
  @Override
  void read(DataInputStream stream) {
  }

  @Override
  void write(DataOutputStream stream) {
  }
}
