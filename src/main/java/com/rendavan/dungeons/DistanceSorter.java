package com.rendavan.dungeons;

final class DistanceSorter
    implements Comparable
{
    Cell tile;
    Collider offset;
    int sortKey;

    DistanceSorter()
    {
        tile = null;
        offset = null;
        sortKey = 0;
    }

    @Override
    public int compareTo(Object obj)
    {
        // Any other type throws ClassCastException. Both sides need tile and offset set.
        return compareDistance((DistanceSorter)obj);
    }

    void reset()
    {
        tile = null;
        offset = null;
        sortKey = 0;
    }

    // Orders farther objects first, measured from the camera.
    public int compareDistance(DistanceSorter other)
    {
        Game game = Game.instance;
        float thisX = tile.originX + offset.positionX - game.cameraX;
        float thisY = tile.originY + offset.positionY - game.cameraY;
        float otherX = other.tile.originX + other.offset.positionX - game.cameraX;
        float otherY = other.tile.originY + other.offset.positionY - game.cameraY;
        float otherDistSq = otherX * otherX + otherY * otherY;
        float thisDistSq = thisX * thisX + thisY * thisY;
        // Squared distances are compared directly, so any difference orders the pair consistently.
        // For example, 110.25 against 100 gives a positive result.
        return Float.compare(otherDistSq, thisDistSq);
    }
}
