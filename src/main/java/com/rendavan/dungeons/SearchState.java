/*
 * Grid search node holding position and cost; previousIndex starts at -1 until set.
 */
package com.rendavan.dungeons;

class SearchState {

	int column;
	int row;
	int previousIndex;
	int cost;
	
	SearchState() {
		this.previousIndex = -1;
	}
	
}
