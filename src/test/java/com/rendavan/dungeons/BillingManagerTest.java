package com.rendavan.dungeons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {
   @After
   public void shutDown() {
      BillingClient.purchasedByTest.clear();
      Game.shutdownGame();
   }

   /** The main menu's entry C opens the game menu; then its upgrade entry (1280 by 720). */
   private static void tapUpgrade(Host host) {
      host.play("tap 775 316");
      host.play("tap 440 376");
   }

   @Test
   public void storeWithoutPurchasesLeavesEveryProductUnbought() throws Exception {
      BillingManager billing = new BillingManager(Robolectric.buildActivity(MainActivity.class).get());
      int[] state = { Integer.MIN_VALUE };
      // waitForState sleeps while the query runs; the billing callbacks need the main looper meanwhile.
      Thread waiter = new Thread(() -> state[0] = billing.waitForState(1, 20000));
      billing.refreshAll();
      waiter.start();
      while (waiter.isAlive()) {
         shadowOf(Looper.getMainLooper()).idle();
         Thread.sleep(10);
      }
      assertEquals(BillingManager.STATE_YES, state[0]);
      // lineIndex is the purchase state that Game reads to choose the premium tier.
      for (TextComponent product : billing.getPremiumProducts())
         assertEquals(BillingManager.STATE_NONE, product.lineIndex);
      billing.shutdown();
   }

   @Test
   public void theFreeGameIsRefusedTheUpgrade() {
      Host host = new Host(1280, 720);
      StartTest.toMenu(host);
      Game game = Game.instance;
      GameSave save = game.activity.getDisplayConfig();
      // The store found no purchase at the start: the free tier, signed as such.
      assertEquals(0, game.selectedSlot);
      assertEquals(0, save.decodeAndVerify(save.signature));
      tapUpgrade(host);
      assertTrue(Host.drawn(StringTable2.unavailableText));
   }

   @Test
   public void aRestoredPurchaseIsThePremiumGameAndItsUpgradeFlowEndsCancelled() {
      BillingClient.purchasedByTest.add("premium_1");
      Host host = new Host(1280, 720);
      StartTest.toMenu(host);
      Game game = Game.instance;
      GameSave save = game.activity.getDisplayConfig();
      assertEquals(1, game.selectedSlot);
      assertEquals(1, save.decodeAndVerify(save.signature));
      // The premium game initialises no ads: the controller was never started (-5).
      assertEquals(-5, game.activity.getGameEngine().checkReady());

      tapUpgrade(host);
      BillingManager billing = game.activity.getGameSession();
      int result = 0;
      for (int i = 0; i < 40 && result == 0; i++) {
         host.run(250);
         result = billing.takeResultState().purchaseResult;
      }
      // 0x1000005: the buyer backed out of the flow for the product asked for.
      assertEquals(0x1000005, result);
      assertEquals(1, game.selectedSlot);
   }
}
