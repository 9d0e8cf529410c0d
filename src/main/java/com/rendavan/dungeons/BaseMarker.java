/*
 * Declares an empty abstract base type with no fields or methods of its own.
 */
package com.rendavan.dungeons;

abstract class BaseMarker {
}
