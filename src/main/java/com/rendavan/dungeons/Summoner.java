/*
 * Battle unit with zero attack range that shows timed messages for 1000, asks the game to update
 * its spawn, and always returns 1 from advance.
 */
package com.rendavan.dungeons;

class Summoner extends BattleUnit {
	int counter;

	@Override
	int getAttackRange() {
		return 0;
	}

	void sendMessage(String msg) {
		Game.instance.renderer.showTimedMessage(msg, 1000);
	}

	void onSummon() {
		Game.instance.updateSpawn(this);
	}

	@Override
	int advance(long dt) {
		// The work is done by advance2; its result is not used, since 1 is returned for every dt.
		advance2(dt);
		return 1;
	}

	protected void missingImplementation() {
		throw new AbstractMethodError();
	}
}
