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
	 * Measures squared distance from the eye (accumTime, cameraTop) and returns other minus this, so
	 * farther entries sort first. cell and animatable must be non-null.
	 */
	public int compareDistance(NodeDistanceComparator nodeDistanceComparator) {
		float f = this.cell.originX + this.animatable.positionX - Game.instance.accumTime;
		float f2 = this.cell.originY + this.animatable.positionY - Game.instance.cameraTop;
		float f3 = nodeDistanceComparator.cell.originX + nodeDistanceComparator.animatable.positionX - Game.instance.accumTime;
		float f4 = nodeDistanceComparator.cell.originY + nodeDistanceComparator.animatable.positionY - Game.instance.cameraTop;
		return Float.compare(f3 * f3 + f4 * f4, f * f + f2 * f2);
	}
}
