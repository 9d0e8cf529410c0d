/*
 * Item subclass adding value, count, kind and a name, with no behaviour.
 */
package com.rendavan.dungeons;

class NamedItem extends Item
{
    int value;
    int count;
    int kind;
    String name;
}
