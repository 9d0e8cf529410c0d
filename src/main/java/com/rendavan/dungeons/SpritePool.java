package com.rendavan.dungeons;

import java.util.Arrays;

/**
 * Grow-only pool of reused entries. clear only resets count, so entries keep their old cell,
 * animatable and index.
 */
class SpritePool
{
    int count;
    NodeDistanceComparator items[];
    
    SpritePool(int size)
    {
        count = 0;
        items = new NodeDistanceComparator[size];
        for(int i = 0; i < size; i++)
            items[i] = new NodeDistanceComparator();
        
    }
    
    /**
     * add never sets index, so a reused slot keeps its earlier value. When full, capacity doubles;
     * a pool of size 0 cannot grow and throws ArrayIndexOutOfBoundsException.
     */
    void add(Cell group, Animatable entity)
    {
        if(count < items.length)
        {
        	NodeDistanceComparator r = items[count];
            r.cell = group;
            count++;
            r.animatable = entity;
            return;
        }
        int old = items.length;
        int newSize = old * 2;
        NodeDistanceComparator[] arr = new NodeDistanceComparator[newSize];
        
        int i;
        for(i = 0; i < old; i++)
            arr[i] = items[i];

        for(; i < newSize; i++)
            arr[i] = new NodeDistanceComparator();

        items = arr;
        NodeDistanceComparator o = items[count];
        o.cell = group;
        count++;
        o.animatable = entity;
    }

    void addCommand(Cell group, Collider entity, int layer)
    {
    	
    	if(count < items.length)
        {
    		NodeDistanceComparator r = items[count];
            r.cell = group;
            r.animatable = entity;
            count++;
            r.index = layer;
            return;
        }
        int old = items.length;
        int newSize = old * 2;
        NodeDistanceComparator[] arr = new NodeDistanceComparator[newSize];
        
        int i;
        for(i = 0; i < old; i++)
            arr[i] = items[i];

        for(; i < newSize; i++)
            arr[i] = new NodeDistanceComparator();

        items = arr;

        NodeDistanceComparator r = items[count];
        r.cell = group;
        r.animatable = entity;
        count++;
        r.index = layer;

    }

    void clear()
    {
        count = 0;
    }

    int getCount()
    {
        return count;
    }

    /**
     * Sorts only the first count entries by NodeDistanceComparator's natural ordering, which
     * requires it to be Comparable.
     */
    void sortItems()
    {
        Arrays.sort(items, 0, count);
        
    }
}
