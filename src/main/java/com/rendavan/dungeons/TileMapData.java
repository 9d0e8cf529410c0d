/*
 * Level data: an id, a list of spawn entries, flags and seven physics floats. It is copied from a
 * mesh by field position, decoded from a DataReader, or read and written with data streams. All of
 * these use the same order: id, count, entries, flags, then gravity, friction, jumpPower,
 * moveSpeed, maxSpeed, turnRate and dashSpeed.
 */
package com.rendavan.dungeons;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class TileMapData {
   int levelId;
   int entryCount;
   SpawnEntry[] entries;
   float gravity;
   float jumpPower;
   float friction;
   float moveSpeed;
   float maxSpeed;
   float turnRate;
   float dashSpeed;
   int flags;

   /**
    * Fields map by position: vertexCount to levelId, partCount to flags, min/max XYZ and radius
    * to the physics floats.
    */
   void copyFrom(BaseMesh mesh) {
      this.levelId = mesh.vertexCount;
      // Each mesh part becomes one SpawnEntry with type 0.
      this.entryCount = mesh.parts.length;
      this.entries = new SpawnEntry[this.entryCount];

      for(int i = 0; i < this.entryCount; ++i) {
         this.entries[i] = new SpawnEntry(mesh.parts[i]);
      }

      this.flags = mesh.partCount;
      this.gravity = mesh.minX;
      this.friction = mesh.minY;
      this.jumpPower = mesh.minZ;
      this.moveSpeed = mesh.maxX;
      this.maxSpeed = mesh.maxY;
      this.turnRate = mesh.maxZ;
      this.dashSpeed = mesh.radius;
   }

   TileMapData(BaseMesh mesh) {
      this.copyFrom(mesh);
   }

   void readFromBuffer(DataReader r) throws IOException {
      this.levelId = r.readShort();
      // The count comes from readLength here, while readFromStream uses a single byte.
      this.entryCount = r.readLength();
      this.entries = new SpawnEntry[this.entryCount];

      for(int i = 0; i < this.entryCount; ++i) {
         this.entries[i] = new SpawnEntry();
         this.entries[i].readPacked(r);
      }

      this.flags = r.readShort();
      // Friction comes before jumpPower here and in both stream methods, so all three must change
      // together.
      this.gravity = r.readFloat();
      this.friction = r.readFloat();
      this.jumpPower = r.readFloat();
      this.moveSpeed = r.readFloat();
      this.maxSpeed = r.readFloat();
      this.turnRate = r.readFloat();
      this.dashSpeed = r.readFloat();
   }

    TileMapData() {
    }

   void readFromStream(DataInputStream in) throws IOException {
      this.levelId = in.readShort();
      // read() returns one unsigned byte from 0 to 255, or -1 at the end of the stream; -1 makes
      // the array allocation throw NegativeArraySizeException.
      this.entryCount = in.read();
      this.entries = new SpawnEntry[this.entryCount];

      for(int i = 0; i < this.entryCount; ++i) {
         this.entries[i] = new SpawnEntry();
         this.entries[i].readFromStream(in);
      }

      this.flags = in.readShort();
      this.gravity = in.readFloat();
      this.friction = in.readFloat();
      this.jumpPower = in.readFloat();
      this.moveSpeed = in.readFloat();
      this.maxSpeed = in.readFloat();
      this.turnRate = in.readFloat();
      this.dashSpeed = in.readFloat();
   }

   /**
    * The byte layout mirrors readFromStream.
    */
   void writeToStream(DataOutputStream out) throws IOException {
      out.writeShort(this.levelId);
      // write keeps only the low 8 bits, so a count of 300 would be read back as 44.
      out.write(this.entryCount);

      for(int i = 0; i < this.entryCount; ++i) {
         this.entries[i].writeToStream(out);
      }

      out.writeShort(this.flags);
      out.writeFloat(this.gravity);
      out.writeFloat(this.friction);
      out.writeFloat(this.jumpPower);
      out.writeFloat(this.moveSpeed);
      out.writeFloat(this.maxSpeed);
      out.writeFloat(this.turnRate);
      out.writeFloat(this.dashSpeed);
   }
}
