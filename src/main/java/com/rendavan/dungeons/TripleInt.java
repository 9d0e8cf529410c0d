/*
 * Plain holder for three integer fields.
 */
package com.rendavan.dungeons;

class TripleInt {
  int first;
  int second;
  int third;
}
