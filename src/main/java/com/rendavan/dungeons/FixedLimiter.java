package com.rendavan.dungeons;

/**
 * Keeps CombatEntity's starting energy and limit of 20 at every level.
 */
class FixedLimiter extends CombatEntity {
}
