/*
 * Tests a box against spheres, 2D points and rays after placing it with a matrix whose translation
 * sits in elements 12 to 14. Its local x bounds are scaleX and skewX, and its y bounds are scaleY
 * and skewY. Each matrix-based method rebuilds the same enclosing rectangle from the box's four
 * corners using elements 0, 1, 4 and 5, then offsets it by the translation. The z range minZ to
 * maxZ is never rotated, only shifted by element 14. containsBox alone works in the box's own
 * untransformed coordinates.
 */
package com.rendavan.dungeons;

// The box edges are rotated by the 2D part of the matrix and then
// enclosed in an axis-aligned rectangle before testing.
class BoxShape extends ShapeTest
{
    /**
     * containsBox reads scaleX and skewX as the low and high x bounds, and scaleY and skewY as the
     * low and high y bounds; the other tests use them as corner coordinates.
     */
    float scaleX;
    float scaleY;
    float minZ;
    float skewX;
    float skewY;
    float maxZ;

    @Override
    boolean intersects(float x, float y, float z, float radius, float matrix[])
    {
        // a and b scale the matrix x axis (elements 0, 1) by the two x bounds, and c and e scale
        // its y axis (elements 4, 5) by the two y bounds, so each corner is a or b plus c or e.
        float ax = scaleX * matrix[0];
        float ay = scaleX * matrix[1];
        float bx = skewX * matrix[0];
        float by = skewX * matrix[1];
        float cx = scaleY * matrix[4];
        float cy = scaleY * matrix[5];
        float ex = skewY * matrix[4];
        float ey = skewY * matrix[5];
        // The rectangle starts from corners a+c and b+c, swapped if reversed, then grows to cover
        // b+e and a+e. Example: a 90-degree matrix (0 = 0, 1 = 1, 4 = -1, 5 = 0) with x 0..2 and y
        // 0..1 gives corners (0,0), (0,2), (-1,2) and (-1,0), so x spans -1..0 and y spans 0..2.
        float minX = ax + cx;
        float minY = ay + cy;
        float maxX = bx + cx;
        float maxY = by + cy;
        float tmp;
        if(maxX < minX)
        {
            tmp = minX;
            minX = maxX;
            maxX = tmp;
        }
        if(maxY < minY)
        {
            tmp = minY;
            minY = maxY;
            maxY = tmp;
        }
        float cornerX = bx + ex;
        float cornerY = by + ey;
        // The else is enough because min never exceeds max here, so a corner cannot lie past both
        // ends.
        if(cornerX < minX)
            minX = cornerX;
        else
        if(cornerX > maxX)
            maxX = cornerX;
        if(cornerY < minY)
            minY = cornerY;
        else
        if(cornerY > maxY)
            maxY = cornerY;
        cornerX = ax + ex;
        cornerY = ay + ey;
        if(cornerX < minX)
            minX = cornerX;
        else
        if(cornerX > maxX)
            maxX = cornerX;
        if(cornerY < minY)
            minY = cornerY;
        else
        if(cornerY > maxY)
            maxY = cornerY;
        // Only the translation is removed, since the rotation is already folded into the
        // rectangle.
        float localX = x - matrix[12];
        float localY = y - matrix[13];
        float localZ = z - matrix[14];
        boolean flag = false;
        // The sphere is treated as a cube of half-size radius, and the strict comparisons mean a
        // cube that only touches a face does not count.
        if(localX + radius > minX)
            if(localX - radius < maxX)
                if(localY + radius > minY)
                    if(localY - radius < maxY)
                        if(localZ + radius > minZ)
                            if(localZ - radius < maxZ)
                                flag = true;
        return flag;
    }

