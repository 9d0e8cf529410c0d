package com.rendavan.dungeons;

class TimedBlock extends HudPanel {
@Override
int hitTest(float x, float y) {
// Only state 4 accepts a tap, which finishes the block.
if (state == 4) {
finish();
return 1;
}
return -1;
}

@Override
boolean acceptsType(int x) {
return x == 1;
}

@Override
int onTimeout() {
super.onTimeout();
return 5;
}

@Override
int getDelay() {
return 250;
}

@Override
int getLimit() {
return 10000;
}
}
