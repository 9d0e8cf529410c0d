/*
 * Checks that a WaypointIcon's image level picks the drawable it shows. Levels 0 and 1 share one
 * image, 2, 3 and 4 each differ from the level before, and 5 shares level 4's image.
 */
package com.rendavan.dungeons;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.graphics.drawable.Drawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WaypointIconTest {
   private static Drawable shownAt(WaypointIcon icon, int level) {
      icon.setImageLevel(level);
      // getCurrent gives the drawable now shown, which a container drawable chooses by the level
      // just set.
      return icon.getDrawable().getCurrent();
   }

   @Test
   public void levelsPickTheirMarkerImage() {
      WaypointIcon icon = new WaypointIcon(RuntimeEnvironment.getApplication());
      Drawable first = shownAt(icon, 0);
      assertSame(first, shownAt(icon, 1));
      Drawable second = shownAt(icon, 2);
      Drawable third = shownAt(icon, 3);
      Drawable fourth = shownAt(icon, 4);
      assertSame(fourth, shownAt(icon, 5));
      // Only neighbouring levels are compared, so first and third, or first and fourth, could
      // still be one image.
      assertNotSame(first, second);
      assertNotSame(second, third);
      assertNotSame(third, fourth);
   }
}