    @Override
    boolean containsPoint(float x, float y, float radius, float matrix[])
    {
        float ax = scaleX * matrix[0];
        float ay = scaleX * matrix[1];
        float bx = skewX * matrix[0];
        float by = skewX * matrix[1];
        float cx = scaleY * matrix[4];
        float cy = scaleY * matrix[5];
        float ex = skewY * matrix[4];
        float ey = skewY * matrix[5];
        float minX = ax + cx;
        float minY = ay + cy;
        float maxX = bx + cx;
        float maxY = by + cy;
        float tmp;
        if(maxX < minX)
        {
            tmp = minX;
            minX = maxX;
            maxX = tmp;
        }
        if(maxY < minY)
        {
            tmp = minY;
            minY = maxY;
            maxY = tmp;
        }
        float cornerX = bx + ex;
        float cornerY = by + ey;
        if(cornerX < minX)
            minX = cornerX;
        else
        if(cornerX > maxX)
            maxX = cornerX;
        if(cornerY < minY)
            minY = cornerY;
        else
        if(cornerY > maxY)
            maxY = cornerY;
        cornerX = ax + ex;
        cornerY = ay + ey;
        if(cornerX < minX)
            minX = cornerX;
        else
        if(cornerX > maxX)
            maxX = cornerX;
        if(cornerY < minY)
            minY = cornerY;
        else
        if(cornerY > maxY)
            maxY = cornerY;
        float localX = x - matrix[12];
        float localY = y - matrix[13];
        // The same overlap as in intersects, but without the z range.
        boolean flag = false;
        if(localX + radius > minX)
            if(localX - radius < maxX)
                if(localY + radius > minY)
                    if(localY - radius < maxY)
                        flag = true;
        return flag;
    }

    @Override
    boolean containsBox(float x, float y, float radius)
    {
        // No matrix and no z are used here; the square of half-size radius is compared with the
        // raw local bounds.
        boolean flag = false;
        if(x + radius > scaleX)
            if(x - radius < skewX)
                if(y + radius > scaleY)
                    if(y - radius < skewY)
                        flag = true;
        return flag;
    }

    @Override
    float findDistance(float fromX, float fromY, float fromZ, float toX, float toY, float toZ, float pointX, float pointY, float pointZ, float matrix[])
    {
        float ax = scaleX * matrix[0];
        float ay = scaleX * matrix[1];
        float bx = skewX * matrix[0];
        float by = skewX * matrix[1];
        float cx = scaleY * matrix[4];
        float cy = scaleY * matrix[5];
        float ex = skewY * matrix[4];
        float ey = skewY * matrix[5];
        float minX = ax + cx;
        float minY = ay + cy;
        float maxX = bx + cx;
        float maxY = by + cy;
        float tmp;
        if(maxX < minX)
        {
            tmp = minX;
            minX = maxX;
            maxX = tmp;
        }
        if(maxY < minY)
        {
            tmp = minY;
            minY = maxY;
            maxY = tmp;
        }
        float cornerX = bx + ex;
        float cornerY = by + ey;
        if(cornerX < minX)
            minX = cornerX;
        else
        if(cornerX > maxX)
            maxX = cornerX;
        if(cornerY < minY)
            minY = cornerY;
        else
        if(cornerY > maxY)
            maxY = cornerY;
        cornerX = ax + ex;
        cornerY = ay + ey;
        if(cornerX < minX)
            minX = cornerX;
        else
        if(cornerX > maxX)
            maxX = cornerX;
        if(cornerY < minY)
            minY = cornerY;
        else
        if(cornerY > maxY)
            maxY = cornerY;
        // The rectangle and the z range are moved into world space to match the point and the ray.
        float worldMinX = minX + matrix[12];
        float worldMinY = minY + matrix[13];
        float worldMaxX = maxX + matrix[12];
        float worldMaxY = maxY + matrix[13];
        float worldMinZ = minZ + matrix[14];
        float worldMaxZ = maxZ + matrix[14];
        // A point strictly inside the box yields -1 instead of a value from MathUtil.rayBoxHit.
        if(pointX > worldMinX && pointX < worldMaxX && pointY > worldMinY && pointY < worldMaxY && pointZ > worldMinZ && pointZ < worldMaxZ)
            return -1F;
        return MathUtil.rayBoxHit(worldMinX, worldMinY, worldMinZ, worldMaxX, worldMaxY, worldMaxZ, fromX, fromY, fromZ, toX, toY, toZ);
    }
}
