/*
 * Abstract subtype of BaseBody that adds no fields or methods.
 */
package com.rendavan.dungeons;

abstract class BaseHazard extends BaseBody
{
}
