/*
 * OnFrameBase node with one added int index and a no-argument constructor.
 */
package com.rendavan.dungeons;

class IndexedNode extends OnFrameBase {

    int index;

    IndexedNode() {
    }

}
