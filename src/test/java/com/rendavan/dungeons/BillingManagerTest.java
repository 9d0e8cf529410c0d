package com.rendavan.dungeons;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {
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
}
