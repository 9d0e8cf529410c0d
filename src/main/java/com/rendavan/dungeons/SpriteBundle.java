/*
 * Groups a renderer, an action-slot table, a slot matcher and a material table.
 */
package com.rendavan.dungeons;

class SpriteBundle {
  Renderer renderer;
  ActionSlotTable animator;
  SlotMatcher collider;
  MaterialTable physics;
}
