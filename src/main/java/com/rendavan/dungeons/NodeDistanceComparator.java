package com.rendavan.dungeons;

final class NodeDistanceComparator
implements Comparable {
	Cell cell;
	Animatable animatable;
	int index;

	NodeDistanceComparator() {
	}

	@Override
	public int compareTo(Object object) {
		return this.compareDistance((NodeDistanceComparator)object);
	}

	void reset() {
		this.cell = null;
		this.animatable = null;
		this.index = 0;
	}

	/**
	 * Measures squared distance from the eye (eyeX, eyeY) and returns other minus this, so
	 * farther entries sort first. cell and animatable must be non-null.
	 */
	public int compareDistance(NodeDistanceComparator other) {
		float thisX = this.cell.originX + this.animatable.positionX - Game.instance.eyeX;
		float thisY = this.cell.originY + this.animatable.positionY - Game.instance.eyeY;
		float otherX = other.cell.originX + other.animatable.positionX - Game.instance.eyeX;
		float otherY = other.cell.originY + other.animatable.positionY - Game.instance.eyeY;
		return Float.compare(otherX * otherX + otherY * otherY, thisX * thisX + thisY * thisY);
	}
}
