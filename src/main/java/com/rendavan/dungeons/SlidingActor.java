package com.rendavan.dungeons;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Entity that slides from cell to cell, with its in-cell position held in a Collider. Every way
 * the slide can end goes through onBlocked, onReachedTarget or onFailedMove, so subclasses
 * override those to react.
 */
abstract class SlidingActor extends MapObject2 {

   
    /**
     * Must be non-null before stopMoving, stopAnimation, turn or update runs, since each of them
     * dereferences it.
     */
    Collider position = null;

   
    @Override
    void stopMoving()
    {
        position.dispose();
        super.stopMoving();
    }
    
    @Override
    void stopAnimation()
    {
        super.stopAnimation();
        position.dispose();
    }

    //--------------------------------------------------------------------------
    // Turn to a new direction (given 1-based; 0 leaves it unchanged). Sets the
    // speed along the new axis and remaps the in-cell position when the current
    // direction differs from the new one.
    //--------------------------------------------------------------------------
    @Override
    void turn(int targetDir) {
        if (targetDir > 0) {
            // directionOf gives a 0-based direction, which is why targetDir is lowered by one. For
            // example, targetDir 3 gives newDir 2, which moves along +X at prevY.
            int currentDir = Game.instance.directionOf(posX, posY);
            int newDir = targetDir - 1;
            if (currentDir != newDir) {
                if (newDir == 0) {
                    // prevY serves as the travel speed and also as the countdown rate of
                    // prevX in update.
                    posX = 0.0F;
                    posY = prevY;
                    posZ = 0.0F;
                    if (currentDir == 1) {
                        // A reversal mirrors the point through (1, 1), so (0.5, 1.5) becomes (1.5,
                        // 0.5).
                        position.positionX = 2.0F - position.positionX;
                        position.positionY = 2.0F - position.positionY;
                    } else if (currentDir == 2) {
                        // A quarter turn rotates the point about (1, 1), so (0.5, 1.5) becomes
                        // (0.5, 0.5).
                        float savedPX = position.positionX;
                        position.positionX = 2.0F - position.positionY;
                        position.positionY = savedPX;
                    } else if (currentDir == 3) {
                        // The opposite quarter turn sends (0.5, 1.5) to (1.5, 1.5).
                        float savedPX = position.positionX;
                        position.positionX = position.positionY;
                        position.positionY = 2.0F - savedPX;
                    }
                } else if (newDir == 1) {
                    posX = 0.0F;
                    posY = -prevY;
                    posZ = 0.0F;
                    if (currentDir == 0) {
                        position.positionX = 2.0F - position.positionX;
                        position.positionY = 2.0F - position.positionY;
                    } else if (currentDir == 2) {
                        float savedPX = position.positionX;
                        position.positionX = position.positionY;
                        position.positionY = 2.0F - savedPX;
                    } else if (currentDir == 3) {
                        float savedPX = position.positionX;
                        position.positionX = 2.0F - position.positionY;
                        position.positionY = savedPX;
                    }
                } else if (newDir == 2) {
                    posX = prevY;
                    posY = 0.0F;
                    posZ = 0.0F;
                    if (currentDir == 0) {
                        float savedPX = position.positionX;
                        position.positionX = position.positionY;
                        position.positionY = 2.0F - savedPX;
                    } else if (currentDir == 1) {
                        float savedPX = position.positionX;
                        position.positionX = 2.0F - position.positionY;
                        position.positionY = savedPX;
                    } else if (currentDir == 3) {
                        position.positionX = 2.0F - position.positionX;
                        position.positionY = 2.0F - position.positionY;
                    }
                } else if (newDir == 3) {
                    posX = -prevY;
                    posY = 0.0F;
                    posZ = 0.0F;
                    if (currentDir == 0) {
                        float savedPX = position.positionX;
                        position.positionX = 2.0F - position.positionY;
                        position.positionY = savedPX;
                    } else if (currentDir == 1) {
                        float savedPX = position.positionX;
                        position.positionX = position.positionY;
                        position.positionY = 2.0F - savedPX;
                    } else if (currentDir == 2) {
                        position.positionX = 2.0F - position.positionX;
                        position.positionY = 2.0F - position.positionY;
                    }
                }
            }
        }
    }

