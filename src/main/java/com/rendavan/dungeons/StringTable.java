/*
 * Named holder for three string arrays left null until assigned.
 */
package com.rendavan.dungeons;

class StringTable
{
	String[] lines;
	String[] tags;
	String[] options;

	String name;

	StringTable(String name)
	{
		this.name = name;
	}
}
