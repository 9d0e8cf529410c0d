package com.rendavan.dungeons;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Insets;
import android.graphics.Rect;
import android.media.AudioTrack;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.SystemClock;
import android.view.DisplayCutout;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.util.DataSource;

/**
 * What Android does for the game, and no more: MainActivity built as Android builds it, its GL
 * view given the flags of a focused window with a surface, the renderer called as the GL thread
 * calls it (surface created, changed, then a frame every 16 ms of wall time), each audio asset the
 * game opens given a track, a validated network connection, and the player's input delivered to
 * the view. The pom's argLine points HTTP(S) at a closed port of this machine, so every connection
 * the program opens is refused there.
 */
class Host {
   static final long FRAME_MS = 16;
   /** The proxy setting of the argLine. */
   private static final ProxySelector LOCAL_PORT = ProxySelector.getDefault();

   final ActivityController<MainActivity> controller;
   final MainActivity activity;
   final GameGLView view;
   final GameRenderer renderer;
   private final int width;
   private final int height;
   private int dialogsShown;
   /** The connections refused at the local port since the last report. */
   private final List<String> refused = Collections.synchronizedList(new ArrayList<String>());
   private final Set<Dialog> dialogsOpen = new HashSet<Dialog>();
   /** The audio output the music was last written to. */
   private volatile AudioTrack music;
   private String musicShown = "none";
   private String barsShown;

   Host(int width, int height) {
      if (!"127.0.0.1".equals(System.getProperty("https.proxyHost"))) {
         throw new IllegalStateException("HTTPS is not pointed at this machine: run through Maven (the pom's argLine)");
      }
      ProxySelector.setDefault(new ProxySelector() {
         @Override
         public List<Proxy> select(URI uri) {
            return LOCAL_PORT.select(uri);
         }

         @Override
         public void connectFailed(URI uri, SocketAddress address, IOException e) {
            InetSocketAddress port = (InetSocketAddress) address;
            refused.add(port.getHostString() + ":" + port.getPort() + " " + e.getMessage());
         }
      });
      network(true);
      this.width = width;
      this.height = height;
      // -Dfiles names a folder that stands for the app's files between runs: copied in first.
      copyFiles(System.getProperty("files"), RuntimeEnvironment.getApplication().getFilesDir());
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
      ShadowAudioTrack.addAudioDataListener((track, data, format) -> music = track);
      controller = Robolectric.buildActivity(MainActivity.class).setup();
      activity = controller.get();
      view = findView(activity.getWindow().getDecorView());
      view.requestFocus();
      view.onWindowFocusChanged(true);
      view.surfaceFlags |= 2;
      renderer = new GameRenderer(activity, view);
      renderer.onSurfaceCreated(null, null);
      renderer.onSurfaceChanged(null, width, height);
   }

   /** The app's files back to the -Dfiles folder, as the next run finds them. */
   void keepFiles() {
      String folder = System.getProperty("files");
      if (folder != null) {
         copyFiles(RuntimeEnvironment.getApplication().getFilesDir().getPath(), new File(folder));
      }
   }

