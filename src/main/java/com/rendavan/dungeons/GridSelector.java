package com.rendavan.dungeons;

class GridSelector extends Pickup {
	float cellSize;
	int rows;
	int columns;

	int indexAt(float x, float y) {
		int max_x = right;
		int max_y = bottom;
		int org_x = left;

		// The far edge is left + right and exclusive, so the last pixel column and row
		// are included.
		if (x < org_x || x >= org_x + max_x) {
			return -1;
		}

		int org_y = top;

		if (y < org_y || y >= org_y + max_y) {
			return -1;
		}

		float cs = cellSize;
		int col = (int) ((x - org_x) / cs);
		int row = (int) ((y - org_y) / cs);
		// Results are row-major: row 2, column 3 in a 5-column grid gives 13.
		if (col < 0 || col >= columns || row < 0 || row >= rows) {
			return -1;
		}

		return row * columns + col;
	}
}
