package com.rendavan.dungeons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The program started as the README's start command starts it. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
   @After
   public void shutDown() {
      Game.shutdownGame();
   }

   @Test
   public void startReachesTheOpenMainMenu() {
      Host host = new Host(1280, 720);
      // The loading screen's fade runs on wall time.
      host.runUntil(0);
      host.run(250);
      assertEquals(0, Game.instance.pendingMode);
      assertTrue(Game.instance.renderer.menuEnabled);
      assertTrue(GlRenderer.drawnTexts.stream().anyMatch(text -> text.endsWith(": " + StringTable2.BUTTON_A)));
   }
}
