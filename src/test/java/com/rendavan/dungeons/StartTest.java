package com.rendavan.dungeons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The program started as the README's start command starts it. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
   /** Runs the start to the main menu and a second on; returns every line reported meanwhile. */
   static List<String> toMenu(Host host) {
      List<String> shown = new ArrayList<String>();
      // The loading screen's fade runs on wall time; a slow machine gets up to 20 s.
      for (int i = 0; i < 80 && Game.instance.pendingMode != 0; i++) {
         host.run(250);
         shown.addAll(host.report());
      }
      host.run(1000);
      shown.addAll(host.report());
      return shown;
   }

   private static boolean refused(List<String> shown) {
      return shown.stream().anyMatch(line -> line.startsWith("  refused 127.0.0.1:9 "));
   }

   @After
   public void shutDown() {
      Game.shutdownGame();
   }

   @Test
   public void startReachesTheOpenMainMenu() {
      Host host = new Host(1280, 720);
      toMenu(host);
      assertEquals(0, Game.instance.pendingMode);
      assertTrue(Game.instance.renderer.menuEnabled);
      assertTrue(Host.drawn(StringTable2.BUTTON_A));
   }

   @Test
   public void theStartReportIsRefusedAtTheLocalPortAndTheGameGoesOn() {
      List<String> shown = toMenu(new Host(1280, 720));
      assertTrue(refused(shown));
      assertEquals(0, Game.instance.pendingMode);
      assertTrue(Game.instance.renderer.menuEnabled);
   }

   @Test
   public void withoutAConnectionNoReportIsSent() {
      Host host = new Host(1280, 720);
      host.play("network off");
      assertFalse(refused(toMenu(host)));
      assertEquals(0, Game.instance.pendingMode);
   }
}
