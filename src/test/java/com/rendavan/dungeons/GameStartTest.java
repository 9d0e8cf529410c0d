package com.rendavan.dungeons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** MainActivity's GL view builds the game on the first surface and sizes it on the next call. */
@RunWith(RobolectricTestRunner.class)
public class GameStartTest {
   @After
   public void shutDown() {
      Game.shutdownGame();
   }

   @Test
   public void firstSurfaceBuildsTheGameAndTheNextSizesIt() {
      MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
      GameGLView view = Host.findView(activity.getWindow().getDecorView());
      assertNotNull(view);
      // What the GL thread does: the renderer is called back as the surface comes and changes.
      GameRenderer renderer = new GameRenderer(activity, view);
      renderer.onSurfaceCreated(null, null);
      Game game = Game.instance;
      assertNotNull(game);
      assertSame(activity, game.activity);
      // The start-up state machine begins at -3 (start sync).
      assertEquals(-3, game.pendingMode);

      renderer.onSurfaceChanged(null, 1280, 720);
      assertEquals(1280, GlRenderer.screenWidth);
      assertEquals(720, GlRenderer.screenHeight);
      assertTrue(game.lastFrameTime >= 5L && game.lastFrameTime <= 16L);
   }

   @Test
   public void aspectAndScaleOptionsShapeTheDrawingArea() {
      MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
      GameGLView view = Host.findView(activity.getWindow().getDecorView());
      GameRenderer renderer = new GameRenderer(activity, view);
      renderer.onSurfaceCreated(null, null);
      // Aspect option 1 (16:9) on a 2400x1080 surface: the content is 1920 wide, 240 in from each side.
      activity.getDisplayConfig().bonusCount = 1;
      renderer.onSurfaceChanged(null, 2400, 1080);
      assertEquals(1920, GlRenderer.screenWidth);
      assertEquals(1080, GlRenderer.screenHeight);
      assertEquals(240, GlRenderer.viewportX);
      // Scale option 2 renders at half size and keeps the letterbox.
      activity.getDisplayConfig().resourceCount = 2;
      renderer.onSurfaceChanged(null, 2400, 1080);
      assertEquals(960, GlRenderer.screenWidth);
      assertEquals(540, GlRenderer.screenHeight);
      assertEquals(120, GlRenderer.viewportX);
      // An overlay placed in surface pixels lands in view pixels, the letterbox included: 2 * (100 + 120).
      activity.placeOverlay(100, 50, 36, 6, 0);
      ViewGroup content = activity.findViewById(android.R.id.content);
      View overlay = null;
      for (int i = 0; i < content.getChildCount(); i++) {
         overlay = content.getChildAt(i) instanceof WaypointIcon ? content.getChildAt(i) : overlay;
      }
      assertEquals(440, ((FrameLayout.LayoutParams) overlay.getLayoutParams()).leftMargin);
   }
}
