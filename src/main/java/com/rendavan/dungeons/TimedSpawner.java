/*
 * Abstract BattleUnit with a delay range of 500 to 1000 by default and an index that starts at -1.
 */
package com.rendavan.dungeons;

abstract class TimedSpawner extends BattleUnit {
  int maxDelay = 1000;
  int minDelay = 500;
  int currentIndex = -1;
}
