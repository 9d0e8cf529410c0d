package com.rendavan.dungeons;

/**
 * The kind of unit that the script's damage command hits (Game.runCommands): its hp is
 * lowered but never left at 0 or below.
 */
abstract class Stand extends BattleUnit {
}
