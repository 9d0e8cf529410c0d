/*
 * Drives the game through Host, tap by tap at 1280x720, to save a game as the activity pauses and
 * to continue it from the menu in a new Host. One helper saves a hero named Aria standing in chunk
 * 2. The tests check the restored position, name, hit points and a unit's state. They also check
 * that a pause at the menu leaves the save alone and that a foreign Save.001 keeps the menu open
 * behind an error dialog. Game.instance carries the game between steps, and shutDown ends it after
 * every test.
 */
package com.rendavan.dungeons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The game saved as the activity pauses, continued from the main menu's entry D after a restart. */
@RunWith(RobolectricTestRunner.class)
public class SaveTest {
   @After
   public void shutDown() {
      Game.shutdownGame();
   }

   private static Host atMenu() {
      Host host = new Host(1280, 720);
      host.runUntil(0);
      // After the wait, the host runs another 500 before any input is played.
      host.run(500);
      return host;
   }

   /** A new game named Aria whose party steps into chunk 2, saved in slot 1 as the activity pauses. */
   private static void saveInChunkTwo() {
      Host host = atMenu();
      // These are the same taps as in NewGameTest.newGame: the new-game entry, the name field, the
      // typed name and OK.
      host.play("tap 625 480");
      host.play("tap 500 320");
      host.play("text Aria");
      host.play("tap 575 435");
      host.runUntil(1);
      host.run(500);
      host.play("tap 640 340");
      host.run(1000);
      host.play("tap 150 560");
      host.run(1000);
      // This check guards the tests that continue: finding chunk 2 after a restart proves
      // something only if the save was made there.
      assertEquals(2, Game.instance.focusCell.level);
      // The pause is where the game is saved; stop and destroy then end this activity, so the next
      // Host has only the files written here to go on.
      host.play("pause");
      host.play("stop");
      host.play("destroy");
   }

   @Test
   public void continueStandsThePartyWhereThePauseSavedIt() {
      saveInChunkTwo();
      Host next = atMenu();
      // Entry D of the main menu is tapped at 470,480 to continue the saved game.
      next.play("tap 470 480");
      Game game = Game.instance;
      assertEquals(1, game.pendingMode);
      assertEquals(2, game.focusCell.level);
      assertEquals("Aria", game.entityList.slots[0].name);
   }

   /** Saved after the stairs once the Brawler has gone for the party. */
   @Test
   public void aGameSavedInTheSecondSectorContinuesWithTheBrawlerAfterTheParty() {
      Host host = atMenu();
      CombatTest.newGameDownTheStairs(host);
      GameState hero = Game.instance.entityList.slots[0];
      // Waiting until the hero has lost hit points puts the save after the Brawler has reached the
      // party.
      host.runUntil(() -> hero.hp < hero.maxHp);
      // The Brawler is read as the first unit of chunk 11, both here and again after the continue.
      int brawlerHp = ((BattleUnit) Game.instance.level.findChunk(11).units.get(0)).hp;
      host.play("pause");
      // The hero's hit points are taken right after the pause, because that is the moment they
      // were saved.
      int heroHp = hero.hp;
      host.play("stop");
      host.play("destroy");
      Host next = atMenu();
      next.play("tap 470 480");
      Game game = Game.instance;
      assertEquals(10, game.focusCell.level);
      assertEquals(heroHp, game.entityList.slots[0].hp);
      assertEquals(brawlerHp, ((BattleUnit) game.level.findChunk(11).units.get(0)).hp);
      // A second loss after the continue shows that the fight goes on in the restored game.
      next.runUntil(() -> game.entityList.slots[0].hp < heroHp);
      assertTrue(game.entityList.slots[0].hp < heroHp);
      // The pad tap at 60,560 must leave dirX at -1, so the pad still works in the continued game.
      next.play("tap 60 560");
      next.run(1000);
      assertEquals(-1.0f, game.dirX, 0f);
   }

   @Test
   public void aPauseAtTheMenuLeavesTheSavedGame() {
      saveInChunkTwo();
      Host next = atMenu();
      // A pause with the menu open must not save again: no save-succeeded text is drawn, and the
      // continue below still lands in chunk 2.
      next.play("pause");
      next.play("resume");
      next.run(1000);
      assertFalse(Host.drawn(StringTable2.saveSucceeded));
      next.play("tap 470 480");
      assertEquals(1, Game.instance.pendingMode);
      assertEquals(2, Game.instance.focusCell.level);
   }

   @Test
   public void aForeignSaveIsRefusedWithTheRetryDialog() throws IOException {
      // The file is written before any Host starts, so it is already present as Save.001 when the
      // menu's continue entry is tapped.
      File save = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Save.001");
      try (FileOutputStream out = new FileOutputStream(save)) {
         out.write("not a save".getBytes("US-ASCII"));
      }
      Host host = atMenu();
      host.play("tap 470 480");
      // Pending mode stays 0 because the load is refused, and the error dialog is shown over the
      // menu instead.
      assertEquals(0, Game.instance.pendingMode);
      Dialog dialog = ShadowDialog.getLatestDialog();
      assertTrue(dialog.isShowing());
      assertEquals(StringTable2.errorMessage, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
   }
}
