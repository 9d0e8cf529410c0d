/*
 * Projects a point radially onto a circle of radius scale around originX and originY at height
 * originZ, writing that position and the outward 2D direction as the normal; evaluateAt also turns
 * the direction by angle first.
 */
package com.rendavan.dungeons;

class SpringPoint extends Shader
{
    float originX;
    float originY;
    float originZ;
    float scale;

    @Override
    void evaluate(float point[], float outPosition[], float outNormal[])
    {
        float direction[] = {
            point[0] - originX, point[1] - originY
        };
        MathUtil.normalize2(direction, direction);
        // Example: origin (0,0), scale 2 and point (3,4) give direction (0.6,0.8) and position
        // (1.2,1.6); outNormal[2] is not written.
        outPosition[0] = originX + direction[0] * scale;
        outPosition[1] = originY + direction[1] * scale;
        outPosition[2] = originZ;
        outNormal[0] = direction[0];
        outNormal[1] = direction[1];
    }

    @Override
    void evaluateAt(float point[], float outPosition[], float outNormal[], float angle)
    {
        float direction[] = {
            point[0] - originX, point[1] - originY
        };
        MathUtil.normalize2(direction, direction);
        MathUtil.rotate2(direction, angle);
        outPosition[0] = originX + direction[0] * scale;
        outPosition[1] = originY + direction[1] * scale;
        outPosition[2] = originZ;
        outNormal[0] = direction[0];
        outNormal[1] = direction[1];
    }
}
