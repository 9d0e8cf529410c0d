package com.rendavan.dungeons;

class FlashTimer{
    float drawWidth;
    float drawHeight;
    Texture texture;
    float drawX;
    float drawY;
    /**
     * A slot of -1 means no flash is running.
     */
    int slot = -1;
    int timer = 0;
    
    void reset(){
        this.slot = -1;
        this.timer = 0;
    }
    
    void start(final int slot){
        this.slot = slot;
        this.timer = 200;
    }
    
    /**
     * Each call subtracts frameDelta from timer, which starts at 200. alpha = timer / 200, e.g. 150
     * left gives 0.75. The source row is offset by slot * rowHeight. Returns the alpha drawn, or 0
     * when inactive or just expired.
     */
    float draw(final int x, final int y, final int u, final int v, final int rowHeight){
        final long now = Game.instance.frameDelta;
        if(this.slot >= 0){
            this.timer -= (int)now;
            if(this.timer <= 0){
                this.timer = 0;
                this.slot = -1;
            }else{
                final float alpha = this.timer / 200.0f;
                GlRenderer.setUniformAlpha(alpha);
                GlRenderer.drawSprite(
                    this.drawX,
                    this.drawY,
                    this.drawWidth,
                    this.drawHeight,
                    x,
                    y + this.slot * rowHeight,
                    u,
                    v,
                    this.texture);
                return alpha;
            }
        }
        return 0.0f;
    }
}
