package com.rendavan.dungeons;

/**
 * Two-state {@code TextButton}: draws {@link #activeSprite} while active,
 * otherwise the regular backdrop sprite.
 */
class ToggleButton extends TextButton {
    boolean active;
    SpriteRef activeSprite = new SpriteRef();

    ToggleButton() { this.active = false; }

    @Override
    void draw() {
        // Both states draw over the same bounds, so hit testing does not depend on active.
        if (this.active) {
            this.activeSprite.draw(this.left, this.top, this.right, this.bottom);
        } else {
            this.skin.draw(this.left, this.top, this.right, this.bottom);
        }
    }
}
