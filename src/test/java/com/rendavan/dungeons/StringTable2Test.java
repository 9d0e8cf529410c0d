/*
 * Checks how StringTable2.copyStrings fills the table's static fields from the static strings
 * array. It runs once with a full 616-entry array whose entry N reads "sN", and once with a
 * one-entry array. Both tests write the same static fields, so each sets up all the state it
 * reads.
 */
package com.rendavan.dungeons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * The loaded text table: every textN field holds entry N of the asset's string list, and the named
 * labels take the entries after 377.
 */
public class StringTable2Test {
   @Test
   public void eachFieldTakesItsOwnIndex() throws IllegalAccessException {
      // 616 entries reach webUrl at index 615, the highest index checked. Labelling each entry
      // "sN" lets every field show which index it was copied from.
      String[] strings = new String[616];
      for (int i = 0; i < strings.length; i++) {
         strings[i] = "s" + i;
      }
      StringTable2.strings = strings;
      StringTable2.copyStrings();
      int fields = 0;
      for (Field field : StringTable2.class.getDeclaredFields()) {
         String name = field.getName();
         if (name.matches("text[0-9]+")) {
            // substring(4) drops "text", so text42 must hold "s42".
            assertEquals(name, "s" + name.substring(4), field.get(null));
            fields++;
         }
      }
      // 378 fields means text0 through text377 with no gap, so BLOCKED, at 378, is the first named
      // label after them.
      assertEquals(378, fields);
      assertEquals("s378", StringTable2.BLOCKED);
      assertEquals("s615", StringTable2.webUrl);
   }

   @Test
   public void aShortTableStopsAtTheFirstMissingIndex() {
      // The fields are static, and the other test may already have filled them. Clearing both
      // keeps the asserts below from passing on values left over from that run.
      StringTable2.text0 = null;
      StringTable2.text377 = null;
      StringTable2.strings = new String[]{"only"};
      try {
         StringTable2.copyStrings();
         fail("a one-entry table cannot fill the table's fields");
      } catch (ArrayIndexOutOfBoundsException expected) {
         assertEquals("only", StringTable2.text0);
         assertNull(StringTable2.text377);
      }
   }
}
