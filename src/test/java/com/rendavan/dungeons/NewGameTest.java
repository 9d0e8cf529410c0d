package com.rendavan.dungeons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** From the main menu to the party in the first level, at 1280x720 as in src/test/start. */
@RunWith(RobolectricTestRunner.class)
public class NewGameTest {
   private Host host;

   @Before
   public void startAtTheMenu() {
      host = new Host(1280, 720);
      host.runUntil(0);
   }

   @After
   public void shutDown() {
      Game.shutdownGame();
   }

   /** The menu's new-game entry, the name field, a typed name and OK. */
   private void newGame(String name) {
      host.play("tap 625 480");
      host.play("tap 500 320");
      if (!name.isEmpty()) {
         host.play("text " + name);
      }
      host.play("tap 575 435");
      host.runUntil(1);
      host.run(500);
   }

   @Test
   public void newGameStandsTheNamedHeroInTheStartChunk() {
      newGame("Aria");
      Game game = Game.instance;
      assertEquals(1, game.pendingMode);
      assertEquals(1, game.focusCell.level);
      assertEquals(1, game.entityList.slotCount);
      assertEquals("Aria", game.entityList.slots[0].name);
      // The options' difficulty (2 by default) sets four lives.
      assertEquals(4, game.settings.lives);
   }

   @Test
   public void padTurnsAndStepsThroughTheStairs() {
      newGame("");
      Game game = Game.instance;
      // Forward is the gate's closed side; turning right faces +x, where the stairs are.
      host.play("tap 150 560");
      assertEquals(1, game.focusCell.level);
      host.play("tap 250 560");
      host.run(1000);
      assertEquals(1.0f, game.dirX, 0.0f);
      host.play("tap 150 560");
      assertEquals(10, game.focusCell.level);
      assertSame(game.layerList.actions.get(1), game.level);
   }
}
