/*
 * Round-trips save slot files through Game.writeArchive and Game.unpackSave. It also checks the
 * return codes for no saves at all, foreign data and a cut-off stream. Each test starts its own
 * Game through startGame, and the @After method shuts it down, so Game.instance is not carried
 * into the next test.
 */
package com.rendavan.dungeons;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The save backup: writeArchive packs the slot files, unpackSave puts them back. */
@RunWith(RobolectricTestRunner.class)
public class SaveArchiveTest {
   /**
    * setup drives the activity through create, start and resume. Calling onSurfaceCreated by hand
    * with null arguments then gives the Game that is returned through Game.instance.
    */
   private static Game startGame() {
      MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
      new GameRenderer(activity, null).onSurfaceCreated(null, null);
      return Game.instance;
   }

   @After
   public void shutDown() {
      Game.shutdownGame();
   }

   @Test
   public void slotsSurviveTheArchiveRoundTrip() throws IOException {
      Game game = startGame();
      File dir = game.activity.getFilesDir();
      byte[] first = {1, 2, 3, 4, 5};
      // 3000 bytes of a repeating pattern, each i * 7 narrowed to a byte, make a slot far larger
      // than the five-byte first one.
      byte[] third = new byte[3000];
      for (int i = 0; i < third.length; i++) {
         third[i] = (byte) (i * 7);
      }
      Files.write(new File(dir, "Save.001").toPath(), first);
      Files.write(new File(dir, "Save.003").toPath(), third);
      ByteArrayOutputStream archive = new ByteArrayOutputStream();
      // writeArchive answers 1 here, with two slot files present, and 0 in the next test, where
      // there are none.
      assertEquals(1, game.writeArchive(archive));

      // The slot files are deleted first, so the contents checked below can only have come from
      // the archive.
      new File(dir, "Save.001").delete();
      new File(dir, "Save.003").delete();
      // The count 2 matches the two slot files that were packed; slot 2 had no file and must not
      // appear after unpacking.
      assertEquals(2, game.unpackSave(new ByteArrayInputStream(archive.toByteArray()), false));
      assertArrayEquals(first, Files.readAllBytes(new File(dir, "Save.001").toPath()));
      assertArrayEquals(third, Files.readAllBytes(new File(dir, "Save.003").toPath()));
      assertFalse(new File(dir, "Save.002").exists());
   }

   @Test
   public void noSavesWriteNothingAndForeignDataIsRefused() throws IOException {
      Game game = startGame();
      ByteArrayOutputStream archive = new ByteArrayOutputStream();
      assertEquals(0, game.writeArchive(archive));
      // Deflated data that does not begin as an archive is answered with -3, unlike the -1 for a
      // stream that ends too early.
      assertEquals(-3, game.unpackSave(new ByteArrayInputStream(deflate("ZIP!and more".getBytes())), false));
      // A cut-off archive is a read failure.
      assertEquals(-1, game.unpackSave(new ByteArrayInputStream(deflate("SAV".getBytes())), false));
   }

   /** Raw deflate, as the archive writers use. */
   private static byte[] deflate(byte[] data) throws IOException {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // With the nowrap flag set to true, Deflater leaves out the zlib header and checksum, and it
      // compresses at its highest level.
      DeflaterOutputStream stream = new DeflaterOutputStream(out, new Deflater(Deflater.BEST_COMPRESSION, true));
      stream.write(data);
      stream.close();
      return out.toByteArray();
   }
}
