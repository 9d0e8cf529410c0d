package com.rendavan.dungeons;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class RewardedAdControllerTest {
   @After
   public void shutDown() {
      Game.shutdownGame();
   }

   /** The host reports a validated internet connection, which checkReady asks for first. */
   private static void connect(Context context) {
      ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
      shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
      shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
      shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
   }

   @Test
   public void initLoadAndShowComplete() {
      MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
      connect(activity);
      RewardedAdController ads = new RewardedAdController(activity);
      ads.initialize();
      assertEquals(1, ads.checkReady());
      assertEquals(1, ads.tryShow());
      // A show still in flight would refuse the next one (-3): the first ran to completion.
      assertEquals(1, ads.tryShow());
   }

   @Test
   public void withoutNetworkNothingIsShown() {
      MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
      ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
      shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), null);
      RewardedAdController ads = new RewardedAdController(activity);
      ads.initialize();
      assertEquals(-2, ads.checkReady());
   }

   @Test
   public void offlineTheFreeGameStartsItsAdsWhenANetworkComesUp() {
      // The activities of earlier tests were never paused: their network callbacks are dropped here
      // as their onPause would have dropped them.
      AppHelper.serviceHost.releaseHost();
      Host host = new Host(1280, 720);
      host.play("network off");
      StartTest.toMenu(host);
      RewardedAdController ads = Game.instance.activity.getGameEngine();
      assertEquals(-2, ads.checkReady());
      // The start left the initialisation waiting for a network; the callback it registered runs it.
      host.play("network on");
      assertEquals(1, ads.checkReady());
   }
}
