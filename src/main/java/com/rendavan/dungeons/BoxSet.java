/*
 * Tests a fixed set of boxes as one shape against a point with a radius, a 2D point, or a ray
 * segment. The matrix tests read a 4x4 array with translation at indices 12 to 14. They turn boxes
 * in the xy plane using elements 0, 1, 4 and 5 only, so z is just shifted. Each test rebuilds a
 * box's axis-aligned xy bounds from its four turned corners before comparing.
 */
package com.rendavan.dungeons;

class BoxSet extends ShapeTest {
	Box[] boxes;

	/**
	 * Every slot gets a Box, so the tests never meet null; with count 0 the overlap tests return
	 * false and findDistance returns -1.
	 */
	BoxSet(final int count) {
		this.boxes = new Box[count];
		for (int i = 0; i < count; ++i) {
			this.boxes[i] = new Box();
		}
	}

	/**
	 * True when the cube of half-side radius around the point overlaps a box; strict comparisons
	 * leave out boxes that only touch it. The point is shifted once by the translation instead of
	 * shifting each box.
	 */
	@Override
	boolean intersects(float x, float y, float z, final float radius, final float[] matrix) {
		final int length = this.boxes.length;
		x -= matrix[12];
		y -= matrix[13];
		z -= matrix[14];
		for (int i = 0; i < length; ++i) {
			final Box box = this.boxes[i];
			// Corner (minX, minY) turns into (ax + cx, ay + cy); the other three corners pair bx
			// with cx, bx with dx, and ax with dx in the same way.
			final float ax = box.minX * matrix[0];
			final float ay = box.minX * matrix[1];
			final float bx = box.maxX * matrix[0];
			final float by = box.maxX * matrix[1];
			final float cx = box.minY * matrix[4];
			final float cy = box.minY * matrix[5];
			final float dx = box.maxY * matrix[4];
			final float dy = box.maxY * matrix[5];
			// bounds of the transformed corners in the xy plane
			float lowX = ax + cx;
			float lowY = ay + cy;
			float highX = cx + bx;
			float highY = cy + by;
			// The first two corners seed the range in order, so each later corner can widen only
			// one side, which is why an else-if is enough. Example: elements 0, 1, 4, 5 set to 0,
			// 1, -1, 0 (a quarter turn) on x 0..2, y 0..1 give x -1..0 and y 0..2.
			if (highX < lowX) {
				final float swap = lowX;
				lowX = highX;
				highX = swap;
			}
			if (highY < lowY) {
				final float swap = lowY;
				lowY = highY;
				highY = swap;
			}
			final float cornerX = bx + dx;
			final float cornerY = by + dy;
			if (cornerX < lowX) {
				lowX = cornerX;
			} else if (cornerX > highX) {
				highX = cornerX;
			}
			if (cornerY < lowY) {
				lowY = cornerY;
			} else if (cornerY > highY) {
				highY = cornerY;
			}
			final float otherX = ax + dx;
			final float otherY = ay + dy;
			if (otherX < lowX) {
				lowX = otherX;
			} else if (otherX > highX) {
				highX = otherX;
			}
			if (otherY < lowY) {
				lowY = otherY;
			} else if (otherY > highY) {
				highY = otherY;
			}
			// z uses the box's own bounds, since the matrix does not turn z and the translation is
			// already off the point.
			if (x + radius > lowX && x - radius < highX && y + radius > lowY && y - radius < highY && z + radius > box.minZ && z - radius < box.maxZ) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The xy test of intersects without z, so a box matches at any height.
	 */
	@Override
	boolean containsPoint(float x, float y, final float radius, final float[] matrix) {
		final int length = this.boxes.length;
		x -= matrix[12];
		y -= matrix[13];
		for (int i = 0; i < length; ++i) {
			final Box box = this.boxes[i];
			final float ax = box.minX * matrix[0];
			final float ay = box.minX * matrix[1];
			final float bx = box.maxX * matrix[0];
			final float by = box.maxX * matrix[1];
			final float cx = box.minY * matrix[4];
			final float cy = box.minY * matrix[5];
			final float dx = box.maxY * matrix[4];
			final float dy = box.maxY * matrix[5];
			// bounds of the transformed corners in the xy plane
			float lowX = ax + cx;
			float lowY = ay + cy;
			float highX = cx + bx;
			float highY = cy + by;
			if (highX < lowX) {
				final float swap = lowX;
				lowX = highX;
				highX = swap;
			}
			if (highY < lowY) {
				final float swap = lowY;
				lowY = highY;
				highY = swap;
			}
			final float cornerX = bx + dx;
			final float cornerY = by + dy;
			if (cornerX < lowX) {
				lowX = cornerX;
			} else if (cornerX > highX) {
				highX = cornerX;
			}
			if (cornerY < lowY) {
				lowY = cornerY;
			} else if (cornerY > highY) {
				highY = cornerY;
			}
			final float otherX = ax + dx;
			final float otherY = ay + dy;
			if (otherX < lowX) {
				lowX = otherX;
			} else if (otherX > highX) {
				highX = otherX;
			}
			if (otherY < lowY) {
				lowY = otherY;
			} else if (otherY > highY) {
				highY = otherY;
			}
			if (x + radius > lowX && x - radius < highX && y + radius > lowY && y - radius < highY) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Uses the stored bounds with no matrix.
	 */
	@Override
	boolean containsBox(final float x, float y, final float radius) {
		for (int length = this.boxes.length, i = 0; i < length; ++i) {
			final Box box = this.boxes[i];
			if (x + radius > box.minX && x - radius < box.maxX && y + radius > box.minY && y - radius < box.maxY) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Keeps the smallest non-negative rayBoxHit result over the boxes. Each box is moved into
	 * world space by adding the translation to its turned bounds.
	 */
	@Override
	float findDistance(final float fromX, final float fromY, final float fromZ, final float toX, final float toY, final float toZ, final float posX, final float posY, final float posZ, final float[] matrix) {
		final int length = this.boxes.length;
		// -1 means no hit. Negative distances from rayBoxHit are never taken as nearest.
		float nearest = -1.0f;
		for (int i = 0; i < length; ++i) {
			final Box box = this.boxes[i];
			final float ax = box.minX * matrix[0];
			final float ay = box.minX * matrix[1];
			final float bx = box.maxX * matrix[0];
			final float by = box.maxX * matrix[1];
			final float cx = box.minY * matrix[4];
			final float cy = box.minY * matrix[5];
			final float dx = box.maxY * matrix[4];
			final float dy = box.maxY * matrix[5];
			// bounds of the transformed corners in the xy plane
			float lowX = ax + cx;
			float lowY = ay + cy;
			float highX = cx + bx;
			float highY = cy + by;
			if (highX < lowX) {
				final float swap = lowX;
				lowX = highX;
				highX = swap;
			}
			if (highY < lowY) {
				final float swap = lowY;
				lowY = highY;
				highY = swap;
			}
			final float cornerX = bx + dx;
			final float cornerY = by + dy;
			if (cornerX < lowX) {
				lowX = cornerX;
			} else if (cornerX > highX) {
				highX = cornerX;
			}
			if (cornerY < lowY) {
				lowY = cornerY;
			} else if (cornerY > highY) {
				highY = cornerY;
			}
			final float otherX = ax + dx;
			final float otherY = ay + dy;
			if (otherX < lowX) {
				lowX = otherX;
			} else if (otherX > highX) {
				highX = otherX;
			}
			if (otherY < lowY) {
				lowY = otherY;
			} else if (otherY > highY) {
				highY = otherY;
			}
			final float minX = lowX + matrix[12];
			final float minY = lowY + matrix[13];
			final float maxX = highX + matrix[12];
			final float maxY = highY + matrix[13];
			final float minZ = box.minZ + matrix[14];
			final float maxZ = box.maxZ + matrix[14];
			// boxes that already contain the position are skipped
			if (!(posX > minX) || !(posX < maxX) || !(posY > minY) || !(posY < maxY) || !(posZ > minZ) || !(posZ < maxZ)) {
				final float distance = MathUtil.rayBoxHit(minX, minY, minZ, maxX, maxY, maxZ, fromX, fromY, fromZ, toX, toY, toZ);
				if (distance >= 0.0f && (distance < nearest || nearest < 0.0f)) {
					nearest = distance;
				}
			}
		}
		return nearest;
	}
}
