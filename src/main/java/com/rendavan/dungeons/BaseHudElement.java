/*
 * Abstract subclass of BaseBody that adds no members of its own.
 */
package com.rendavan.dungeons;

abstract class BaseHudElement extends BaseBody {}
