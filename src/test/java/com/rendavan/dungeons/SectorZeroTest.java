package com.rendavan.dungeons;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The play jobs of the first sector, each run from the start on its input file in src/test/start. */
@RunWith(RobolectricTestRunner.class)
public class SectorZeroTest {
   private Game game;

   @After
   public void shutDown() {
      Game.shutdownGame();
   }

   private void play(String input) throws Exception {
      Host host = new Host(1280, 720);
      for (String line : Files.readAllLines(Paths.get("src/test/start", input))) {
         host.play(line);
      }
      game = Game.instance;
   }

   @Test
   public void theLeverOpensTheGateToChunkTwo() throws Exception {
      play("lever-gate.txt");
      assertEquals(2, game.focusCell.level);
   }

   @Test
   public void aTapTakesTheCardOnTheLedgeIntoTheHand() throws Exception {
      play("floor-card.txt");
      assertEquals(20, game.entityList.held.data.id);
      assertEquals(0, game.focusCell.shots.size());
   }
}
