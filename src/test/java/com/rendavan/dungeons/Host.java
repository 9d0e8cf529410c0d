package com.rendavan.dungeons;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/**
 * What Android does for the game, and no more: MainActivity built as Android builds it, its GL
 * view given the flags of a focused window with a surface, the renderer called as the GL thread
 * calls it (surface created, changed, then a frame every 16 ms of wall time), each audio asset the
 * game opens given a track, and the player's input delivered to the view.
 */
class Host {
   static final long FRAME_MS = 16;

   final MainActivity activity;
   final GameGLView view;
   final GameRenderer renderer;
   private int dialogsShown;

   Host(int width, int height) {
      // The media shadows parse no file: every audio asset opened gets one stereo track.
      final Set<String> tracks = new HashSet<String>();
      DataSource.setFileDescriptorTransform((descriptor, offset) -> {
         String key = "asset@" + offset;
         if (tracks.add(key)) {
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(key),
                  MediaFormat.createAudioFormat("audio/vorbis", 44100, 2), new byte[64]);
         }
         return key;
      });
      activity = Robolectric.buildActivity(MainActivity.class).setup().get();
      view = findView(activity.getWindow().getDecorView());
      view.requestFocus();
      view.onWindowFocusChanged(true);
      view.surfaceFlags |= 2;
      renderer = new GameRenderer(activity, view);
      renderer.onSurfaceCreated(null, null);
      renderer.onSurfaceChanged(null, width, height);
   }

   private static GameGLView findView(View view) {
      if (view instanceof GameGLView) {
         return (GameGLView) view;
      }
      if (view instanceof ViewGroup) {
         ViewGroup group = (ViewGroup) view;
         for (int i = 0; i < group.getChildCount(); i++) {
            GameGLView found = findView(group.getChildAt(i));
            if (found != null) {
               return found;
            }
         }
      }
      return null;
   }

   /** Frames for ms of wall time; the UI thread runs what was posted to it after each. */
   void run(long ms) {
      long end = System.currentTimeMillis() + ms;
      do {
         long next = System.currentTimeMillis() + FRAME_MS;
         renderer.onDrawFrame(null);
         shadowOf(Looper.getMainLooper()).idle();
         long rest = next - System.currentTimeMillis();
         if (rest > 0) {
            SystemClock.sleep(rest);
         }
      } while (System.currentTimeMillis() < end);
   }

   /** Frames until the game is in state, for at most 20 s of wall time. */
   void runUntil(int state) {
      for (int i = 0; i < 80 && Game.instance.pendingMode != state; i++) {
         run(250);
      }
   }

   private void touch(int action, float x, float y) {
      long now = SystemClock.uptimeMillis();
      MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
      view.onTouchEvent(event);
      event.recycle();
      run(FRAME_MS);
   }

   private void key(KeyEvent down, KeyEvent up) {
      view.onKeyPreIme(down.getKeyCode(), down);
      activity.dispatchKeyEvent(down);
      activity.dispatchKeyEvent(up);
   }

   /**
    * One line of input: "wait MS", "tap X Y", "drag X1 Y1 X2 Y2", "key CODE" (an Android key code)
    * or "text WORDS"; screen pixels. Blank lines and lines from # on are skipped.
    */
   boolean play(String line) {
      String[] words = line.replaceAll("#.*", "").trim().split("\\s+", 2);
      String[] args = words.length > 1 ? words[1].split("\\s+") : new String[0];
      switch (words[0]) {
         case "wait":
            run(Long.parseLong(args[0]));
            return true;
         case "tap":
            touch(MotionEvent.ACTION_DOWN, Float.parseFloat(args[0]), Float.parseFloat(args[1]));
            touch(MotionEvent.ACTION_UP, Float.parseFloat(args[0]), Float.parseFloat(args[1]));
            break;
         case "drag":
            float x = Float.parseFloat(args[0]);
            float y = Float.parseFloat(args[1]);
            float toX = Float.parseFloat(args[2]);
            float toY = Float.parseFloat(args[3]);
            touch(MotionEvent.ACTION_DOWN, x, y);
            for (int step = 1; step <= 8; step++) {
               touch(MotionEvent.ACTION_MOVE, x + (toX - x) * step / 8, y + (toY - y) * step / 8);
            }
            touch(MotionEvent.ACTION_UP, toX, toY);
            break;
         case "key":
            int code = Integer.parseInt(args[0]);
            key(new KeyEvent(KeyEvent.ACTION_DOWN, code), new KeyEvent(KeyEvent.ACTION_UP, code));
            break;
         case "text":
            KeyEvent[] events = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(words[1].toCharArray());
            for (int i = 0; i + 1 < events.length; i += 2) {
               key(events[i], events[i + 1]);
            }
            break;
         default:
            return false;
      }
      run(250);
      return true;
   }

   /** The game state, the texts the last frame drew and the Android dialogs shown since the last report. */
   List<String> report() {
      List<String> lines = new ArrayList<String>();
      Game game = Game.instance;
      lines.add("state " + (game == null ? "none" : String.valueOf(game.pendingMode)));
      if (game != null && game.entityList != null && game.focusCell != null) {
         String party = "  party in layer " + game.focusCell.kind + " chunk " + game.focusCell.level
               + " at " + game.posX + "," + game.posY + " facing " + game.dirX + "," + game.dirY;
         for (int i = 0; i < game.entityList.slotCount; i++) {
            party += "; " + game.entityList.slots[i].name + " hp " + game.entityList.slots[i].hp + " energy " + game.entityList.slots[i].energy;
         }
         DungeonCard held = game.entityList.held;
         lines.add(party + "; hand " + (held == null ? "empty" : held.data.label));
         for (Object cell : game.level.children) {
            for (Object unit : ((Cell) cell).units) {
               lines.add("  unit " + unit.getClass().getSimpleName() + " in chunk " + ((Cell) cell).level + " hp " + ((BattleUnit) unit).hp);
            }
         }
      }
      for (String text : GlRenderer.drawnTexts) {
         lines.add("  text " + text);
      }
      List<Dialog> dialogs = ShadowDialog.getShownDialogs();
      for (; dialogsShown < dialogs.size(); dialogsShown++) {
         lines.add("  dialog" + texts(dialogs.get(dialogsShown).getWindow().getDecorView()));
      }
      return lines;
   }

   private static String texts(View view) {
      String found = "";
      if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
         found = " \"" + ((TextView) view).getText() + "\"";
      }
      if (view instanceof ViewGroup) {
         for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            found += texts(((ViewGroup) view).getChildAt(i));
         }
      }
      return found;
   }
}
