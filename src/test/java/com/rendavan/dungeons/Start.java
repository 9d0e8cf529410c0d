package com.rendavan.dungeons;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): the game from MainActivity under its host, with the player's input
 * read from the file that -Dinput names; -Dsize gives the surface, 1280x720 by default. After
 * each input it prints the game state and what the frame shows. Not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
   @Test
   public void run() throws Exception {
      String[] size = System.getProperty("size", "1280x720").split("x");
      Host host = new Host(Integer.parseInt(size[0]), Integer.parseInt(size[1]));
      for (String line : Files.readAllLines(Paths.get(System.getProperty("input")))) {
         if (host.play(line)) {
            System.out.println("> " + line.trim());
            for (String shown : host.report()) {
               System.out.println(shown);
            }
         }
      }
      host.keepFiles();
   }
}
