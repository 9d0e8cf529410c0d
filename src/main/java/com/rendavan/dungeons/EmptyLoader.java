package com.rendavan.dungeons;

/**
 * Loader variant that reads nothing
 */
class EmptyLoader extends Loader {
    /**
     * Consumes no bytes, so the reader position is unchanged.
     */
    @Override
    void read(DataReader reader) {
    }
}
