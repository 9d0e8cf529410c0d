package com.rendavan.dungeons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Play in the second sector at 1280x720, as in src/test/start/fight.txt, death.txt and cast.txt. */
@RunWith(RobolectricTestRunner.class)
public class CombatTest {
   private Host host;
   private Game game;
   private Cell lair;
   private BattleUnit brawler;

   /** A new game, then down the stairs: chunk 10, facing the Brawler of chunk 11. */
   @Before
   public void downTheStairs() {
      host = new Host(1280, 720);
      host.runUntil(0);
      host.play("tap 625 480");
      host.play("tap 575 435");
      host.runUntil(1);
      host.run(500);
      host.play("tap 250 560");
      host.run(800);
      host.play("tap 150 560");
      game = Game.instance;
      lair = game.level.findChunk(11);
      brawler = (BattleUnit) lair.units.get(0);
   }

   @After
   public void shutDown() {
      Game.shutdownGame();
   }

   /** The member's box, once a second, until the Brawler is gone. */
   private void fellTheBrawler() {
      for (int i = 0; i < 30 && lair.units.contains(brawler); i++) {
         host.play("tap 1230 48");
         host.run(800);
      }
   }

   @Test
   public void theBrawlerHitsBackFallsAndItsLootReachesTheParty() {
      GameState hero = game.entityList.slots[0];
      host.runUntil(() -> hero.hp < hero.maxHp);
      assertTrue(hero.hp < hero.maxHp);
      fellTheBrawler();
      assertEquals(0, brawler.hp);
      assertFalse(lair.units.contains(brawler));
      // Its loot table names the Scr.pk event that gives the party item 21.
      int loot = game.scene.attackFrames[21].cost;
      boolean carried = false;
      for (DungeonCard card : hero.slots) {
         carried |= card != null && card.data.id == loot;
      }
      assertTrue(carried);
      assertTrue(Host.drawn(StringTable2.pickedUp));
   }

   @Test
   public void aSummonedCasterCastsFromItsSpellButtons() {
      host.play("tap 250 560");
      host.run(800);
      host.play("tap 640 360");
      assertEquals(2, game.entityList.slotCount);
      GameState caster = game.entityList.slots[1];
      assertEquals(3, caster.id);
      host.play("tap 1136 144");
      assertSame(caster, game.renderer.activeSlot);
      int energy = caster.energy;
      host.play("tap 1040 144");
      // Cast or failed, the spell's cost is spent and the buttons close.
      assertEquals(energy - caster.buttons[0].boxH, caster.energy);
      assertEquals(3, game.renderer.slotStates[1]);
      assertNull(game.renderer.activeSlot);
      // While the caster recovers its hero box opens nothing.
      host.play("tap 1136 144");
      assertNull(game.renderer.activeSlot);
   }

   @Test
   public void thePartyFallsToTheNextUnitAndTheEndSequenceStarts() {
      fellTheBrawler();
      host.runUntil(2);
      assertEquals(2, game.pendingMode);
      assertEquals(0, game.entityList.slots[0].hp);
      assertEquals(DungeonScreen.STATE_LOCKED, game.renderer.state);
      host.run(3000);
      assertTrue(Host.drawn(StringTable2.STAGE1_TITLE));
      // The held screen takes a tap on the view, which would reach chunk 13's summoner.
      host.play("tap 1230 48");
      assertEquals(1, game.entityList.slotCount);
   }
}
