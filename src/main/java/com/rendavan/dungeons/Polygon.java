/*
 * Node2 of kind 5 holding a Spawn and three Vertex records, each a start point, end point and
 * speed.
 */
package com.rendavan.dungeons;

class Polygon extends Node2 {
   Spawn bounds = new Spawn();
   Polygon.Vertex[] vertices = new Polygon.Vertex[]{new Polygon.Vertex(), new Polygon.Vertex(), new Polygon.Vertex()};

   @Override
   int getKind() {
      return 5;
   }

   class Vertex {
      float startX;
      float startY;
      float endX;
      float endY;
      float speed;
   }
}
