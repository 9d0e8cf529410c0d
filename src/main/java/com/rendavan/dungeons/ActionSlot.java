package com.rendavan.dungeons;

/**
 * One entry of a per-type table: units or records of typeCode get spawnParam.
 */
class ActionSlot {
	int typeCode;
	int spawnParam;
}
