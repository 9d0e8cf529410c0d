package com.rendavan.dungeons;

/** A card that holds up to nine child cards. */
class ComboBlock extends DungeonCard {
    DungeonCard[] children = new DungeonCard[9];

    @Override
	void dispose() {
        super.dispose();
        // Null sockets are skipped; children are disposed after the card itself.
        for (int i = 0; i < 9; i++) {
            if (children[i] != null) { children[i].dispose(); }
        }
    }

	@Override
	int getValue() {
        // Sums the card's own data.baseValue with each present child's value, recursively.
        int v = this.data.baseValue;
        for (int i = 0; i < 9; i++) {
            if (children[i] != null) { v += children[i].getValue(); }
        }
        return v;
    }

	protected void missingImplementation() {
		throw new AbstractMethodError();
	}
}
