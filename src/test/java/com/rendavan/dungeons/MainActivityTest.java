/*
 * Runs MainActivity.onCreate under Robolectric and checks the two files it leaves in the app's
 * files directory. The first test reads only the tag and format number at the front of each file.
 * The second test changes the settings and a flag entry through GameSave and writes them. It then
 * destroys the activity and checks that a new activity reads the same values and save id back.
 */
package com.rendavan.dungeons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Game.cfg (settings) and Game.reg (install id and save record), as MainActivity.onCreate leaves them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
   /** The four-letter tag and the format number that follows it. */
   private static String header(File file) throws IOException {
      // The stream is closed in the finally block, so a file too short for readFully, which
      // throws, still releases it.
      DataInputStream in = new DataInputStream(new FileInputStream(file));
      try {
         byte[] tag = new byte[4];
         in.readFully(tag);
         // DataInputStream.readInt reads the four bytes big-endian, and the number is appended in
         // decimal after a space.
         return new String(tag, "US-ASCII") + " " + in.readInt();
      } finally {
         in.close();
      }
   }

   @Test
   public void firstStartWritesSettingsAndSaveRecord() throws IOException {
      MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
      File files = activity.getFilesDir();
      assertEquals("GCFG 16777217", header(new File(files, "Game.cfg")));
      assertEquals("GREG 6488064", header(new File(files, "Game.reg")));
   }

   @Test
   public void nextStartReadsBackWhatWasWritten() {
      ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).create();
      MainActivity activity = first.get();
      GameSave save = activity.getDisplayConfig();
      save.volume = 0.25f;
      // Music is flipped rather than set, so the check below holds whatever default the first
      // start chose.
      save.musicEnabled = !save.musicEnabled;
      save.controlMode = 2;
      save.scaleMode = 3;
      save.resourceCount = 720;
      save.bonusCount = 2;
      save.sizeTier = 3;
      save.tutorialDone = false;
      // The settings are written here, while the flag entry is stored by its own call, which also
      // takes the activity.
      save.writeConfig(activity);
      save.setFlagEntry(activity, 5, true);
      String id = save.getSaveId();
      // The second activity is built only after this one is destroyed and gets its own GameSave
      // through getDisplayConfig.
      first.destroy();

      GameSave next = Robolectric.buildActivity(MainActivity.class).create().get().getDisplayConfig();
      assertEquals(0.25f, next.volume, 0.0f);
      assertEquals(save.musicEnabled, next.musicEnabled);
      assertEquals(2, next.controlMode);
      assertEquals(3, next.scaleMode);
      assertEquals(720, next.resourceCount);
      assertEquals(2, next.bonusCount);
      assertEquals(3, next.sizeTier);
      assertFalse(next.tutorialDone);
      // The one-element array is filled as an out parameter, and the boolean result tells whether
      // an entry was found.
      int[] flag = new int[1];
      assertTrue(next.tryGetFlagValue(flag));
      assertEquals(5, flag[0]);
      assertEquals(id, next.getSaveId());
   }
}
