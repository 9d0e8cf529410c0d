package com.rendavan.dungeons;

/**
 * One spendable attribute of a tier: its display name and description, and in kind the number of
 * points that fill it (GameState.spendTierPoint compares the spent count against kind).
 */
class Attribute {
    String name;
    String description;
    int kind;

    Attribute(String name, String description, int kind) {
        this.name = name;
        this.description = description;
        this.kind = kind;
    }
}
