package com.rendavan.dungeons;

class EnemySpawner extends SaveRecord{
    @Override
    void onAttach(final Lane lane){
        // Attaching this spawner decrements lane.activeSpawners.
        --lane.activeSpawners;
    }
    
    @Override
    void onUpdate(final Lane lane, final long now){
        // Counts down by now on each update. Once below zero, one delay from spareA to spareB is
        // added back, so at most one spawn attempt happens per update.
        this.savedCount -= (int)now;
        if(this.savedCount < 0){
            this.savedCount += MathUtil.randomIntInRange(this.spareA, this.spareB);
            // The budget is decremented but never below zero. The spawn below does not check it.
            final int budget = lane.spawnBudget;
            if(budget > 0){
                lane.spawnBudget = budget - 1;
            }
            final int roll = MathUtil.randomPercent();
            if(roll > 80){
                lane.spawnUnit(MathUtil.randomIntInRange(this.spareC, this.spareD));
            }
        }
    }
    
    EnemySpawner(final int index, final int value){
        this.index = index;
        this.variant = value;
        this.savedCount = 0;
        final SpawnRange range = RetryPolicy.longestRetry;
        this.spareA = range.minDelay;
        this.spareB = range.maxDelay;
        this.spareC = range.minCount;
        this.spareD = range.maxCount;
    }
    
    /**
     * savedCount and variant are not set by this constructor.
     */
    EnemySpawner(final int index){
        this.index = index;
        final SpawnRange range = RetryPolicy.longestRetry;
        this.spareA = range.minDelay;
        this.spareB = range.maxDelay;
        this.spareC = range.minCount;
        this.spareD = range.maxCount;
    }
}
