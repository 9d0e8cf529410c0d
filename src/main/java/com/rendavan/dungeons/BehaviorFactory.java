/*
 * Holds one tile entry: a position, two ints and two optional extras. Entries are built from a
 * type code, copied from a `TileRecord`, edited by a `TilePatch`, and read or written in binary.
 * The binary form is a type byte and a fixed header, then extras whose presence is marked by flag
 * bits in that byte. `read` takes the type as a parameter and `readBase` starts at `x`, so the
 * type byte that `writeHeader` puts first must be read by the caller before `read` is called.
 */
package com.rendavan.dungeons;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class BehaviorFactory {
  short x;
  short y;
  int value;
  int groupId;
  int extraByte;
  int extraInt;

  BehaviorFactory() {
    super();
  }

  /**
   * Type 5 gives an `OffsetNode` and type 4 a `ByteDataNode`; every other value, unknown codes
   * included, falls back to a plain `BehaviorFactory`.
   */
  static BehaviorFactory create(int type) {
    if (type == 5) {
      return new OffsetNode();
    } else {
      return (BehaviorFactory) (type == 4 ? new ByteDataNode() : new BehaviorFactory());
    }
  }

  /**
   * The concrete class of the record picks the node class. `ExtendedHeader` is tested first, so it
   * wins over `PayloadRecord` if a record is both.
   */
  static BehaviorFactory fromRecord(TileRecord record) {
    if (record instanceof ExtendedHeader) {
      return new OffsetNode((ExtendedHeader) record);
    } else {
      return (BehaviorFactory) (record instanceof PayloadRecord
          ? new ByteDataNode((PayloadRecord) record)
          : new BehaviorFactory(record));
    }
  }

  /**
   * Each mask bit copies one group of fields, and unset bits leave those fields as they were. For
   * example, mask 5 (bits 1 and 4) sets `value`, `groupId` and `x` but keeps `y`.
   */
  void applyPatch(TilePatch patch) {
    if ((patch.mask.byteValue() & 1) != 0) {
      this.value = patch.x;
      this.groupId = patch.y;
    }

    if ((patch.mask.byteValue() & 2) != 0) {
      this.y = patch.variant;
    }

    if ((patch.mask.byteValue() & 4) != 0) {
      this.x = patch.tileId;
    }
  }

  void read(DataInputStream stream, int type) throws IOException {
    this.readBase(stream);

    if ((type & 0x80) != 0) {
      this.extraByte = stream.readByte();
    }

    if ((type & 0x40) != 0) {
      this.extraInt = stream.readInt();
    }

  }

  void read(DataReader reader, int type) throws IOException {
      readBase(reader);
      if ((type & 0x80) != 0) {
          this.extraByte = reader.readByte();
      }
      if ((type & 0x40) != 0) {
          this.extraInt = reader.readInt();
      }
  }

  /**
   * The type byte is 131 (0x83) when `extraByte` is nonzero and 3 otherwise; 0x40 is then added
   * when `extraInt` is positive. For example, `extraByte` 0 and `extraInt` 7 give type 67. A zero
   * or negative `extraInt` is never written, so it reads back as its default.
   */
  void write(DataOutputStream stream) throws IOException {
    int type;
    if (this.extraByte != 0) {
      type = 131;
    } else {
      type = 3;
    }

    this.writeHeader(stream, this.extraInt > 0 ? type | 0x40 : type);

    if (this.extraByte != 0) {
      stream.writeByte(this.extraByte);
    }

    if (this.extraInt > 0) {
      stream.writeInt(this.extraInt);
    }
  }


 protected void readBase(DataInputStream stream) throws IOException {
    this.x = stream.readShort();
    this.y = stream.readShort();
    this.value = stream.readInt();
    this.groupId = stream.readInt();
  }
  
  protected void readBase(DataReader reader) throws IOException {
    this.x = reader.readShort();
    this.y = reader.readShort();
    this.value = reader.readInt();
    this.groupId = reader.readInt();
  }

  /**
   * The field order here must match `readBase`: two shorts, then two ints.
   */
  protected void writeHeader(DataOutputStream stream, int type) throws IOException {
    stream.writeByte(type);
    stream.writeShort(this.x);
    stream.writeShort(this.y);
    stream.writeInt(this.value);
    stream.writeInt(this.groupId);
  }

  /**
   * Extras start at zero, so a node copied from a record writes type 3 with no trailing fields.
   */
  BehaviorFactory(TileRecord record) {
    super();
    this.x = record.x;
    this.y = record.y;
    this.value = record.value;
    this.groupId = record.groupId;
    this.extraByte = 0;
    this.extraInt = 0;
  }

}
