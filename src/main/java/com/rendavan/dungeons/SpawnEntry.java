/*
 * A spawn record of start X, start Y, type and parameter. The stream methods write and read it as
 * short, short, byte, short, which is 7 bytes. readPacked reads the same order from a DataReader,
 * and the TripleInt constructor always sets the type to 0.
 */
package com.rendavan.dungeons;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class SpawnEntry {
   int startX;
   int spawnType;
   int startY;
   int spawnParam;

   final void readPacked(DataReader r) throws IOException {
      this.startX = r.readShort();
      this.startY = r.readShort();
      this.spawnType = r.readByte();
      this.spawnParam = r.readShort();
   }

   SpawnEntry(TripleInt ti) {
      this.startX = ti.first;
      this.spawnType = 0;
      this.startY = ti.second;
      this.spawnParam = ti.third;
   }

   SpawnEntry() {
   }

   final void readFromStream(DataInputStream in) throws IOException {
      // readShort and readByte sign-extend, so 40000 written by writeShort comes back as -25536,
      // and a type of 200 comes back as -56.
      this.startX = in.readShort();
      this.startY = in.readShort();
      this.spawnType = in.readByte();
      this.spawnParam = in.readShort();
   }

   final void writeToStream(DataOutputStream out) throws IOException {
      out.writeShort(this.startX);
      out.writeShort(this.startY);
      out.writeByte(this.spawnType);
      out.writeShort(this.spawnParam);
   }
}
