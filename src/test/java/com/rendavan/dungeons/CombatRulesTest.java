package com.rendavan.dungeons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Damage, card value, held load, ammo split, storage and difficulty rules, on a game built as the host does. */
@RunWith(RobolectricTestRunner.class)
public class CombatRulesTest {
   private Game game;

   @Before
   public void buildGame() {
      MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
      new GameRenderer(activity, null).onSurfaceCreated(null, null);
      game = Game.instance;
   }

   @After
   public void shutDown() {
      Game.shutdownGame();
   }

   private static DungeonCard card(int type, int baseValue, int multiplier) {
      PackedTile data = new PackedTile();
      data.type = type;
      data.baseValue = baseValue;
      DungeonCard card = new DungeonCard();
      card.data = data;
      card.multiplier = (short) multiplier;
      return card;
   }

   /** Rolls fixed by min == max: defense == level fixes the defense roll. */
   private static int damage(BattleUnit unit, int type, int base, int defenseRoll) {
      unit.defense = defenseRoll;
      unit.level = defenseRoll;
      return unit.computeDamage(type, base, base);
   }

   @Test
   public void damageUsesTheResistanceOfItsTypeThenDefenseDifficultyAndClamp() {
      BattleUnit unit = new ChaserEnemy();
      unit.resistPhysical = 10;
      unit.resistMagic = 20;
      unit.resistFire = 30;
      unit.resistIce = 50;
      assertEquals(90, damage(unit, 2, 100, 0));
      assertEquals(80, damage(unit, 3, 100, 0));
      assertEquals(70, damage(unit, 4, 100, 0));
      assertEquals(50, damage(unit, 5, 100, 0));
      // Other types skip resistance.
      assertEquals(100, damage(unit, 1, 100, 0));
      // The comment's example: 10 less 30% fire is 7, a defense roll of 5 gives 7 * 20/25 = 5.6 -> 6.
      assertEquals(6, damage(unit, 4, 10, 5));
      // The difficulty's damage multiplier scales the result.
      game.settings.damageMultiplier = 1.5F;
      assertEquals(150, damage(unit, 1, 100, 0));
      // A resistance over 100 would give negative damage: clamped to 0.
      unit.resistPhysical = 150;
      assertEquals(0, damage(unit, 2, 10, 0));
   }

   @Test
   public void cardValueCountsStacksForType11AndMultipliesOtherwise() {
      DungeonCard stacked = card(11, 1000, 5);
      stacked.stacks = 2;
      // Type 11: each stack adds 300 and the multiplier is ignored.
      assertEquals(1600, stacked.getValue());
      DungeonCard plain = card(27, 250, 3);
      plain.stacks = 2;
      // Other types: multiplier times baseValue, stacks ignored.
      assertEquals(750, plain.getValue());
   }

   /** The value is in thousandths: the fraction keeps its leading zeros and drops trailing ones. */
   @Test
   public void cardValueTextKeepsTheLeadingZerosOfItsFraction() {
      assertEquals("2.05", card(27, 2050, 1).getValueText());
      assertEquals("2.005", card(27, 2005, 1).getValueText());
   }

   /** The held card weighs on the active member; when that member falls, the load moves on. */
   @Test
   public void theHeldLoadMovesToTheNextMemberWhenTheActiveOneFalls() {
      Deck party = new Deck();
      GameState first = new GameState();
      GameState second = new GameState();
      first.hp = 10;
      second.hp = 10;
      party.addSlot(first);
      party.addSlot(second);
      party.holdItem(card(2, 400, 1));
      assertEquals(400, first.weight);
      first.hp = 0;
      party.slotFinished(first);
      assertEquals(1, party.activeSlot);
      assertEquals(0, first.weight);
      assertEquals(400, second.weight);
   }

