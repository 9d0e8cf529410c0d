/*
 * Field holder for one level's records: an id, arrays of typed records and several single entries.
 * ChunkData.findByKey hands instances of it to ItemData.applyUpdate.
 */
package com.rendavan.dungeons;

class LevelData {
   int id;
   RawRecord[] tiles;
   GridPosition[] doors;
   Size[] switches;
   Point3[] spawns;
   ColorValue[] traps;
   ItemSlot[] springs;
   Extent[] lifts;
   TimedTrigger[] keys;
   Slot2 player;
   Loader music;
   BoundsRecord[] chests;
   Projectile2[] pickups;
   Entity2[] portals;
   MapChunk[] signs;
   Rect3[] gates;
   BarState[] blocks;
   CharacterStats scene;
   Stats3[] triggers;
   FloatRect script;
}
