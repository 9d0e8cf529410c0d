package com.rendavan.dungeons;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The Game.reg checks, the save slot files and the rules of the screen layer Game drives. */
@RunWith(RobolectricTestRunner.class)
public class SaveAndScreenRulesTest {
   private static Game startGame() {
      MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
      new GameRenderer(activity, null).onSurfaceCreated(null, null);
      return Game.instance;
   }

   /**
    * The screen as Game makes it in tick state -1. Its dialog lays out labels from the text table,
    * whose asset the tree lacks, so a placeholder table stands in; entry 515 is the difficulty
    * notice's format.
    */
   private static DungeonScreen attachScreen(Game game) {
      String[] strings = new String[616];
      for (int i = 0; i < strings.length; i++) {
         strings[i] = "s" + i;
      }
      strings[515] = "s515 %s";
      StringTable2.strings = strings;
      StringTable2.copyStrings();
      game.renderer = new DungeonScreen(game.panelBravo, game.panelEcho, game.panelAlpha);
      return game.renderer;
   }

   private static File file(Game game, String name) {
      return new File(game.activity.getFilesDir(), name);
   }

   @After
   public void shutDown() {
      Game.shutdownGame();
   }

   @Test
   public void damagedSaveRecordIsReplacedByANewOne() throws IOException {
      Game game = startGame();
      GameSave save = game.activity.getDisplayConfig();
      save.setFlagEntry(game.activity, 5, true);
      String id = save.getSaveId();
      byte[] valid = Files.readAllBytes(file(game, "Game.reg").toPath());
      byte[] badTag = valid.clone();
      badTag[3] = 'X';
      // Cut inside the entry's four-byte value.
      byte[][] damaged = {badTag, Arrays.copyOf(valid, valid.length - 2)};
      for (byte[] bytes : damaged) {
         Files.write(file(game, "Game.reg").toPath(), bytes);
         GameSave fresh = new GameSave(game.activity);
         assertNotEquals(id, fresh.getSaveId());
         assertFalse(fresh.tryGetFlagValue(new int[1]));
         // ensureVersion writes the new record at once.
         byte[] written = Files.readAllBytes(file(game, "Game.reg").toPath());
         assertArrayEquals(Arrays.copyOf(valid, 8), Arrays.copyOf(written, 8));
      }

      // Without Game.reg the backup is taken in its place.
      Files.write(file(game, "Game.reg.bak").toPath(), valid);
      file(game, "Game.reg").delete();
      GameSave restored = new GameSave(game.activity);
      assertEquals(id, restored.getSaveId());
      int[] flag = new int[1];
      assertTrue(restored.tryGetFlagValue(flag));
      assertEquals(5, flag[0]);
      assertTrue(file(game, "Game.reg").exists());
      assertFalse(file(game, "Game.reg.bak").exists());
   }

   @Test
   public void tamperedSignatureIsRefused() throws IOException {
      Game game = startGame();
      GameSave save = game.activity.getDisplayConfig();
      game.useSlot(3);
      save.loadSave(game.activity);
      assertEquals(3, save.decodeAndVerify(save.signature));
      assertEquals(1, game.syncInputMode());
      // Bit 1 wins over bit 0.
      assertEquals(2, game.selectedSlot);

      // The signature is the long at offset 24; one of its bytes is altered on disk.
      File reg = file(game, "Game.reg");
      byte[] bytes = Files.readAllBytes(reg.toPath());
      bytes[29] ^= (byte) 0xff;
      Files.write(reg.toPath(), bytes);
      save.loadSave(game.activity);
      assertEquals(-1, save.decodeAndVerify(save.signature));
      assertEquals(-1, game.syncInputMode());
      assertEquals(-1, game.selectedSlot);
   }

   @Test
   public void slotFilesAreNamedAndDeletedIntoOneSaveDel() throws IOException {
      Game game = startGame();
      assertEquals("Save.003", game.saveFileName(3));
      assertEquals("Save.0012", game.saveFileName(12));
      assertEquals("Save.001", game.saveFileName(0));
      assertNull(game.getSaveFile(1));
      Files.write(file(game, "Save.001").toPath(), new byte[] {1});
      assertEquals(file(game, "Save.001"), game.getSaveFile(0));

      game.deleteSave(1);
      assertFalse(file(game, "Save.001").exists());
      assertArrayEquals(new byte[] {1}, Files.readAllBytes(file(game, "Save.del").toPath()));
      // A later delete replaces the older Save.del; a slot without a save leaves it alone.
      Files.write(file(game, "Save.002").toPath(), new byte[] {2});
      game.deleteSave(2);
      game.deleteSave(3);
      assertArrayEquals(new byte[] {2}, Files.readAllBytes(file(game, "Save.del").toPath()));
   }

   @Test
   public void timedMessagesExpireWhenTheirTimeIsUsedUp() {
      DungeonScreen screen = attachScreen(startGame());
      screen.showTimedMessage("first", 1000);
      screen.showTimedMessage("second", 3000);
      screen.setSlotDelay(500);
      screen.update(999);
      assertEquals(2, screen.hud.messages.size());
      screen.update(1);
      assertEquals(1, screen.hud.messages.size());
      assertEquals("second", screen.hud.messages.get(0).text);
      assertEquals(0, screen.slotDelay);
      screen.update(2000);
      assertTrue(screen.hud.messages.isEmpty());
   }

   @Test
   public void difficultyOutsideZeroToFourIsRefused() {
      Game game = startGame();
      DungeonScreen screen = attachScreen(game);
      // The level list loadLevel would build from the missing asset; a change reseeds it.
      game.layerList = new AttackQueue();
      assertFalse(game.canSetDifficulty(-1));
      assertFalse(game.canSetDifficulty(5));
      assertEquals(2, game.getDifficulty());
      assertTrue(screen.hud.messages.isEmpty());
      // 4 has no name of its own and is announced as normal; setting it again changes nothing.
      assertTrue(game.canSetDifficulty(4));
      assertEquals(4, game.getDifficulty());
      assertEquals(1, screen.hud.messages.size());
      assertEquals("s515 " + StringTable2.difficultyNormal, screen.hud.messages.get(0).text);
      assertTrue(game.canSetDifficulty(4));
      assertEquals(1, screen.hud.messages.size());
   }

   @Test
   public void volumeGaugeMapsBackThroughTheLogScale() {
      Game game = startGame();
      DungeonScreen screen = attachScreen(game);
      screen.setVolume(0.25f);
      assertTrue(game.tryConsume(screen.menu.getGaugeScale()));
      assertFalse(game.tryConsume(screen.menu.getGaugeScale()));
      game.openLevelSelect();
      assertEquals(0.25f, game.activity.getDisplayConfig().volume, 1e-5f);
   }
}
