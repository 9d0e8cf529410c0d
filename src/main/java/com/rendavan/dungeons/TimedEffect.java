/*
 * Adds seven fields to a MapObject's serialized form. readSubclass and writeSubclass use the same
 * order, with kind and duration as sign-extended 16-bit shorts and the rest as floats.
 */
package com.rendavan.dungeons;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class TimedEffect extends MapObject {
int kind;
float startX;
float startY;
int duration;
float speedX;
float speedY;
float scale2;

@Override
void readSubclass(DataInputStream in) throws IOException {
kind = in.readShort();
startX = in.readFloat();
startY = in.readFloat();
duration = in.readShort();
speedX = in.readFloat();
speedY = in.readFloat();
scale2 = in.readFloat();
}

@Override
void writeSubclass(DataOutputStream out) throws IOException {
out.writeShort(kind);
out.writeFloat(startX);
out.writeFloat(startY);
out.writeShort(duration);
out.writeFloat(speedX);
out.writeFloat(speedY);
out.writeFloat(scale2);
}
}