   @Test
   public void takeAmmoSplitsOnePieceOffAStackOrHandsOverTheLastOne() {
      DungeonCard stack = card(27, 50, 2);
      // The split copy takes its own references by id, so the model and the card record are
      // already held in their caches as after a load.
      Animated model = new Animated();
      model.index = 0;
      game.archive = new SlotSet("model", 1);
      game.archive.entries[0].view = model;
      game.archive.entries[0].action = 1;
      stack.transform = model;
      game.hud = new SlotGroup2("Attrib.pk", 1);
      game.hud.slots[0].owner = stack.data;
      game.hud.slots[0].count = 1;
      stack.data.id = 0;

      GameState hero = new GameState();
      hero.slotHand = stack;
      hero.weight = 100;
      // Only the hand slot (4) holding a type-27 stack can be split.
      assertNull(hero.takeAmmo(3));
      hero.slotHand = card(2, 50, 2);
      assertNull(hero.takeAmmo(4));
      hero.slotHand = stack;
      assertEquals(100, hero.weight);

      // More than one piece: the stack loses one and a new one-piece card is returned.
      DungeonCard piece = hero.takeAmmo(4);
      assertNotSame(stack, piece);
      assertSame(stack, hero.slotHand);
      assertEquals(1, stack.multiplier);
      assertEquals(1, piece.multiplier);
      assertSame(stack.data, piece.data);
      assertEquals(2, game.hud.slots[0].count);
      assertEquals(50, hero.weight);

      // The last piece: the held card itself is returned and the hand is emptied.
      assertSame(stack, hero.takeAmmo(4));
      assertNull(hero.slotHand);
      assertEquals(0, hero.weight);
   }

   @Test
   public void attachUsesTheFirstFreeStorageSlotAndFailsWhenAllAreFull() {
      DungeonCard filler = card(2, 10, 1);
      GameState first = new GameState();
      GameState second = new GameState();
      Arrays.fill(first.slots, filler);
      Arrays.fill(second.slots, filler);
      Deck deck = new Deck();
      deck.slots[0] = first;
      deck.slots[1] = second;
      deck.slotCount = 2;

      DungeonCard item = card(2, 400, 1);
      // Every storage slot full: refused, nothing carried.
      assertFalse(deck.attach(item));
      assertEquals(0, first.weight);
      assertEquals(0, second.weight);

      // The first free index of the first slot that has one takes it, and carries its value.
      second.slots[0] = null;
      second.slots[9] = null;
      assertTrue(deck.attach(item));
      assertSame(item, second.slots[0]);
      assertNull(second.slots[9]);
      assertEquals(0, first.weight);
      assertEquals(400, second.weight);
   }

   @Test
   public void difficultyPresetsSetTheSettingsForEachLevel() {
      Game.ViewSettings s = game.settings;
      // setMotion is what setDifficulty calls to apply a level; setDifficulty itself announces
      // the change on the screen.
      game.setMotion(0, false);
      assertEquals(0, s.difficulty);
      assertEquals(1, s.lives);
      assertEquals(1.5F, s.damageMultiplier, 0F);
      assertEquals(0.8F, s.healthMultiplier, 0F);
      assertEquals(10, s.bonusGold);
      assertEquals(150, s.maxCount);
      assertTrue(s.enabled);

      game.setMotion(1, false);
      assertEquals(2, s.lives);
      assertEquals(1.25F, s.damageMultiplier, 0F);
      assertEquals(0.9F, s.armorMultiplier, 0F);
      assertEquals(125, s.maxCount);
      assertTrue(s.enabled);

      game.setMotion(3, false);
      assertEquals(8, s.lives);
      assertEquals(0.75F, s.damageMultiplier, 0F);
      assertEquals(-10, s.bonusGold);
      assertFalse(s.enabled);

      // Any other value gets the neutral set.
      game.setMotion(7, false);
      assertEquals(7, s.difficulty);
      assertEquals(4, s.lives);
      assertEquals(1.0F, s.damageMultiplier, 0F);
      assertEquals(1.0F, s.healthMultiplier, 0F);
      assertEquals(0, s.bonusGold);
      assertEquals(100, s.maxCount);
      assertFalse(s.enabled);
   }
}
