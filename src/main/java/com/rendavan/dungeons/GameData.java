/*
 * Plain holder for two integer counts, coins and gems.
 */
package com.rendavan.dungeons;

class GameData
{
	int coins;
	int gems;
}
