/*
 * Holds an id and its links to related ids; -1 and null mark a missing link.
 */
package com.rendavan.dungeons;

class EntityOverride {
  int id;
  int ownerId = -1;
  int parentId = -1;
  int[] childIds = null;
  int targetId = -1;
  int nextId = -1;
  int[] linkIds = null;
}
