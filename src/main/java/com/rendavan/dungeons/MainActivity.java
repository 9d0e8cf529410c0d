/*
 * Builds the game screen: a game view with a hidden overlay image and a centered loading spinner
 * on top, billing and rewarded-ad controllers, and system bars hidden according to the saved
 * setting. prepareViewport uses computeViewport to choose a render surface size and an
 * aspect-trimmed content rectangle in one shared GameSettings. It then resizes the game view on
 * the UI thread. placeOverlay maps surface coordinates back to view pixels through
 * applyViewportOffset. Lifecycle callbacks pause and resume the view, the billing waiters and the
 * service host. releaseResources shuts the controllers and the game down, both before setup in
 * onCreate and in onDestroy.
 */
package com.rendavan.dungeons;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class MainActivity extends AppCompatActivity {
   /**
    * Saved settings: musicEnabled chooses the display mode, and resourceCount and bonusCount are
    * passed to computeViewport as the scale and aspect options.
    */
   private GameSave displayConfig = null;
   private GameGLView gameView = null;
   private WaypointIcon overlayView = null;
   private ProgressBar loadingIndicator = null;
   /**
    * Stays -1 until onCreate. Mode 1 hides only the status bars, mode 2 hides all system bars, and
    * mode 2 also makes isLargeDisplay true.
    */
   private int displayMode = -1;
   private boolean deferredAction = false;
   /**
    * Volatile, so the values written by onCreate and releaseResources are visible to other threads
    * that call getGameEngine.
    */
   private volatile RewardedAdController gameEngine;
   /**
    * A single instance that every computeViewport call overwrites in place; prepareViewport and
    * getViewport return this same object.
    */
   private GameSettings viewport = new GameSettings();
   private BillingManager gameSession;

   /**
    * Always leaves the mode at 1 or 2, so initPlatform, which runs after it in onCreate, always
    * installs the listener.
    */
   private void updateDisplayMode() {
      if (this.displayConfig.musicEnabled) {
         this.displayMode = 2;
      } else {
         this.displayMode = 1;
      }

   }

   /**
    * Starts hidden, with wrap-content size (-2) and no accessibility role; placeOverlay later
    * replaces its margins and size.
    */
   private void createOverlay() {
      this.overlayView = new WaypointIcon(this);
      this.overlayView.setContentDescription((CharSequence)null);
      this.overlayView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
      this.overlayView.setVisibility(View.GONE);
      FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-2, -2);
      this.addContentView(this.overlayView, lp);
   }

   /**
    * Returns true only when the surface is smaller than w×h: scale option 2 or 4, option 1 with h
    * above 1600, or an option of at least 320 that is below h. Every other case takes the unscaled
    * path at scale 1 and returns false.
    */
   private boolean computeViewport(int w, int h, int scaleOption, int aspectOption) {
      AppHelper.DisplayInfo.ScreenMetrics met = AppHelper.DisplayInfo.readMetrics(this);
      this.viewport.screenWidth = met.screenWidth;
      this.viewport.screenHeight = met.screenHeight;
      this.viewport.refreshRate = AppHelper.DisplayInfo.getRefreshRate(this);
      // With all bars hidden the window size is used, otherwise the full screen size.
      if (this.isLargeDisplay()) {
         this.viewport.displayWidth = met.windowWidth;
         this.viewport.displayHeight = met.windowHeight;
      } else {
         this.viewport.displayWidth = met.screenWidth;
         this.viewport.displayHeight = met.screenHeight;
      }

      this.viewport.xdpi = met.xdpi;
      this.viewport.ydpi = met.ydpi;
      this.viewport.density = met.density;
      this.viewport.scaleOption = scaleOption;
      this.viewport.aspectOption = aspectOption;

      // lx×ly is the content area: w×h trimmed to the locked aspect, which is later centered
      // through offsetX and offsetY.
      int lx = w;
      int ly = h;
      // Frames wider than the locked aspect lose width and taller frames lose height. Example:
      // 2400×1080 at 16:9 has ratio 2.22 > 1.78, so lx = round(1080 × 1.7778) = 1920 and ly =
      // 1080.
      if (aspectOption == 1 || aspectOption == 2) {
         float frm = (float)((double)w / (double)h);
         // 16:9 or 4:3
         float aspectRatio = new float[]{1.7777778F, 1.3333334F}[aspectOption - 1];
         if (frm > aspectRatio) {
            lx = Math.round((float)h * aspectRatio);
            ly = h;
         } else if (frm < aspectRatio) {
            ly = Math.round((float)w / aspectRatio);
            lx = w;
         }
      }

      // Ratio of surface pixels to view pixels; the dpi values and density are scaled by it as
      // well.
      float textSpacing;
      if (scaleOption > 0) {
         // Example: 2400×1080 with content 1920×1080 gives a surface of 1200×540, content of
         // 960×540 and offsetX = (1200 − 960) / 2 = 120.
         if (scaleOption == 2) {
            this.viewport.surfaceWidth = w / 2;
            this.viewport.surfaceHeight = h / 2;
            this.viewport.surfaceScale = textSpacing = 0.5F;
            this.viewport.contentWidth = lx / 2;
            this.viewport.contentHeight = ly / 2;
            this.viewport.offsetX = (this.viewport.surfaceWidth - this.viewport.contentWidth) / 2;
            this.viewport.offsetY = (this.viewport.surfaceHeight - this.viewport.contentHeight) / 2;
            this.viewport.scaledXdpi = this.viewport.xdpi * textSpacing;
            this.viewport.scaledYdpi = this.viewport.ydpi * textSpacing;
            this.viewport.scaledDensity = this.viewport.density * textSpacing;
            return true;
         }

         if (scaleOption == 4) {
            this.viewport.surfaceWidth = w / 4;
            this.viewport.surfaceHeight = h / 4;
            this.viewport.surfaceScale = textSpacing = 0.25F;
            this.viewport.contentWidth = lx / 4;
            this.viewport.contentHeight = ly / 4;
            this.viewport.offsetX = (this.viewport.surfaceWidth - this.viewport.contentWidth) / 2;
            this.viewport.offsetY = (this.viewport.surfaceHeight - this.viewport.contentHeight) / 2;
            this.viewport.scaledXdpi = this.viewport.xdpi * textSpacing;
            this.viewport.scaledYdpi = this.viewport.ydpi * textSpacing;
            this.viewport.scaledDensity = this.viewport.density * textSpacing;
            return true;
         }

         // Only heights above 1600 are reduced, by halving until the height is at most 1440: 2160
         // becomes 1080, and 3200 becomes 1600 and then 800. At 1600 or below this falls through
         // to the unscaled path.
         if (scaleOption == 1) {
            if (h > 1600) {
               int ti;
               for(ti = h; ti > 1440; ti /= 2) {
               }

               // Width is scaled by the same ratio, ti / h, so the aspect is kept.
               this.viewport.surfaceWidth = w * ti / h;
               this.viewport.surfaceHeight = ti;
               textSpacing = (float)((double)ti / (double)h);
               this.viewport.surfaceScale = textSpacing;
               this.viewport.contentWidth = lx * ti / h;
               this.viewport.contentHeight = ly * ti / h;
               this.viewport.offsetX = (this.viewport.surfaceWidth - this.viewport.contentWidth) / 2;
               this.viewport.offsetY = (this.viewport.surfaceHeight - this.viewport.contentHeight) / 2;
               this.viewport.scaledXdpi = this.viewport.xdpi * textSpacing;
               this.viewport.scaledYdpi = this.viewport.ydpi * textSpacing;
               this.viewport.scaledDensity = this.viewport.density * textSpacing;
               return true;
            }
         } else if (scaleOption >= 320 && h > scaleOption) {
            this.viewport.surfaceWidth = w * scaleOption / h;
            this.viewport.surfaceHeight = scaleOption;
            textSpacing = (float)((double)scaleOption / (double)h);
            this.viewport.surfaceScale = textSpacing;
            this.viewport.contentWidth = lx * scaleOption / h;
            this.viewport.contentHeight = ly * scaleOption / h;
            this.viewport.offsetX = (this.viewport.surfaceWidth - this.viewport.contentWidth) / 2;
            this.viewport.offsetY = (scaleOption - this.viewport.contentHeight) / 2;
            this.viewport.scaledXdpi = this.viewport.xdpi * textSpacing;
            this.viewport.scaledYdpi = this.viewport.ydpi * textSpacing;
            this.viewport.scaledDensity = this.viewport.density * textSpacing;
            return true;
         }
      }

      // Unscaled path: the surface equals w×h, and the offsets only center the aspect-trimmed
      // content.
      this.viewport.surfaceWidth = w;
      this.viewport.surfaceHeight = h;
      this.viewport.surfaceScale = textSpacing = 1.0F;
      this.viewport.contentWidth = lx;
      this.viewport.contentHeight = ly;
      this.viewport.offsetX = (w - lx) / 2;
      this.viewport.offsetY = (h - ly) / 2;
      this.viewport.scaledXdpi = this.viewport.xdpi * textSpacing;
      this.viewport.scaledYdpi = this.viewport.ydpi * textSpacing;
      this.viewport.scaledDensity = this.viewport.density * textSpacing;
      return false;
   }

   /**
    * Changes lp in place. Callers pass surface pixels, and dividing by the scale turns them into
    * view pixels; for example, a margin of 100 at scale 0.5 becomes 200. The content offset, in
    * surface pixels too, is turned into view pixels the same way and added after that.
    */
   private void applyViewportOffset(FrameLayout.LayoutParams lp) {
      if (this.viewport.surfaceScale != 1.0F) {
         float ox = 1.0F / this.viewport.surfaceScale;
         lp.topMargin = Math.round((float)lp.topMargin * ox);
         lp.leftMargin = Math.round((float)lp.leftMargin * ox);
         lp.width = Math.round((float)lp.width * ox);
         lp.height = Math.round((float)lp.height * ox);
      }

      if (this.viewport.offsetX != 0 || this.viewport.offsetY != 0) {
         lp.leftMargin += Math.round(this.viewport.offsetX / this.viewport.surfaceScale);
         lp.topMargin += Math.round(this.viewport.offsetY / this.viewport.surfaceScale);
      }

   }

   /**
    * Modes other than 1 and 2, such as the initial -1, leave the system bars untouched.
    */
   private void applyDisplayMode() {
      if (this.displayMode != 1) {
         if (this.displayMode == 2) {
            AppHelper.SystemBars.hideSystemBars(this);
            this.deferredAction = true;
         }
      } else {
         AppHelper.SystemBars.hideStatusBars(this);
         this.deferredAction = true;
      }

   }

   private void initPlatform() {
      if (this.displayMode > 0) {
         AppHelper.SystemBars.installVisibilityListener(this);
      }

   }

   /**
    * One-shot: the timer cancels itself on its first run so its thread ends, then it posts
    * applyDisplayMode to the UI thread.
    */
   private void scheduleDisplayModeUpdate(int delay) {
      final Timer timer = new Timer();
      timer.schedule(new TimerTask() {
         @Override
         public void run() {
            timer.cancel();
            MainActivity.this.runOnUiThread(new Runnable() {
               @Override
               public void run() {
                  MainActivity.this.applyDisplayMode();
               }
            });
         }
      }, (long)delay);
   }

   /**
    * Sets the view's surface size on the UI thread only when scaling changed it. The caller waits
    * up to 100 ms for that and then carries on whether or not it ran; an interruption is printed
    * and also ignored.
    */
   GameSettings prepareViewport(int width, int height) {
      if (this.computeViewport(width, height, this.displayConfig.resourceCount, this.displayConfig.bonusCount)) {
         final CountDownLatch latch = new CountDownLatch(1);
         this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
               MainActivity.this.gameView.setSurfaceSize(MainActivity.this.viewport.surfaceWidth, MainActivity.this.viewport.surfaceHeight, MainActivity.this.viewport.surfaceScale);
               latch.countDown();
            }
         });

         try {
            latch.await(100L, TimeUnit.MILLISECONDS);
         } catch (InterruptedException e) {
            e.printStackTrace();
         }
      }

      // Offsets can come from the aspect lock alone, so they are sent even when the surface was
      // not scaled.
      if (this.viewport.offsetX != 0 || this.viewport.offsetY != 0) {
         this.gameView.setOffset(this.viewport.offsetX, this.viewport.offsetY);
      }

      return this.viewport;
   }

   boolean isLargeDisplay() {
      return this.displayMode == 2;
   }

   void setScreenAwake(boolean keepAwake) {
      this.gameView.setKeepScreenOn(keepAwake);
   }

   /**
    * x, y, w and h are surface pixels and are converted to view pixels before they are applied.
    * The drawable level is level + 1, so level 0 selects image level 1.
    */
   void placeOverlay(int x, int y, int w, int h, int level) {
      FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)this.overlayView.getLayoutParams();
      lp.topMargin = y;
      lp.leftMargin = x;
      lp.width = w;
      lp.height = h;
      this.applyViewportOffset(lp);
      this.overlayView.setLayoutParams(lp);
      this.overlayView.setImageLevel(level + 1);
      this.overlayView.setVisibility(View.VISIBLE);
   }

   void showLoading() {
      this.gameView.setEnabled(false);
      this.loadingIndicator.setVisibility(View.VISIBLE);
   }

   void finishTask() {
      this.finishAndRemoveTask();
   }

   /**
    * The event reaches Game only when viewport.updateBonus returns true for it.
    */
   void dispatchInputEvent(TimedBonus ev) {
      if (this.viewport.updateBonus(ev)) {
         Game.onInputEvent(ev);
      }

   }

   void setOverlayLevel(int level) {
      this.overlayView.setImageLevel(level + 1);
   }

   @Override
   public void onAttachedToWindow() {
      super.onAttachedToWindow();
      if (this.displayConfig != null) {
         AppHelper.DisplayInfo.applyCutout(this);
      }

   }

   /**
    * super is not called, so Back does not finish the activity; only the game view is notified.
    */
   @Override
   public void onBackPressed() {
      this.gameView.notifyReady();
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      AppHelper.setup(this);
      // Runs before anything is built: the fields are still null here, so only Game.shutdownGame
      // does any work.
      releaseResources();
      this.gameView = new GameGLView(this);
      this.gameView.setFocusable(true);
      this.gameView.setFocusableInTouchMode(true);
      this.gameView.setContentDescription(this.getString(2131558429));
      this.setContentView(this.gameView);
      // 3 is the music stream, so the volume keys adjust the game's audio.
      this.setVolumeControlStream(3);
      GameSettings.initDisplay(this);
      // Must come before updateDisplayMode, which reads it; onAttachedToWindow also applies the
      // cutout only once this is non-null.
      this.displayConfig = new GameSave(this);
      this.applyCutoutMode();
      this.gameView.installInsetsListener(this);
      this.updateDisplayMode();
      this.applyDisplayMode();
      this.initPlatform();
      this.gameSession = new BillingManager(this);
      // The store's answer is under way when the game's start waits for it (Game.waitForReply).
      this.gameSession.refreshAll();
      this.gameEngine = new RewardedAdController(this);
      this.createOverlay();
      this.loadingIndicator = new ProgressBar(this);
      this.loadingIndicator.setContentDescription((CharSequence)null);
      this.loadingIndicator.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
      this.loadingIndicator.setVisibility(View.GONE);
      // A 64×64 spinner with gravity 17, which is center, layered over the game view.
      FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(64, 64, 17);
      this.addContentView(this.loadingIndicator, lp);
   }

   @Override
   protected void onDestroy() {
      this.releaseResources();
      super.onDestroy();
   }

   @Override
   protected void onPause() {
      super.onPause();
      this.gameView.onPause();
      AppHelper.serviceHost.releaseHost();
   }

   @Override
   protected void onResume() {
      super.onResume();
      this.applyDisplayMode();
      this.gameView.onResume();
      if (this.gameSession != null) {
         this.gameSession.resumeWaiters();
      }

      AppHelper.serviceHost.refreshHost();
   }

   /**
    * Billing waiters are paused and all sound stops here; the waiters resume in onResume.
    */
   @Override
   protected void onStop() {
      super.onStop();
      if (this.gameSession != null) {
         this.gameSession.pauseWaiters();
      }

      SoundManager.stopAll();
   }

   @Override
   public void onWindowFocusChanged(boolean focus) {
      super.onWindowFocusChanged(focus);
      // When focus returns and a bar mode is set, the bars are hidden again after 4 seconds rather
      // than at once.
      if (focus && this.displayMode > 0) {
         this.deferredAction = false;
         this.scheduleDisplayModeUpdate(4000);
      }

   }

   /**
    * The fields are nulled after shutdown, so a later call skips them and only repeats
    * Game.shutdownGame.
    */
   void releaseResources() {
      if (this.gameSession != null) {
         this.gameSession.shutdown();
      }

      if (this.gameEngine != null) {
         this.gameEngine.markDone();
      }

      Game.shutdownGame();
      this.gameSession = null;
      this.gameEngine = null;
   }

   void hideOverlay() {
      this.overlayView.setVisibility(View.GONE);
   }

   void hideLoading() {
      this.loadingIndicator.setVisibility(View.GONE);
      this.gameView.setEnabled(true);
   }

   RewardedAdController getGameEngine() {
      return this.gameEngine;
   }

   GameSave getDisplayConfig() {
      return this.displayConfig;
   }

   GameSettings getViewport() {
      return this.viewport;
   }

   BillingManager getGameSession() {
      return this.gameSession;
   }

   /**
    * Does the same as the focus-regained path: it clears the flag and re-hides the bars after 4
    * seconds.
    */
   void resetAndSchedule() {
      this.deferredAction = false;
      this.scheduleDisplayModeUpdate(4000);
   }

   void applyCutoutMode() {
      // The cutout mode is set only from API 28, the level that added the window cutout attribute.
      if (Build.VERSION.SDK_INT >= 28) {
         AppHelper.DisplayInfo.setCutoutMode(this.getWindow().getAttributes(), 1);
      }

   }
}
