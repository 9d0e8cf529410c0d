/*
 * Runs a countdown that, each time it drops below zero, reloads from a random interval, spends one
 * point of the lane's extra counter, and sometimes adds a random amount to the lane's pending
 * total. Both random ranges are copied from RetryPolicy.longestRetry at construction.
 */
package com.rendavan.dungeons;

class EnemySpawner extends SaveRecord{
    @Override
    void onAttach(final GameState lane){
        // Attaching this spawner decrements lane.spawnerEffectCount.
        --lane.spawnerEffectCount;
    }
    
    @Override
    void onUpdate(final GameState lane, final long now){
        this.savedCount -= (int)now;
        // The reload is added to the negative remainder, so any overshoot carries over: 10 minus
        // 16 gives -6, and a reload of 30 leaves 24.
        if(this.savedCount < 0){
            this.savedCount += MathUtil.randomIntInRange(this.spareA, this.spareB);
            final int budget = lane.extraCounter;
            if(budget > 0){
                lane.extraCounter = budget - 1;
            }
            final int roll = MathUtil.randomPercent();
            if(roll > 80){
                lane.addPendingTotal(MathUtil.randomIntInRange(this.spareC, this.spareD));
            }
        }
    }
    
    EnemySpawner(final int index, final int value){
        this.code = index;
        this.value = value;
        this.savedCount = 0;
        final SpawnRange range = RetryPolicy.longestRetry;
        this.spareA = range.minX;
        this.spareB = range.minY;
        this.spareC = range.maxX;
        this.spareD = range.maxY;
    }
    
    EnemySpawner(final int index){
        this.code = index;
        final SpawnRange range = RetryPolicy.longestRetry;
        this.spareA = range.minX;
        this.spareB = range.minY;
        this.spareC = range.maxX;
        this.spareD = range.maxY;
    }
}
