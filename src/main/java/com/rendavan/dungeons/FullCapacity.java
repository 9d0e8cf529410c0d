package com.rendavan.dungeons;

class FullCapacity extends ExtendedStateEntity {
    
    FullCapacity() {
        this.energy = 100;
    }
    
    /**
     * Always 100, whatever x is, matching the energy set in the constructor.
     */
    @Override
    protected int computeLimit(int x) {
        return 100;
    }
    
}
