/*
 * Growable list of ints whose backing array doubles whenever it is full; clear only resets the
 * count, keeping the capacity and the old values.
 */
package com.rendavan.dungeons;

class IntList{
    private int count = 0;
    private int[] items;
    
    IntList(final int size){
        this.items = new int[size];
    }
    
    void add(final int value){
        while(this.count >= this.items.length){
            final int[] doubled = new int[2 * this.items.length];
            for(int i = 0; i < this.items.length; ++i){
                doubled[i] = this.items[i];
            }
            this.items = doubled;
        }
        this.items[this.count] = value;
        ++this.count;
    }
    
    void clear(){
        this.count = 0;
    }
    
    /**
     * Indices at or past the count return 0 instead of throwing.
     */
    int get(final int index){
        if(index < this.count){
            return this.items[index];
        }
        return 0;
    }
    
    int size(){
        return this.count;
    }
}
