package com.rendavan.dungeons;

class TimedBlock extends HudPanel {
@Override
int hitTest(float x, float y) {
// Only phase 4 accepts a tap, which finishes the block.
if (currentPhase == 4) {
beginFade();
return 1;
}
return -1;
}

@Override
boolean accepts(int x) {
return x == 1;
}

@Override
int enter() {
super.enter();
return 5;
}

@Override
int getStartTimer() {
return 250;
}

@Override
int getNextTimer() {
return 10000;
}
}