    //--------------------------------------------------------------------------
    // Move the entity by frameMs. Handles the running-out timer, hits inside the
    // cell, moving into a neighbouring cell and collisions with the cell's hub
    // and units. Returns -1 once the entity is gone, 0 after it moved into a
    // neighbouring cell and 1 if it stayed in its cell.
    //--------------------------------------------------------------------------
    @Override
    int update(long frameMs) {
        // frameMs is converted to seconds. With 50 ms, dt is 0.05, and posX 4 then moves 0.2
        // this frame.
        float dt       = (float) frameMs / 1000.0F;
        float velX     = posX * dt;
        float velY     = posY * dt;
        float velZ     = posZ * dt;
        float nextX    = position.positionX + velX;
        float nextY    = position.positionY + velY;
        // position.radius is used as the Z coordinate here and is written back as Z at the commit.
        float nextZ    = position.radius   + velZ;

        // Only a positive timer counts down, so 0 or less means untimed. With prevX 2 and
        // prevY 4, it runs out after 0.5 s.
        if (prevX > 0.0F) {
            prevX -= prevY * dt;
            if (prevX <= 0.0F) {
                onBlocked();
                return -1;
            }
            // In the last 0.4 of the timer, adjustSlide may change Z. It receives dt in seconds.
            if (prevX < 0.4F)
                nextZ = adjustSlide(nextZ, dt);
        }

        // The segment from the current point along this frame's motion is tested before anything
        // moves, and a hit ends the entity.
        if (currentNode.hitsWithin(position.positionX, position.positionY, position.radius, velX, velY, velZ)) {
            onBlocked();
            return -1;
        }

        int result;
        // quadrant gives the index of the neighbour the new point falls into.
        int osd = quadrant(nextX, nextY);
        // 8 means the new point is still inside the current cell
        if (osd != 8) {
            Cell next = currentNode.neighbors[osd];
            // With no neighbour on that side, the entity is handled as blocked.
            if (next == null) {
                onBlocked();
                return -1;
            }
            // The origin difference moves coordinates into the neighbour's frame. The segment test
            // there starts from the pre-move point.
            float adjX = (float)(next.originX - currentNode.originX);
            float adjY = (float)(next.originY - currentNode.originY);
            boolean entityRemoved = next.hitsWithin(position.positionX - adjX, position.positionY - adjY, position.radius, velX, velY, velZ);
            if (!entityRemoved) {
                // The entity is removed before cell is reassigned, so that removeItem acts on the
                // old cell.
                currentNode.removeItem(this);
                currentNode = next;
                position.positionX = nextX - adjX;
                position.positionY = nextY - adjY;
                next.addItem(this);
                // From here on, nextX and nextY are relative to the new cell, both for the checks
                // below and for the commit.
                nextX = position.positionX;
                nextY = position.positionY;
                result = 0;
            } else {
                onFailedMove(osd);
                return -1;
            }
        } else {
            result = 1;
        }

        // Collisions with the current cell's occupants
        if (marker != Game.instance.entityList) {
            if (Game.instance.isCurrentRoom(currentNode)) {
                // isNearPlayer takes world coordinates, so the cell origin is added back.
                if (Game.instance.isNearPlayer((float)currentNode.originX + nextX, (float)currentNode.originY + nextY, radius)) {
                    spawnEffect();
                    removeFromTile();
                    if (soundId > 0)
                        Game.instance.addScore(soundId);
                    return -1;
                }
            } else if (currentNode.hub != null && marker != currentNode.hub) {
                if (currentNode.hub.overlaps(nextX, nextY, radius)) {
                    removeFromTile();
                    return -1;
                }
            } else if (currentNode.units.size() > 0) {
                boolean stopped = false;
                int effect = getKindFlags();
                for (BattleUnit unit : (List<BattleUnit>) currentNode.units) {
                    // The owner is never hit. Every overlapping unit takes a hit before the entity
                    // is removed.
                    if (marker != unit && unit.overlapsRect(nextX, nextY, nextZ, radius)) {
                        Game.instance.hitMonster(unit, spawn, effect);
                        stopped = true;
                    }
                }
                if (stopped) {
                    removeFromTile();
                    return -1;
                }
            }
        } else if (currentNode.units.size() > 0) {
            boolean stopped = false;
            int effect = getKindFlags();
            for (BattleUnit unit : (List<BattleUnit>) currentNode.units) {
                if (unit.overlaps(nextX, nextY, radius)) {
                    // The damage from each hit is passed on to the marker index.
                    int dmg = Game.instance.hitMonster(unit, spawn, effect);
                    Game.instance.setMemberPose(markerIndex, dmg);
                    stopped = true;
                }
            }
            if (stopped) {
                onReachedTarget(nextX, nextY);
                return -1;
            }
        } else if (currentNode.hub != null && currentNode.hub.overlaps(nextX, nextY, radius)) {
            currentNode.hub.sendMessage(StringTable2.hubHitMessage);
            onReachedTarget(nextX, nextY);
            return -1;
        }

        // Commit new position to collider
        position.positionX = nextX;
        position.positionY = nextY;
        position.radius   = nextZ;
        MathUtil.setRotationTranslation(position.offsetX, position.offsetY,
            position.cosAngle, position.sinAngle,
            nextX, nextY, nextZ,
            position.matrix);
        return result;
    }