   private static void copyFiles(String from, File to) {
      File[] files = from == null ? null : new File(from).listFiles(File::isFile);
      for (File file : files == null ? new File[0] : files) {
         try {
            to.mkdirs();
            Files.copy(file.toPath(), new File(to, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
         } catch (IOException e) {
            throw new RuntimeException(e);
         }
      }
   }

   static GameGLView findView(View view) {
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

   /**
    * The device's connection: validated internet, or none. A network that comes up is announced to
    * the callbacks registered for one, as Android announces it.
    */
   void network(boolean on) {
      ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkCapabilities capabilities = null;
      if (on) {
         capabilities = ShadowNetworkCapabilities.newInstance();
         shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
         shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
      }
      shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
      if (on) {
         for (ConnectivityManager.NetworkCallback callback : new ArrayList<ConnectivityManager.NetworkCallback>(shadowOf(manager).getNetworkCallbacks())) {
            callback.onAvailable(manager.getActiveNetwork());
         }
      }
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

   /** Frames until done holds, for at most 20 s of wall time. */
   void runUntil(BooleanSupplier done) {
      for (int i = 0; i < 80 && !done.getAsBoolean(); i++) {
         run(250);
      }
   }

   /** Frames until the game is in state, for at most 20 s of wall time. */
   void runUntil(int state) {
      runUntil(() -> Game.instance.pendingMode == state);
   }

   /** Whether the last frame drew text. */
   static boolean drawn(String text) {
      return GlRenderer.drawnTexts.stream().anyMatch(drawn -> drawn.endsWith(": " + text));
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
    * or "text WORDS", in screen pixels; "network on|off" for the connection; "press LABEL" for a
    * dialog's button; "pause", "resume", "stop", "start" and "destroy" for the activity; "context"
    * for a lost GL context made anew; "cutout L TOP BOTTOM" for the window insets of a display with
    * a cutout. Blank lines and lines from # on are skipped.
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
         case "network":
            network(args[0].equals("on"));
            break;
         case "press":
            // A button of a shown Android dialog, by its text.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
               View button = findButton(dialog.getWindow().getDecorView(), words[1]);
               if (button != null) {
                  button.performClick();
               }
            }
            break;
         case "pause":
            controller.pause();
            break;
         case "resume":
            controller.resume();
            break;
         case "context":
            // The GL thread lost its context: it makes a new one and calls the renderer as at first.
            renderer.onSurfaceCreated(null, null);
            renderer.onSurfaceChanged(null, width, height);
            break;
         case "stop":
            controller.stop();
            break;
         case "start":
            controller.restart();
            break;
         case "cutout":
            // A display whose cutout reaches LEFT pixels in from the left edge over rows TOP to BOTTOM.
            int left = Integer.parseInt(args[0]);
            Rect area = new Rect(0, Integer.parseInt(args[1]), left, Integer.parseInt(args[2]));
            view.dispatchApplyWindowInsets(new WindowInsets.Builder().setDisplayCutout(
                  new DisplayCutout(Insets.of(left, 0, 0, 0), area, null, null, null)).build());
            break;
         case "destroy":
            controller.destroy();
            break;
         default:
            return false;
      }
      run(250);
      return true;
   }

   /**
    * The game state, the texts the last frame drew, the party, the Android dialogs shown or closed
    * and the connections refused since the last report, and the music and the system bars when
    * they changed.
    */
   List<String> report() {
      List<String> lines = new ArrayList<String>();
      Game game = Game.instance;
      lines.add("state " + (game == null ? "none" : String.valueOf(game.pendingMode)) + (view.isFullyActive() ? "" : " paused"));
      if (game != null && game.entityList.slotCount > 0) {
         String party = "  party in layer " + game.focusCell.kind + " chunk " + game.focusCell.level
               + " at " + game.posX + "," + game.posY + " facing " + game.dirX + "," + game.dirY;
         for (int i = 0; i < game.entityList.slotCount; i++) {
            GameState member = game.entityList.slots[i];
            party += "; " + member.name + " hp " + member.hp + " energy " + member.energy
                  + (member.slotHand == null ? "" : " holding " + member.slotHand.data.label);
         }
         DungeonCard held = game.entityList.held;
         lines.add(party + "; hand " + (held == null ? "empty" : held.data.label));
         // A door's or chest's step: 0 closed, 1 opening, 2 open, 3 closing.
         for (Object door : game.focusCell.turrets) {
            lines.add("  door " + ((Door) door).typeId + " step " + ((Door) door).getState());
         }
         for (Object chest : game.focusCell.sensors) {
            lines.add("  chest step " + ((LeverMachine) chest).getState());
         }
         for (Object cell : game.level.children) {
            for (Object unit : ((Cell) cell).units) {
               lines.add("  unit " + unit.getClass().getSimpleName() + " in chunk " + ((Cell) cell).level + " hp " + ((BattleUnit) unit).hp);
            }
         }
         if (game.activeLayer != null) {
            Step step = game.activeLayer.current;
            lines.add("  tutorial step " + (step == null ? "none" : step.getClass().getSimpleName()));
         }
      }
      for (String text : GlRenderer.drawnTexts) {
         lines.add("  text " + text);
      }
      // The music and the system bars are told when they change.
      String sound = music == null ? "none" : music.getState() == AudioTrack.STATE_INITIALIZED ? "playing" : "stopped";
      if (!sound.equals(musicShown)) {
         lines.add("  music " + sound);
         musicShown = sound;
      }
      if (!activity.isDestroyed()) {
         int visible = activity.getWindow().getInsetsController().getRequestedVisibleTypes();
         String bars = (visible & WindowInsets.Type.navigationBars()) == 0 ? "hidden"
               : (visible & WindowInsets.Type.statusBars()) == 0 ? "status hidden" : "shown";
         if (!bars.equals(barsShown)) {
            lines.add("  system bars " + bars);
            barsShown = bars;
         }
      }
      List<Dialog> dialogs = ShadowDialog.getShownDialogs();
      for (; dialogsShown < dialogs.size(); dialogsShown++) {
         lines.add("  dialog" + texts(dialogs.get(dialogsShown).getWindow().getDecorView()));
         dialogsOpen.add(dialogs.get(dialogsShown));
      }
      for (Dialog dialog : new ArrayList<Dialog>(dialogsOpen)) {
         if (!dialog.isShowing()) {
            lines.add("  dialog closed");
            dialogsOpen.remove(dialog);
         }
      }
      if (activity.isFinishing()) {
         lines.add("  finishing");
      }
      synchronized (refused) {
         for (String connection : refused) {
            lines.add("  refused " + connection);
         }
         refused.clear();
      }
      return lines;
   }

   private static View findButton(View view, String text) {
      if (view instanceof Button && view.isShown() && ((TextView) view).getText().toString().equals(text)) {
         return view;
      }
      if (view instanceof ViewGroup) {
         for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findButton(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
               return found;
            }
         }
      }
      return null;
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
