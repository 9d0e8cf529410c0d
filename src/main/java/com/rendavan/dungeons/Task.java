/*
 * Abstract unit of work with a single execute method for subclasses to supply.
 */
package com.rendavan.dungeons;

abstract class Task {
	abstract void execute();
}
