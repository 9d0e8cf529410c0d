/*
 * Holds a region id, its size and its tile, edge and corner arrays.
 */
package com.rendavan.dungeons;

class RegionData {
  int regionId;

  int width;

  int height;

  int[] tiles;

  int[] edges;
  
  int[] corners;
}
