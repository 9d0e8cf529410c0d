package com.rendavan.dungeons;

/**
 * Button subclass that adds nothing; Projectile builds on it.
 */
class Pickup extends Button {

}
