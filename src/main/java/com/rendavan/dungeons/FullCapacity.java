package com.rendavan.dungeons;

class FullCapacity extends ExtendedStateEntity {
    
    FullCapacity() {
        this.capacity = 100;
    }
    
    /**
     * Always 100, whatever x is, matching the capacity set in the constructor.
     */
    @Override
    protected int computeLimit(int x) {
        return 100;
    }
    
}
