package com.rendavan.dungeons;

abstract class DraggableActor extends BattleUnit {
    DraggableActor() {
    }

    @Override // com.rendavan.dungeons.BattleUnit
    void beginApproach() {
        Cell cell = this.target;
        // The approach starts only toward an empty target cell. It then faces the target, marks it
        // with setUnitsActive, and enters state 1 with the action timer reset.
        if (cell != null && cell.isIdle()) {
            Cell cell2 = this.target;
            float dx = cell2.originX;
            Cell cell3 = this.tile;
            setFacing(dx - cell3.originX, cell2.originY - cell3.originY);
            this.target.setUnitsActive();
            this.state = 1;
            playAnimation(1);
            this.actionTimer = 0L;
        }
    }

    @Override // com.rendavan.dungeons.BattleUnit
    void chooseAction() {
        PathSearch pathSearchFindPathAttack = findPathAttack();
        if (pathSearchFindPathAttack != null) {
            // Zero steps means the unit is already in reach, and it attacks only when the clock
            // allows. Otherwise it takes the first path step and queues itself in pendingUnits.
            if (pathSearchFindPathAttack.steps == 0) {
                if (Game.instance.canAct()) {
                    attackNearest();
                }
            } else {
                this.target = this.tile.neighbors[pathSearchFindPathAttack.firstStep];
                this.attackFrom = this.tile;
                Game.instance.entityList3.add(this);
            }
        }
    }

    @Override // com.rendavan.dungeons.BattleUnit
    boolean isBlocked() {
        return true;
    }
}
