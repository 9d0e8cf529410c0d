/*
 * Chains effects through next so resetState and setAmount cascade to every later node; bump allows
 * three attempts, and nodeAt walks forward through the chain.
 */
package com.rendavan.dungeons;

abstract class ChainedState extends ScaledEffect {
	ChainedState next;

	@Override
	void resetState() {
		super.resetState();
		if(this.next != null) {
			this.next.resetState();
		}

	}

	@Override
	int bump() {
		++attempts;
		if(attempts >= 3) {
			return this.next != null?3:1;
		} else {
			return 2;
		}
	}

	@Override
	void setAmount(int depth) {
		super.setAmount(depth);
		if(this.next != null) {
			// the next node goes one 0x10000 step further
			int nextDepth = (depth & -65536) + 65536;
			this.next.setAmount(nextDepth);
		}

	}

	ChainedState nodeAt(int steps) {
		ChainedState node = this;

		for(int step = 0; step < steps && node != null; node = node.next) {
			++step;
		}

		return node;
	}
}
