package com.rendavan.dungeons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The options, the menus, the music and the life cycle, each run from the start as the input
 * files in src/test/start run them (1280x720: the main panel's buttons A, B and C at y 316, each
 * screen's close corner at 890,180).
 */
@RunWith(RobolectricTestRunner.class)
public class MenuStartTest {
   @After
   public void shutDown() {
      Game.shutdownGame();
   }

   /** The start up to the open main menu. */
   private static Host start() {
      Host host = new Host(1280, 720);
      host.runUntil(() -> Game.instance.pendingMode == 0 && Game.instance.renderer.menuEnabled);
      host.run(250);
      return host;
   }

   @Test
   public void optionsChangedOnTheirScreensHoldAfterARestart() {
      Host host = start();
      host.play("tap 620 316");
      host.play("tap 550 340");
      host.play("tap 890 180");
      host.play("tap 770 316");
      host.play("tap 520 260");
      host.play("tap 890 180");
      host.play("tap 470 316");
      host.play("tap 500 410");
      host.play("tap 890 180");
      host.play("tap 700 262");
      host.play("tap 20 20");
      host.play("pause");
      host.play("stop");
      host.play("destroy");

      host = start();
      GameSave config = host.activity.getDisplayConfig();
      assertEquals(1, config.bonusCount);
      assertFalse(config.tutorialDone);
      assertEquals(2, config.controlMode);
      // The volume is the gauge's middle, read back into the game and its gauge.
      assertEquals((Math.sqrt(10) - 1) / 9, config.volume, 1e-3);
      assertEquals(0.5f, Game.instance.renderer.menu.getGaugeScale(), 1e-3f);
      host.play("tap 620 316");
      assertTrue(Host.drawn(StringTable2.MODE_1));
      host.play("tap 890 180");
      host.play("tap 770 316");
      assertTrue(Host.drawn(StringTable2.musicOffText));
   }

   @Test
   public void gameMenuEntriesGiveTheirNotices() {
      Host host = start();
      host.play("tap 770 316");
      assertTrue(Host.drawn(StringTable2.menuTitleText));
      // The store answers unpaid: info and upgrade give their notices, not a dialog or a purchase.
      host.play("tap 440 310");
      host.play("tap 440 400");
      assertTrue(Host.drawn(StringTable2.infoMessageText));
      assertTrue(Host.drawn(StringTable2.unavailableText));
      assertFalse(Game.instance.renderer.messageDialog.visible);
      host.play("tap 890 180");
      assertTrue(Host.drawn(StringTable2.BUTTON_A));
      host.play("tap 20 20");
      assertFalse(Game.instance.renderer.menuEnabled);
   }

   /** Back: the closed menu comes back, and an open screen closes to the menu. */
   @Test
   public void backBringsTheMenuBackAndClosesAnOpenScreen() {
      Host host = start();
      host.play("tap 20 20");
      host.run(250);
      assertFalse(Game.instance.renderer.menuEnabled);
      host.play("key 4");
      host.run(250);
      assertTrue(Game.instance.renderer.menuEnabled);
      assertTrue(Host.drawn(StringTable2.BUTTON_E));
      host.play("tap 620 316");
      assertTrue(Host.drawn(StringTable2.MODE_0));
      host.play("key 4");
      host.run(250);
      assertTrue(Host.drawn(StringTable2.BUTTON_B));
      assertFalse(Host.drawn(StringTable2.MODE_0));
   }

   @Test
   public void musicStopsWithTheActivityAndPlaysAgainWhenItReturns() {
      Host host = start();
      assertTrue(host.report().contains("  music playing"));
      host.play("pause");
      host.play("stop");
      assertTrue(host.report().contains("  music stopped"));
      host.play("start");
      host.play("resume");
      // The print tells the music when it changes: the reports are gathered until it plays again.
      List<String> reports = new ArrayList<String>();
      host.runUntil(() -> reports.addAll(host.report()) && reports.contains("  music playing"));
      assertTrue(reports.contains("  music playing"));
   }

   @Test
   public void pauseStillsTheFrameAndResumeOrANewContextReloadsTheTextures() {
      Host host = start();
      host.play("key 4");
      assertEquals(0, Game.instance.pendingMode);
      assertTrue(Game.instance.renderer.menuEnabled);
      host.play("pause");
      Game game = Game.instance;
      long tick = game.lastTick;
      host.run(500);
      assertEquals(tick, game.lastTick);
      assertEquals(-1, game.panelAlpha.handle);
      host.play("resume");
      host.runUntil(() -> game.panelAlpha.handle > 0);
      assertTrue(game.panelAlpha.handle > 0);
      Texture loaded = game.panelAlpha;
      host.play("context");
      host.runUntil(() -> game.panelAlpha != loaded && game.panelAlpha.handle > 0);
      assertNotSame(loaded, game.panelAlpha);
      assertTrue(game.panelAlpha.handle > 0);
      host.play("cutout 80 200 400");
      assertEquals(80, GlRenderer.sprite.leftValue);
      host.play("pause");
      host.play("stop");
      host.play("destroy");
      assertNull(Game.instance);
      List<String> report = host.report();
      assertEquals("state none paused", report.get(0));
   }
}
