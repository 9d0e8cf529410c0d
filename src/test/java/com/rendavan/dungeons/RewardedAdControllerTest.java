package com.rendavan.dungeons;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RewardedAdControllerTest {
   @Test
   public void initLoadAndShowComplete() {
      RewardedAdController ads = new RewardedAdController(Robolectric.buildActivity(MainActivity.class).get());
      ads.initialize();
      assertEquals(1, ads.checkReady());
      assertEquals(1, ads.tryShow());
      // A show still in flight would refuse the next one (-3): the first ran to completion.
      assertEquals(1, ads.tryShow());
   }
}
