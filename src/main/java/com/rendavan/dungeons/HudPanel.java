/*
 * Draws a panel background, an optional bar and two text labels, all at an alpha derived from
 * state and timer.
 */
package com.rendavan.dungeons;

/**
 * Draws a fading icon panel.
 */
abstract class HudPanel extends TimedAction
{
    Descriptor primaryIcon, secondaryIcon;

    Bounds4 bar;

    ForwardingHolder holder;

    /**
     * Returns the fade-in duration.
     */
    @Override
    int duration()
    {
        return 200;
    }

    /**
     * Draws the panel.
     */
    @Override
    void draw(int delta)
    {
        float alpha;

        switch (state)
        {
            case 2:
                // State 2 fades out over fullTime(), state 1 fades in over 200, and any other
                // state stays fully opaque.
                alpha = (float) timer/(float) fullTime();
                break;

            case 1:
                // For example, timer 50 gives 1 - 50/200 = 0.75.
                alpha = 1f - (float) timer/(float) duration();
                break;

            default:
                alpha = 1f;
                break;
        }

        // The background alpha is 1.5 times the text alpha, capped at 1: alpha 0.4 gives 0.6 and
        // alpha 0.8 gives 1, so the background is opaque from alpha 2/3 onward.
        float alpha2 = 1.5f*alpha;

        if (alpha2 > 1f)
            alpha2 = 1f;

        GlRenderer.useProgram(GlRenderer.alphaProgram);
        GlRenderer.setupScreen();
        GlRenderer.setUniformAlpha(alpha2);

        holder.draw();

        if (bar != null)
        {
            GlRenderer.setUniformAlpha(alpha);
            // The bar uses the plain alpha, and bar.right and bar.bottom are added to the holder's
            // corner as the draw position.
            GlRenderer.drawSprite(0f, 0f, 1f, 1f, holder.left + bar.right, holder.top + bar.bottom, bar.left, bar.top, bar.image);
        }

        GlRenderer.useProgram(GlRenderer.fontProgram);
        GlRenderer.setupScreen();
        GlRenderer.setCurrentFont(primaryIcon.index);
        GlRenderer.setTextColor(1f, 0.822f, 0.02f, alpha);
        GlRenderer.drawString(holder.left + primaryIcon.x, holder.top + primaryIcon.y, primaryIcon.label);
        GlRenderer.setCurrentFont(secondaryIcon.index);
        // The secondary label is drawn twice at the same spot: first dark and bold, then white on
        // top.
        GlRenderer.setTextColor(0.1f, 0.1f, 0.1f, alpha);
        GlRenderer.drawBoldText(holder.left + secondaryIcon.x, holder.top + secondaryIcon.y, secondaryIcon.label);
        GlRenderer.setTextColor(1f, 1f, 1f, alpha);
        GlRenderer.drawString(holder.left + secondaryIcon.x, holder.top + secondaryIcon.y, secondaryIcon.label);
        // Font 0 is restored so that later text drawing does not inherit the secondary font.
        GlRenderer.setCurrentFont(0);
    }
}