    //--------------------------------------------------------------------------
    // Test whether the entity lies between low and high on both axes. Returns -1
    // if hit, 1 if not.
    //--------------------------------------------------------------------------
    @Override
    int hitTest(float low, float high) {
        if (position.positionX + radius > low && position.positionX - radius < high &&
            position.positionY + radius > low && position.positionY - radius < high) {
            onKilled();
            return -1;
        }
        return 1;
    }

    //--------------------------------------------------------------------------
    // load / save — serialize position collider only
    //--------------------------------------------------------------------------
    @Override
    void load(DataInputStream stream) throws IOException {
        // Each read replaces the collider with a new one. The fields must come in the order
        // writeCollider uses.
        position = new Collider();
        Game.instance.readEntity(stream, position);
    }

    @Override
    void save(DataOutputStream stream) throws IOException {
        Game.instance.writeEntity(stream, position);
    }

    //--------------------------------------------------------------------------
    // adjustSlide / onKilled / removeFromTile
    //--------------------------------------------------------------------------
    float adjustSlide(float currentZ, float frameMs) {
        return currentZ;
    }

    void onKilled() {
        spawnEffect();
        onBlocked();
        if (soundId > 0)
            Game.instance.addScore(soundId);
    }

    void removeFromTile() {
        // The entity leaves the cell before stopMoving disposes the collider.
        currentNode.removeItem(this);
        stopMoving();
    }



    protected void spawnEffect() {
        int kind = getKind();

        // Kinds 130 and 129 play the picked effect, and 129 shakes the camera first. Every
        // other kind plays effect 8 with 4.
        if (kind == 130) {
            Game.instance.hitParty(spawn, getKindFlags(), 1, dominantAxis());
        } else if (kind == 129) {
            Game.instance.applySettings(Game.playerSettings);
            Game.instance.hitParty(spawn, getKindFlags(), 1, dominantAxis());
        } else {
            Game.instance.hitParty(spawn, 8, 4, dominantAxis());
        }
    }

    /**
     * Each end reaction only removes the entity from its tile. Subclasses override them to add
     * behaviour.
     */
    void onBlocked() {
        removeFromTile();
    }

    void onReachedTarget(float q1, float q2) {
        removeFromTile();
    }

    void onFailedMove(int osd) {
        removeFromTile();
    }
}
