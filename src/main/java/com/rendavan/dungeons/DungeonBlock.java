/*
 * Subtype of SizedEntry that declares no members of its own.
 */
package com.rendavan.dungeons;

class DungeonBlock extends SizedEntry
{
}
