/*
 * Projects a world point at posX, posY and depth into screen pixels through the game's current
 * camera and draws the wobble sprite there when the point is in view. It advances the wobble's
 * phase for the row whether the point is visible or not.
 */
package com.rendavan.dungeons;

class WorldLabel extends WobbleController{
    float depth;
    
    @Override
    void update(final int row, final float alpha){
        final float[] source = { this.posX, this.posY, this.depth, 1.0f };
        final float[] sink = { 0.0f, 0.0f, 0.0f, 0.0f };
        final float[] matView = new float[16];
        final float fov = GlRenderer.verticalFov;
        final float aspect = GlRenderer.aspect;
        final float nearZ = 0.1f;
        final float farZ = 25.0f;
        final float ex = Game.instance.eyeX;
        final float ey = Game.instance.eyeY;
        final float ez = Game.instance.cameraZ;
        // The camera looks from the eye toward the eye plus the view offsets, with +Z as up.
        final float lx = ex + Game.instance.viewWidth;
        final float ly = ey + Game.instance.viewHeight;
        final float lz = ez + Game.instance.accumX;
        final float ux = 0.0f;
        final float uy = 0.0f;
        final float uz = 1.0f;
        GlRenderer.computeViewProjection(fov, aspect, nearZ, farZ, ex, ey, ez, lx, ly, lz, ux, uy, uz, matView);
        MathUtil.multiplyVector(source, matView, sink);
        final float w = sink[3];
        final float depthNdc = sink[2] / w;
        // only draw when the point lies between the near and far planes
        if(depthNdc > 0.0f && depthNdc < 1.0f){
            // Normalized device coordinates map to pixels, with y flipped so the top is row 0: an
            // x/w of 0 lands at half the screen width.
            final float screenX = 0.5f * GlRenderer.screenWidth * (sink[0] / w + 1.0f);
            final float screenY = 0.5f * GlRenderer.screenHeight * (1.0f - sink[1] / w);
            this.wobble.draw(
                screenX - this.wobble.x * 0.5f,
                screenY - this.wobble.y * 2.5f,
                this.slot,
                alpha);
        }
        this.wobble.advancePhase(row);
    }
}
