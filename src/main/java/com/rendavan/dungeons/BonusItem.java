/*
 * Holds a signed 16-bit amount that is serialized after the inherited fields; when attached, it
 * subtracts that amount from one of two GameState stats, chosen by code, and decrements the
 * matching item counter.
 */
package com.rendavan.dungeons;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class BonusItem extends RetryPolicy {
int amount;

BonusItem (int type) {
code = type;
}

@Override
void readFrom(DataInputStream in) throws IOException {
super.readFrom(in);
// readShort sign-extends, so amount is -32768 to 32767, and writeShort keeps only the low 16 bits.
amount = in.readShort();
}

@Override
void writeTo(DataOutputStream out) throws IOException {
super.writeTo(out);
out.writeShort(amount);
}

@Override
void onAttach(GameState state) {
if (code == 4096) {
state.statB -= amount;
state.bonusItemCount--;
} else if (code == 4104) {
state.resistance -= amount;
state.fortuneItemCount--;
}
}

BonusItem (int type, int v) {
code = type;
value = v;
}
}
