/*
 * Holds one key-value pair with a Comparable key. Equality and hashing follow the Map.Entry rules,
 * so it compares equal to any Map.Entry with equal parts. Pairs are ordered by key alone. setValue
 * calls r1.i with the stored f before it swaps in the new value.
 */
package com.google.android.gms.internal.play_billing;

import java.util.Map;

final class l1 implements Map.Entry, Comparable {
   private final Comparable d;
   private Object e;
   final r1 f;

   /**
    * Null-safe equality: two nulls are equal, null and non-null are not, and otherwise
    * first.equals(second) decides.
    */
   private static final boolean f(Object first, Object second) {
      boolean result = true;
      if(first == null) {
         if(second != null) {
            result = false;
         }

         return result;
      } else {
         return first.equals(second);
      }
   }

   @Override
   public final int compareTo(Object other) {
      // The argument must be an l1 or the cast throws ClassCastException; values are ignored, so
      // two pairs with equal keys compare as 0.
      return this.d.compareTo(((l1)other).d);
   }

   public final Comparable e() {
      return this.d;
   }

   @Override
   public final boolean equals(Object other) {
      if(other == this) {
         return true;
      } else if(!(other instanceof Map.Entry)) {
         return false;
      } else {
         Map.Entry entry = (Map.Entry)other;
         return f(this.d, entry.getKey()) && f(this.e, entry.getValue());
      }
   }

   @Override
   public final Object getKey() {
      return this.d;
   }

   @Override
   public final Object getValue() {
      return this.e;
   }

   @Override
   public final int hashCode() {
      int valueHash = 0;
      Comparable key = this.d;
      int keyHash;
      if(key == null) {
         keyHash = 0;
      } else {
         keyHash = key.hashCode();
      }

      Object value = this.e;
      if(value != null) {
         valueHash = value.hashCode();
      }

      // A null key or value hashes as 0; for example, key hash 6 and value hash 3 give 6 ^ 3 = 5.
      return keyHash ^ valueHash;
   }

   @Override
   public final Object setValue(Object newValue) {
      // This runs before the assignment, so if r1.i throws, the old value stays in place.
      r1.i(this.f);
      Object oldValue = this.e;
      this.e = newValue;
      return oldValue;
   }

   @Override
   public final String toString() {
      StringBuilder builder = new StringBuilder();
      String keyText = String.valueOf(this.d);
      builder.append(keyText);
      builder.append("=");
      String valueText = String.valueOf(this.e);
      builder.append(valueText);
      return builder.toString();
   }

   l1(r1 map, Comparable key, Object value) {
      this.f = map;
      this.d = key;
      this.e = value;
   }
}
