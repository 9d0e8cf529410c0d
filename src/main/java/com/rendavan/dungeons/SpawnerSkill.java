/*
 * Enemy unit that can heal, strike and summon minions; each cast drives a timed state, 10 for heal
 * and strike, 11 then 12 for summons. advance refills energy (cap 1000, 5 per 1000 of time) and
 * summon charges (cap 3, one per 90000 of cooldown). chooseAction rolls a percentage each turn to
 * pick a cast or a move. sizeClass records whether the unit chases a remembered pendingTarget (1)
 * or the first enemy found (2), and writeTo and readFrom keep both across saves.
 */
package com.rendavan.dungeons;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class SpawnerSkill extends BattleUnit {

    int energy = 1000;
    float energyFraction = 0.0f;
    int cooldownTimer = 0;
    int charges = 3;
    Cell pendingTarget = null;

    SpawnerSkill() {
        maxHp = 2000;
        hp = 2000;
        attackScale = 25;
        attackBase = 38;
        defense = 28;
        level = 36;
        range = 2000;
        cooldown = 1000;
        speed = 0.6f;
        animations = Game.instance.ledger.defaultAnimation;
        resistPhysical = 10;
        resistMagic = 10;
        resistFire = 10;
        resistIce = 50;
    }

    @Override
    int getAttackRange() {
        return 32;
    }

    protected void update() {
        throw new AbstractMethodError();
    }

    /**
     * Costs 100 energy; chooseAction calls it only with energy above 100. Resetting actionTimer
     * lets resetState return to state 0 after 1000.
     */
    void castHeal() {
        Game g = Game.instance;
        g.hitParty(g.ledger.effectSound, 8, 4, getFlagBits());
        Game.instance.spawnBurst(null, 0.0f, 0.0f, 1.0f);
        energy -= 100;
        state = 10;
        playAnimation(6);
        actionTimer = 0L;
    }

    /**
     * Costs 250 energy and draws at the cast cell; chooseAction calls it only with energy above
     * 250.
     */
    void castStrike(Cell cast) {
        Game.instance.renderEntity(cast, 1.0f, 1.0f, 0.9f, false);
        energy -= 250;
        state = 10;
        playAnimation(6);
        actionTimer = 0L;
    }

    void castSummon() {
        --charges;
        // A running recharge is not restarted; the 90000 countdown starts only when none is
        // active.
        if (cooldownTimer == 0) {
            cooldownTimer = 90000;
        }
        state = 11;
        playAnimation(7);
        actionTimer = 0L;
    }

    void removeOwnedSummons() {
        // Summons carry this tagged owner id, the same one spawnMinions assigns.
        int owner = unitId | 0x1000000;
        SectorManager sp = (SectorManager) Game.instance.layerList.actions.get(tile.kind);
        Cell cell;
        BattleUnit unit;
        for (int i = 0, n = sp.children.size(); i < n; i++) {
            cell = (Cell) sp.children.get(i);
            if (cell.units.size() > 0) {
                //перебор всех юнитов в ячейке карты
                for (int j = 0, m = cell.units.size(); j < m; ) {
                    unit = (BattleUnit) cell.units.get(j);
                    if (unit.unitId == owner) {
                        unit.cancelTarget();
                        m--;
                        continue;
                    }
                    j++;
                }
            }
        }
    }

    void spawnMinions() {
        // Places at most 2 minions, trying the first four directions of a random rotation. A
        // neighbour qualifies when it is unblocked, has no active units and is not in the current
        // room. Each minion is entity index 16 or 15, picked by randomPercent() < 50.
        int[] rot = Cell.randomRotation();
        Cell cell;
        BattleUnit unit;
        int owner;
        int spawned = 0, i, m;
        for (i = 0, m = 4; i < m; i++) {
            cell = tile.neighborAtUnblocked(rot[i]);
            if (cell != null) {
                if (!cell.unitsActive()) {
                    if (Game.instance.isCurrentRoom(cell) == false) {
                        owner = unitId | 0x1000000;
                        if (MathUtil.randomPercent() < 50) {
                            unit = Game.instance.createEntityByIndex(owner, 16, 0, -1);
                        } else {
                            unit = Game.instance.createEntityByIndex(owner, 15, 0, -1);
                        }
                        cell.addOrRoute(unit);
                        unit.onActivate();
                        if (++spawned == 2) {
                            return;
                        }
                    }
                }
            }
        }
    }

    @Override
    void onActivate() {
        Game.instance.drawOverlay(tile);
    }

    @Override
    void onTileChange(Cell cell) {
        // Only a cell in the same sector as the current tile becomes the remembered target; with a
        // null tile the change is ignored.
        if (tile != null) {
            if (tile.kind == cell.kind) {
                sizeClass = 1;
                pendingTarget = cell;
            }
        }
    }

    @Override
    void readFrom(DataInputStream s, int saveVersion) throws IOException {
        super.readFrom(s, saveVersion);
        energy = s.readInt();
        energyFraction = s.readFloat();
        // charges is one unsigned byte, as writeTo stores it.
        charges = s.read();
        cooldownTimer = s.readInt();
        // The target is stored as a sector index and a cell level and is resolved again through
        // that sector's findChunk, mirroring writeTo.
        if (sizeClass == 1) {
            int sectorBase = s.read();
            int cellLevel = s.readInt();
            SectorManager sp = (SectorManager) Game.instance.layerList.actions.get(sectorBase);
            pendingTarget = sp.findChunk(cellLevel);
        } else {
            pendingTarget = null;
        }
    }

    @Override
    void chooseAction() {
        PathSearch ds = findPathToEnemy();
        int r = MathUtil.randomPercent();
        SpawnerSkill skill = this;
        Game game = Game.instance;
        Cell cell;
        if (ds != null) {
            // At zero steps the focus cell is remembered and, only if the game allows acting, the
            // roll picks summon (r<10 with a charge), strike (r>90, energy above 250), heal (r>80,
            // energy above 100) or attackNearest. Example: r=95 with energy 200 fails strike and
            // falls through to heal.
            if (ds.steps == 0) {
                skill.sizeClass = 1;
                cell = (skill.pendingTarget = game.focusCell);
                if (game.canAct()) {
                    if (r < 10 && skill.charges > 0) {
                        skill.castSummon();
                    } else if (r > 90 && skill.energy > 250) {
                        skill.castStrike(game.focusCell);
                    } else if (r > 80 && skill.energy > 100) {
                        skill.castHeal();
                    } else {
                        skill.attackNearest();
                    }
                }
            } else {
                skill.sizeClass = 1;
                cell = (skill.pendingTarget = game.focusCell);
                if (r < 10 && skill.charges > 0) {
                    skill.castSummon();
                } else if (r > 90 && skill.energy > 250) {
                    skill.castStrike(cell);
                } else if (r > 80 && skill.energy > 100 && ds.steps <= 2) {
                    skill.castHeal();
                } else {
                    skill.target = skill.tile.neighbors[ds.firstStep];
                    skill.attackFrom = skill.tile;
                    game.pendingActions.add(skill);
                }
            }
        } else {
            int dir;
            if (sizeClass == 1) {
                dir = pathLengthTo(pendingTarget);
                // A result of 8 is handled first: the remembered target is dropped and the unit
                // switches to first-enemy hunting, so 8 is never used as a neighbour index. A
                // negative result leaves the unit idle.
                if (dir == 8) {
                    sizeClass = 2;
                    pendingTarget = null;
                    dir = findFirstEnemy();
                    if (dir >= 0) {
                        target = tile.neighbors[dir];
                        attackFrom = tile;
                        Game.instance.pendingActions.add(this);
                    }
                } else if (dir >= 0) {
                    target = tile.neighbors[dir];
                    attackFrom = tile;
                    Game.instance.pendingActions.add(this);
                }
            } else if (sizeClass == 2) {
                dir = findFirstEnemy();
                if (dir >= 0) {
                    target = tile.neighbors[dir];
                    attackFrom = tile;
                    Game.instance.pendingActions.add(this);
                }
            }
        }
    }

    @Override
    void leaveTile() {
        super.leaveTile();
        // Owned summons are removed before the sound plays.
        removeOwnedSummons();
        Game g = Game.instance;
        g.applyZoom(g.ledger.waitDelay);
    }

    @Override
    void resetState() {
        if (state == 10) {
            if (actionTimer >= 1000L) {
                actionTimer = 0L;
                state = 0;
            }
        } else if (state == 11) {
            // State 12 keeps the same timer, so its 1000 threshold ends it 300 after the spawn at
            // 700.
            if (actionTimer >= 700L) {
                spawnMinions();
                state = 12;
            }
        } else if (state == 12) {
            if (actionTimer >= 1000L) {
                actionTimer = 0L;
                state = 0;
            }
        } else {
            super.resetState();
        }
    }

    @Override
    int advance(long dt) {
        if (charges < 3) {
            // Restores at most one charge per call and carries the overshoot into the next
            // countdown. Example: timer 500 with dt 800 gives z -300, one more charge and 89700
            // left.
            int z = (int) (cooldownTimer - dt);
            cooldownTimer = z;
            if (z <= 0) {
                ++charges;
                if (charges < 3) {
                    cooldownTimer = z + 90000;
                } else {
                    cooldownTimer = 0;
                }
            }
        }

        if (energy < 1000) {
            // Adds 5 energy per 1000 of dt. The whole part moves into energy, capped at 1000, and
            // the fraction stays; dt 500 from 0 adds 2.5, giving +2 energy and 0.5 kept.
            energyFraction += (dt / 1000.0f) * 5.0f;
            if (energyFraction > 1.0f) {
                energy = (int) (energy + energyFraction);
                if (energy > 1000) {
                    energy = 1000;
                }
                energyFraction -= (int) (energyFraction);
            }
        }
        return super.advance(dt);
    }

    @Override
    void writeTo(DataOutputStream s) throws IOException {
        super.writeTo(s);
        s.writeInt(energy);
        s.writeFloat(energyFraction);
        s.write(charges);
        s.writeInt(cooldownTimer);
        // Requires pendingTarget to be non-null whenever sizeClass is 1. The sector kind is
        // written as one byte, so only its low 8 bits survive.
        if (sizeClass == 1) {
            s.write(pendingTarget.kind);
            s.writeInt(pendingTarget.level);
        }
    }

}
