/*
 * Replays input scripts from src/test/start, one Host.play call per line. Each test then checks
 * where the first sector leaves the game: the party's chunk, held cards, door and chest states,
 * HUD messages and the tutorial's progress. play stores Game.instance in a field once the script
 * has run, and the door and shows helpers read through that field, so they work only after play.
 * shutDown ends the game after each test.
 */
package com.rendavan.dungeons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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
      // Lines are played in file order, and the path is relative to the working directory the
      // tests run in.
      for (String line : Files.readAllLines(Paths.get("src/test/start", input))) {
         host.play(line);
      }
      // The instance is taken only after the whole script has run, so the checks see the game as
      // the script left it.
      game = Game.instance;
   }

   private Door door(int typeId) {
      return game.level.findLayer(typeId);
   }

   private boolean shows(String text) {
      // A message counts only on an exact text match, and one that has already expired from the
      // HUD list is not found.
      return game.renderer.hud.messages.stream().anyMatch(message -> text.equals(message.text));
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
      // After the pickup, the focus cell's shots list is empty.
      assertEquals(0, game.focusCell.shots.size());
   }

   @Test
   public void aMemberUsesTheElixirAndHoldsTheTorch() throws Exception {
      play("equip-use.txt");
      assertTrue(shows(StringTable2.attackIncreased));
      assertEquals(21, game.entityList.slots[0].slotHand.data.id);
      assertNull(game.entityList.held);
   }

   @Test
   public void theChestOpensAndGivesItsCardOnlyToAnEmptyHand() throws Exception {
      play("chest.txt");
      // The chest's refusal message must have been shown, card 22 must be in the hand, the chest's
      // first slot must be empty and its state must be 0.
      assertTrue(shows(StringTable2.cannotHoldMessage));
      assertEquals(22, game.entityList.held.data.id);
      LeverMachine chest = (LeverMachine) game.focusCell.sensors.get(0);
      assertNull(chest.slots[0]);
      assertEquals(0, chest.getState());
   }

   @Test
   public void theSecondLeverOpensTheDoorToChunkThree() throws Exception {
      play("door.txt");
      // Both door tests expect state 2 from the door once the party stands in the chunk beyond it.
      assertEquals(2, door(1).getState());
      assertEquals(3, game.focusCell.level);
   }

   @Test
   public void thePlateOpensTheNextDoorAndChunkFiveRunsItsScript() throws Exception {
      play("trigger-script.txt");
      assertEquals(2, door(2).getState());
      assertEquals(5, game.focusCell.level);
      // The script's message is matched as the literal text line5.
      assertTrue(shows("line5"));
   }

   @Test
   public void chunkSixStartsTheTutorialWhoseFirstStepEndsWhenThePartyTurns() throws Exception {
      play("tutorial.txt");
      StepController tutorial = game.activeLayer;
      // The first step is neither the current step nor among the active ones, so the tutorial has
      // moved past it.
      assertNotSame(tutorial.steps[0], tutorial.current);
      assertFalse(tutorial.active.contains(tutorial.steps[0]));
   }
}
