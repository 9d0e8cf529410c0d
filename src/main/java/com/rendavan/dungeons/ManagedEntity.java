/*
 * Abstract subclass of Item that adds no members of its own.
 */
package com.rendavan.dungeons;

abstract class ManagedEntity extends Item {}
