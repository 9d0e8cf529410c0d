package com.rendavan.dungeons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;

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

   /** From the menu, a new game, then down the stairs: chunk 10, facing the Brawler of chunk 11. */
   static void newGameDownTheStairs(Host host) {
      host.play("tap 625 480");
      host.play("tap 575 435");
      host.runUntil(1);
      host.run(500);
      host.play("tap 250 560");
      host.run(800);
      host.play("tap 150 560");
   }

   @Before
   public void downTheStairs() {
      host = new Host(1280, 720);
      host.runUntil(0);
      newGameDownTheStairs(host);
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

   /** Facing east, where chunk 13's summoner has hero class 3 join; its hero box opens its spells. */
   private GameState summonTheCaster() {
      host.play("tap 250 560");
      host.run(800);
      host.play("tap 640 360");
      assertEquals(2, game.entityList.slotCount);
      GameState caster = game.entityList.slots[1];
      assertEquals(3, caster.id);
      host.play("tap 1136 144");
      return caster;
   }

   @Test
   public void aSummonedCasterCastsFromItsSpellButtons() {
      GameState caster = summonTheCaster();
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
   public void theCastersSecondSpellSendsItsMissileOut() {
      GameState caster = summonTheCaster();
      // The roll can't fail: the spell goes out, east into chunk 13, and flies on to the wall.
      caster.magicThresholds[0] = -1;
      host.play("tap 944 144");
      assertEquals(7, caster.buttons[1].boxX);
      assertEquals(caster.maxEnergy - caster.buttons[1].boxH, caster.energy);
      assertEquals(1, game.level.findChunk(13).items.size());
      host.run(3000);
   }

   @Test
   public void everyOtherSpellThatSendsSomethingOutCasts() {
      GameState caster = summonTheCaster();
      caster.magicThresholds[0] = -1;
      for (int type : new int[] {2, 4, 5, 6}) {
         ButtonInfo spell = game.entityList.createEffectInfo(type);
         caster.energy = caster.maxEnergy;
         caster.actionCooldown = 0L;
         caster.useButton(spell);
         assertEquals(caster.maxEnergy - spell.boxH, caster.energy);
         host.run(3000);
      }
   }

   /** Back closes the open slot menu; with nothing open in play, the menu stays shut. */
   @Test
   public void backClosesTheSlotMenuAndOpensNoMenuInPlay() {
      GameState caster = summonTheCaster();
      assertSame(caster, game.renderer.activeSlot);
      host.play("key 4");
      host.run(100);
      assertNull(game.renderer.activeSlot);
      host.play("key 4");
      host.run(100);
      assertFalse(game.renderer.menuEnabled);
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

   /** Once the screen has faded, the intro runs its 45 s: all but their last moment go. */
   private void toTheMenu() {
      host.runUntil(() -> game.dialogs.currentState != null);
      game.dialogs.introState.elapsed = 44900;
      host.runUntil(() -> game.renderer.menuEnabled);
   }

   /**
    * After a fall the menu comes back; a new game from E and the saved game from D both play, and
    * a second fall brings the title track back.
    */
   @Test
   public void theEndSequenceGoesOnToTheMenuAndTheGamesStartedFromItPlay() {
      fellTheBrawler();
      host.runUntil(2);
      // The game is over: a pause writes no save.
      host.play("pause");
      File save = new File(host.activity.getFilesDir(), "Save.001");
      assertFalse(save.exists());
      host.play("resume");
      toTheMenu();
      assertSame(game.dialogs.mainState, game.dialogs.currentState);
      assertTrue(Host.drawn(StringTable2.BUTTON_E));
      host.play("tap 625 480");
      host.play("tap 575 435");
      host.runUntil(1);
      assertEquals(1, game.pendingMode);
      // The title state has stopped, and its track with it: the new game's music plays.
      assertFalse(game.dialogs.mainState.started);
      assertTrue(host.report().contains("  music playing"));
      assertEquals(1, game.focusCell.level);
      assertEquals(game.entityList.slots[0].maxHp, game.entityList.slots[0].hp);
      // The pad turns the party east, where a pause saves it; down the stairs the member's box
      // fells the Brawler again.
      host.run(500);
      host.play("tap 250 560");
      host.run(800);
      assertEquals(1.0f, game.dirX, 0.0f);
      host.play("pause");
      host.play("resume");
      assertTrue(save.exists());
      host.play("tap 150 560");
      lair = game.level.findChunk(11);
      brawler = (BattleUnit) lair.units.get(0);
      fellTheBrawler();
      assertFalse(lair.units.contains(brawler));
      host.runUntil(2);
      toTheMenu();
      assertTrue(game.dialogs.mainState.started);
      // D: the party stands in chunk 1 facing east again, and the pad turns it south.
      host.play("tap 470 480");
      assertEquals(1, game.pendingMode);
      assertEquals(1, game.focusCell.level);
      assertEquals(DungeonScreen.STATE_PLAY, game.renderer.state);
      host.play("tap 250 560");
      host.run(800);
      assertEquals(-1.0f, game.dirY, 0.0f);
   }
}
