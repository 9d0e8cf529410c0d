/*
 * Checks the IoUtils stream readers and writers against hand-built byte arrays: little-endian
 * numbers, three string encodings and byte skipping. Each test builds its own streams, so the
 * tests share no state.
 */
package com.rendavan.dungeons;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

/** The readers that every asset load goes through. */
public class IoUtilsTest {
   /**
    * Each int is narrowed to its low eight bits, so a value such as 0xFF becomes the negative byte
    * with the same bit pattern.
    */
   private static DataInputStream bytes(int... values) {
      byte[] data = new byte[values.length];
      for (int i = 0; i < values.length; i++) {
         data[i] = (byte) values[i];
      }
      return new DataInputStream(new ByteArrayInputStream(data));
   }

   @Test
   public void littleEndianReadersSwapBytes() throws IOException {
      // The first byte read is the lowest, so bytes 1, 2, 3, 4 give 0x04030201.
      assertEquals(0x04030201, IoUtils.readLittleInt(bytes(1, 2, 3, 4)));
      assertEquals((short) 0x0201, IoUtils.readLittleShort(bytes(1, 2)));
      // Four 0xFF bytes would be -1 as a signed int; the unsigned reader widens them to
      // 4294967295.
      assertEquals(4294967295L, IoUtils.readLittleUnsignedInt(bytes(0xFF, 0xFF, 0xFF, 0xFF)));
      assertEquals(65535, IoUtils.readLittleUnsignedShort(bytes(0xFF, 0xFF)));
      assertEquals(1.0F, IoUtils.readLittleFloat(bytes(0, 0, 0x80, 0x3F)), 0F);
   }

   @Test
   public void stringsReadBackAsWritten() throws IOException {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      IoUtils.writeUtf8String(new DataOutputStream(out), "Dr\u00e4che");
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(out.toByteArray()));
      assertEquals("Dr\u00e4che", IoUtils.readUtf8String(in));
      // Reading stops at the zero byte and leaves the trailing c unread; the tiny string takes its
      // length, 2, from its first byte.
      assertEquals("ab", IoUtils.readNullTerminatedString(bytes('a', 'b', 0, 'c')));
      assertEquals("ab", IoUtils.readTinyString(bytes(2, 'a', 'b', 'c')));
   }

   @Test
   public void skipStopsQuietlyAtTheEnd() throws IOException {
      DataInputStream in = bytes(1, 2, 3);
      IoUtils.skipDataBytes(in, 2);
      assertEquals(3, in.read());
      // Asking for more bytes than remain is not an error; the stream is simply left at its end.
      IoUtils.skipDataBytes(in, 10);
      assertEquals(-1, in.read());
   }
}
