/*
 * Matches a unit's type index against a table of Point32 rows and applies only the first matching
 * row. A non-negative posY becomes the spawn parameter of the unit's second entry, and a
 * non-negative posZ rescales its energy.
 */
package com.rendavan.dungeons;

class Renderer
{
	Point32 points[];
	
	Renderer(int size)
	{
		int i;
		
		points = new Point32[size];
		for (i=0; i<size; i++)
			points[i] = new Point32();
	}
	
	void applyEntry(CombatEntity unit)
	{
		int i,typeIndex;
		SpawnEntry entries[];
		SpawnEntry entry;
		
		for (i=0; i<points.length; i++)
		{
			typeIndex = Game.getIndexBits(unit.typeId);
			if (typeIndex == points[i].posX)
			{
				if (points[i].posY >= 0)
				{
					// Count 1 grows entries to two and moves to count 2. Count 2 only
					// updates the second entry's param.
					if (unit.entryCount == 1)
					{	// append subentry
						entries = new SpawnEntry[] { unit.entries[0],
							new SpawnEntry() };
						entry = entries[1];
						// The new entry starts one row after the first: a first startY of 4 gives
						// 5.
						entry.startY = entries[0].startY + 1;
						entry.spawnParam = points[i].posY;
						entry.startX = 2;
						entry.spawnType = 0;
						unit.entryCount = 2;
						unit.entries = entries;
					}
					else if (unit.entryCount == 2)
					{	// set subentry
						unit.entries[1].spawnParam = points[i].posY;
					}
				}
				if (points[i].posZ >= 0)
				{
					scaleEnergy(unit,
						points[i].posZ);
				}
				break;
			}
		}
	}
	
	/**
	 * Maps energy as a fraction of limit, clamped to 0..1, onto getDefaultLimit: energy 30, limit
	 * 60 and a default of 100 give 50.
	 */
	static void scaleEnergy(CombatEntity unit, int limit)
	{
		float t;
		
		t = ((float)unit.energy)/limit;
		if (t > 1) t = 1;
		else if (t < 0) t = 0;
		unit.energy = Math.round(t*unit.getDefaultLimit());
	}
}
