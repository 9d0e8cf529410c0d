package com.rendavan.dungeons;

/**
 * A skill the screen holds as selected; a positive actionId is the action it performs.
 */
class Skill {
    int actionId;
}
