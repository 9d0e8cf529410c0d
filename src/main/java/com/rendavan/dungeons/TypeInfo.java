/*
 * Holds an id and an int array, with no logic of its own.
 */
package com.rendavan.dungeons;

class TypeInfo {
  int id;

  int[] values;
}
