/*
 * Wraps a shared PackedTile record (data) in a collider and adds per-card state: stacks,
 * multiplier, state bits, filter mask and a tile-cache marker. The orientation setters write four
 * rotation floats (offsetX, offsetY, cosAngle, sinAngle), and setOrientationMatrix also writes the
 * first twelve matrix entries. setQuaternion combines a rotation into those same four floats, and
 * computeWorldBounds reads the matrix with the BoxShape to build extents. getValue mixes stacks or
 * multiplier with data.baseValue; getValueText formats that value, and drawInfo lays out an info
 * panel from it and other data fields. data must be set before nearly any method runs, since it is
 * read without a null check.
 */
package com.rendavan.dungeons;

class DungeonCard extends Collider {
    static final int[] longDelays = {900000, 300000};
    /**
     * The entry at variant - 1 is the stack threshold for type-18 cards, so those cards need
     * variant of 1 or 2. Any other value throws ArrayIndexOutOfBoundsException in getCurrentImage
     * and drawInfo.
     */
    static final int[] shortDelays = {60000, 30000};
    static final float[] alphaLevels = {1.0f, 0.25f};
    static final boolean[] flags = {false, false};
    static final float[] tintTable = {
        1.0f, 0.75f, 1.0f, 0.8f, 1.0f, 0.6f, 0.9f, 0.75f,
        1.0f, 0.85f, 1.0f, 0.9f, 1.0f, 0.8f, 0.95f, 0.7f, 1.0f, 0.8f, 1.0f, 0.6f, 1.0f
    };
    static final IntHolder scratchPoint = new IntHolder();
    /**
     * Shared by every card: computeWorldBounds overwrites and returns this same Box, so a caller
     * that keeps a result must copy it before the next call on any card.
     */
    static Box scratchBounds = new Box();
    int mode;
    /**
     * Bit 0 is written by setFlagBit and read by isEnabled(), where a set bit means not enabled;
     * setFlagBit leaves the other bits alone, and copyTo copies the whole int.
     */
    int stateBits;
    /**
     * Starts at -1. A negative count makes both image getters return owner.target without a cast.
     * For type 11 it feeds getValue as stacks × 300, and the type 11 panel shows it as "(xN)" once
     * it is 1 or more.
     */
    int stacks = -1;
    /**
     * Scales data.baseValue in getValue for every type but 11. copyTo resets it to 1 instead of
     * copying it, and the type 27 panel prints it through FORMAT_LEVEL.
     */
    short multiplier = 1;
    short lastSlot = -1;
    SmallByteMap linkedTarget = null;
    /**
     * 0 means isEnabled(int) accepts every flag; any other mask needs at least one shared bit.
     */
    int filterMask;
    /**
     * One-element array whose slot can be written through the array reference. -2 means never
     * initialised, -1 means initialised but not in the tile cache, and 0 or more means
     * notifyCellChanged will release the tile.
     */
    final int[] cellIndex = {-2};
    /**
     * Shared record for the card's kind; copyTo gets a new reference to it from loadRoom by id.
     */
    PackedTile data;

    /**
     * drawInfo calls this with data.variant of a type-1 card to decide whether the special line is
     * drawn.
     */
    static boolean isSpecialType(int cardKind) {
        return cardKind == 6 || cardKind == 7;
    }

    boolean isCompleted() {
        return this.data.unusedC == 2;
    }

    boolean isSolid() {
        // unusedC 0 has no hit shape; 1 is tested as a sphere and 2 as a box (isCompleted).
        return this.data.unusedC != 0;
    }

    boolean isHandItem() {
        // The item reader gives category 2, the hand, to types 2, 18, 25 and 27.
        return this.data.category == 2;
    }

    boolean isDisabled() {
        // A card counts as disabled when unusedC is 0 or type is 25, whichever one holds.
        return this.data.unusedC == 0 || this.data.type == 25;
    }

    /**
     * component is read as four floats in the same order as the card's fields and is multiplied on
     * the left of the current rotation. The product goes into a fresh buffer first, so none of the
     * four inputs is overwritten while the product is still being computed. component needs at
     * least four entries.
     */
    void setQuaternion(float[] component) {
        float[] qBuf = {0.0f, 0.0f, 0.0f, 0.0f};
        MathUtil.multiplyQuat(component[0], component[1], component[2], component[3], this.offsetX, this.offsetY, this.cosAngle, this.sinAngle, qBuf);
        this.offsetX = qBuf[0];
        this.offsetY = qBuf[1];
        this.cosAngle = qBuf[2];
        this.sinAngle = qBuf[3];
    }

    void setFilterMask(int mask) {
        this.filterMask = mask;
    }

    /**
     * Only the value 1 sets bit 0; 0, 2 or any other value clears it. -2 is every bit except bit
     * 0, so the other bits keep their values.
     */
    void setFlagBit(int flag) {
        if (flag == 1) {
            this.stateBits |= 1;
        } else {
            this.stateBits &= -2;
        }
    }

    /**
     * Only -2 moves to -1, so later calls, or a call after the tile cache has stored an index,
     * change nothing.
     */
    void initCellIndex() {
        int[] indexHolder = this.cellIndex;
        if (indexHolder[0] == -2) {
            indexHolder[0] = -1;
        }
    }

    /**
     * Orientations 0 to 3 zero offsetX and offsetY and set cosAngle and sinAngle to (0, 1), (1,
     * 0), (-√½, √½) or (√½, √½). Any other value returns false and leaves all four fields as they
     * were.
     */
    boolean setOrientation(int orientation) {
        switch (orientation) {
            case 0:
                this.offsetX = 0.0f;
                this.offsetY = 0.0f;
                this.cosAngle = 0.0f;
                this.sinAngle = 1.0f;
                return true;
            case 1:
                this.offsetX = 0.0f;
                this.offsetY = 0.0f;
                this.cosAngle = 1.0f;
                this.sinAngle = 0.0f;
                return true;
            case 2:
                this.offsetX = 0.0f;
                this.offsetY = 0.0f;
                this.cosAngle = -0.70710677f;
                this.sinAngle = 0.70710677f;
                return true;
            case 3:
                this.offsetX = 0.0f;
                this.offsetY = 0.0f;
                this.cosAngle = 0.70710677f;
                this.sinAngle = 0.70710677f;
                return true;
            default:
                return false;
        }
    }

    /**
     * Sets the same four rotation floats as setOrientation, and also fills matrix entries 0 to 11.
     * Entries 0–1 and 4–5 hold the images of the x and y axes, which computeWorldBounds reads.
     * Entry 10 is always 1, and entries 2, 3, 6–9 and 11 are always 0. Case 0 leaves both axes in
     * place. Case 1 negates both. Cases 2 and 3 send the x axis to (0, -1) and (0, 1), which are
     * quarter turns in opposite directions. Unknown values return false and leave the matrix
     * untouched.
     */
    boolean setOrientationMatrix(int orientation) {
        switch (orientation) {
            case 0:
                this.offsetX = 0.0f;
                this.offsetY = 0.0f;
                this.cosAngle = 0.0f;
                this.sinAngle = 1.0f;
                this.matrix[0] = 1.0f;
                this.matrix[1] = 0.0f;
                this.matrix[2] = 0.0f;
                this.matrix[3] = 0.0f;
                this.matrix[4] = 0.0f;
                this.matrix[5] = 1.0f;
                this.matrix[6] = 0.0f;
                this.matrix[7] = 0.0f;
                this.matrix[8] = 0.0f;
                this.matrix[9] = 0.0f;
                this.matrix[10] = 1.0f;
                this.matrix[11] = 0.0f;
                return true;
            case 1:
                this.offsetX = 0.0f;
                this.offsetY = 0.0f;
                this.cosAngle = 1.0f;
                this.sinAngle = 0.0f;
                this.matrix[0] = -1.0f;
                this.matrix[1] = 0.0f;
                this.matrix[2] = 0.0f;
                this.matrix[3] = 0.0f;
                this.matrix[4] = 0.0f;
                this.matrix[5] = -1.0f;
                this.matrix[6] = 0.0f;
                this.matrix[7] = 0.0f;
                this.matrix[8] = 0.0f;
                this.matrix[9] = 0.0f;
                this.matrix[10] = 1.0f;
                this.matrix[11] = 0.0f;
                return true;
            case 2:
                this.offsetX = 0.0f;
                this.offsetY = 0.0f;
                this.cosAngle = -0.70710677f;
                this.sinAngle = 0.70710677f;
                this.matrix[0] = 0.0f;
                this.matrix[1] = -1.0f;
                this.matrix[2] = 0.0f;
                this.matrix[3] = 0.0f;
                this.matrix[4] = 1.0f;
                this.matrix[5] = 0.0f;
                this.matrix[6] = 0.0f;
                this.matrix[7] = 0.0f;
                this.matrix[8] = 0.0f;
                this.matrix[9] = 0.0f;
                this.matrix[10] = 1.0f;
                this.matrix[11] = 0.0f;
                return true;
            case 3:
                this.offsetX = 0.0f;
                this.offsetY = 0.0f;
                this.cosAngle = 0.70710677f;
                this.sinAngle = 0.70710677f;
                this.matrix[0] = 0.0f;
                this.matrix[1] = 1.0f;
                this.matrix[2] = 0.0f;
                this.matrix[3] = 0.0f;
                this.matrix[4] = -1.0f;
                this.matrix[5] = 0.0f;
                this.matrix[6] = 0.0f;
                this.matrix[7] = 0.0f;
                this.matrix[8] = 0.0f;
                this.matrix[9] = 0.0f;
                this.matrix[10] = 1.0f;
                this.matrix[11] = 0.0f;
                return true;
            default:
                return false;
        }
    }

    /**
     * Marks the slot empty with -1 first, then drops the tile-cache marker if the card holds one.
     */
    void resetSlot() {
        this.lastSlot = -1;
        notifyCellChanged();
    }

    void notifyCellChanged() {
        if (this.cellIndex[0] >= 0) {
            // The card's marker is released only while the tile cache holds it, which is the case
            // when cellIndex is non-negative.
            Game.instance.prefs.releaseTile(this);
        }
    }

    /**
     * When stacks is non-negative, owner must be a ResourceArrayHolder, with three targets for
     * type 18. Otherwise the cast throws. For type 18 the targets are picked this way: stacks
     * above shortDelays[variant - 1] gives targets[0], 1 up to the threshold gives targets[1], and
     * 0 gives targets[2]. With variant 2 the threshold is 30000, so stacks 45000 gives targets[0]
     * and 20000 gives targets[1].
     */
    Texture getCurrentImage() {
        int i = this.stacks;
        if (i < 0) {
            return this.data.owner.target;
        }
        PackedTile packedTile = this.data;
        if (packedTile.type == 18) {
            if (i > 0) {
                int delayIndex = packedTile.variant - 1;
                if (i > shortDelays[delayIndex]) {
                    return ((ResourceArrayHolder) this.data.owner).targets[0];
                }
                return ((ResourceArrayHolder) this.data.owner).targets[1];
            }
            return ((ResourceArrayHolder) this.data.owner).targets[2];
        }
        // Types other than 18 need no threshold: stacks 4 gives owner.target, and stacks 0 casts
        // and gives targets[0].
        if (i > 0) {
            return packedTile.owner.target;
        }
        return ((ResourceArrayHolder) this.data.owner).targets[0];
    }

    /**
     * Unlike getCurrentImage, every non-zero stacks value, of either sign, gives owner.target with
     * no threshold. Only stacks 0 needs the ResourceArrayHolder cast, giving targets[2] for type
     * 18 and targets[0] for every other type.
     */
    Texture getDefaultImage() {
        int i = this.stacks;
        if (i < 0) {
            return this.data.owner.target;
        }
        if (i > 0) {
            return this.data.owner.target;
        }
        PackedTile packedTile = this.data;
        if (packedTile.type == 18) {
            return ((ResourceArrayHolder) packedTile.owner).targets[2];
        }
        return ((ResourceArrayHolder) packedTile.owner).targets[0];
    }

    /**
     * Labels are left-aligned at left + 2·margin and values are right-aligned at left + width -
     * 2·margin. With top 0, height 300, lineHeight 20 and margin 6, rowY is 30, rowYTop 50,
     * bottomY 254 and middleI2 224. Every type branch returns, and any type not listed falls
     * through to the plain two-row layout at the end.
     */
    void drawInfo(int left, int top, int width, int height) {
        String qualified;
        int cardType;
        // Margin, font and line height are fixed before any coordinate is derived, so all rows
        // follow the scaled font metrics.
        int margin = GlRenderer.scaleToInt(6);
        GlRenderer.setCurrentFont(0);
        int lineHeight = GlRenderer.getLineHeight();
        int labelLeft = left + (margin * 2);
        int valueRight2 = left + width;
        int valueRight3 = valueRight2 - (margin * 2);
        int labelLeft2 = GlRenderer.getTextWidthPx(this.data.label);
        // Centres the title: width 200 and a label 80 px wide put it at left + 60.
        int bodyX = left + ((width - labelLeft2) / 2);
        GlRenderer.setTextColorRgb(0.8f, 0.8f, 0.8f);
        GlRenderer.drawString(bodyX, top + margin, this.data.label);
        int rowY = top + ((lineHeight * 3) / 2);
        int rowYTop = rowY + lineHeight;
        int lineHeight2 = lineHeight * 2;
        int bottomY = ((top + height) - lineHeight2) - margin;
        int middleI2 = bottomY - ((lineHeight * 3) / 2);
        // Each type below draws its own layout and returns. The value line at middleI2 and the
        // unusedG line at bottomY are common to all of them.
        int cardType2 = this.data.type;
        if (cardType2 == 1) {
            int buttonIndex = this.data.variant;
            // variant outside 1..8 skips the button line instead of indexing buttonLabels.
            if (buttonIndex >= 1 && buttonIndex <= 8) {
                GlRenderer.drawString(labelLeft, rowY, LocalizedStrings.buttonLabels[buttonIndex]);
            }
            GlRenderer.drawString(labelLeft, rowYTop, StringTable2.LABEL_TOP);
            GlRenderer.drawString(labelLeft, middleI2, StringTable2.LABEL_MIDDLE);
            GlRenderer.drawString(labelLeft, bottomY, StringTable2.LABEL_BOTTOM);
            GlRenderer.setTextColorRgb(0.8f, 0.8f, 0.9f);
            // Shows the count-to-limit span, such as count 3 and limit 7 giving "3 - 7",
            // right-aligned at valueRight3.
            String qualified2 = IoUtils.format("%d - %d", Integer.valueOf(this.data.count), Integer.valueOf(this.data.limit));
            int labelWidth = GlRenderer.getTextWidthPx(qualified2);
            GlRenderer.drawString(valueRight3 - labelWidth, rowYTop, qualified2);
            String valueText = getValueText();
            int valueWidth = GlRenderer.getTextWidthPx(valueText);
            GlRenderer.drawString(valueRight3 - valueWidth, middleI2, valueText);
            String qualified3 = String.valueOf(this.data.unusedG);
            int labelWidth2 = GlRenderer.getTextWidthPx(qualified3);
            GlRenderer.drawString(valueRight3 - labelWidth2, bottomY, qualified3);
            // Packed rows start half a line below the row after rowYTop: with rowYTop 50 and
            // lineHeight 20 the first row is at 80, then 100, 120 and so on.
            int localY = rowYTop + ((lineHeight * 3) / 2);
            int[] values = this.data.packedData;
            if (values != null) {
                for (int index = 0; index < values.length; index++) {
                    GlRenderer.setTextColorRgb(0.8f, 0.8f, 0.8f);
                    // getType(index) must be a valid index into messageLabels, or the lookup
                    // throws.
                    int labelType = this.data.getType(index);
                    GlRenderer.drawString(labelLeft, localY, LocalizedStrings.messageLabels[labelType]);
                    GlRenderer.setTextColorRgb(0.8f, 0.8f, 0.9f);
                    // %+d always prints a sign, so 5 shows as "+5" and -3 as "-3".
                    String qualified4 = IoUtils.format("%+d", Integer.valueOf(this.data.getValue(index)));
                    int labelWidth3 = GlRenderer.getTextWidthPx(qualified4);
                    GlRenderer.drawString(valueRight3 - labelWidth3, localY, qualified4);
                    localY += lineHeight;
                }
            }
            // variant 6 or 7 adds the special line, 5 adds the count row, and any other value ends
            // here.
            if (isSpecialType(this.data.variant)) {
                GlRenderer.drawString(labelLeft, localY, StringTable2.LABEL_SPECIAL);
                return;
            } else {
                if (this.data.variant != 5) {
                    return;
                }
                GlRenderer.setTextColorRgb(0.8f, 0.8f, 0.8f);
                GlRenderer.drawString(labelLeft, localY, StringTable2.LABEL_COUNT);
                GlRenderer.setTextColorRgb(0.8f, 0.8f, 0.9f);
                String qualified5 = IoUtils.format("%d", Integer.valueOf(this.data.unusedI));
                int labelWidth4 = GlRenderer.getTextWidthPx(qualified5);
                GlRenderer.drawString(valueRight3 - labelWidth4, localY, qualified5);
                return;
            }
        }
        // Same rows as type 1, but with no button line and no packed rows. The level line sits two
        // lines below rowYTop, at 90 with rowYTop 50 and lineHeight 20.
        if (cardType2 == 27) {
            GlRenderer.drawString(labelLeft, rowYTop, StringTable2.LABEL_TOP);
            GlRenderer.drawString(labelLeft, middleI2, StringTable2.LABEL_MIDDLE);
            GlRenderer.drawString(labelLeft, bottomY, StringTable2.LABEL_BOTTOM);
            GlRenderer.setTextColorRgb(0.7f, 0.7f, 0.8f);
            String labelText = IoUtils.format(StringTable2.FORMAT_LEVEL, Short.valueOf(this.multiplier));
            GlRenderer.drawString(labelLeft, rowYTop + lineHeight2, labelText);
            GlRenderer.setTextColorRgb(0.8f, 0.8f, 0.9f);
            String qualified6 = IoUtils.format("%d - %d", Integer.valueOf(this.data.count), Integer.valueOf(this.data.limit));
            int labelWidth5 = GlRenderer.getTextWidthPx(qualified6);
            GlRenderer.drawString(valueRight3 - labelWidth5, rowYTop, qualified6);
            String valueText2 = getValueText();
            int valueWidth2 = GlRenderer.getTextWidthPx(valueText2);
            GlRenderer.drawString(valueRight3 - valueWidth2, middleI2, valueText2);
            String qualified7 = String.valueOf(this.data.unusedG);
            int labelWidth6 = GlRenderer.getTextWidthPx(qualified7);
            GlRenderer.drawString(valueRight3 - labelWidth6, bottomY, qualified7);
            return;
        }
        // Type 9 adds a head line at rowY, and its sub row shows unusedI instead of a count range.
        if (cardType2 == 9) {
            GlRenderer.drawString(labelLeft, rowY, StringTable2.LABEL_HEAD);
            GlRenderer.drawString(labelLeft, rowYTop, StringTable2.LABEL_SUB);
            GlRenderer.drawString(labelLeft, middleI2, StringTable2.LABEL_MIDDLE);
            GlRenderer.drawString(labelLeft, bottomY, StringTable2.LABEL_BOTTOM);
            GlRenderer.setTextColorRgb(0.8f, 0.8f, 0.9f);
            String qualified8 = String.valueOf(this.data.unusedI);
            int labelWidth7 = GlRenderer.getTextWidthPx(qualified8);
            GlRenderer.drawString(valueRight3 - labelWidth7, rowYTop, qualified8);
            String valueText3 = getValueText();
            int valueWidth3 = GlRenderer.getTextWidthPx(valueText3);
            GlRenderer.drawString(valueRight3 - valueWidth3, middleI2, valueText3);
            String qualified9 = String.valueOf(this.data.unusedG);
            int labelWidth8 = GlRenderer.getTextWidthPx(qualified9);
            GlRenderer.drawString(valueRight3 - labelWidth8, bottomY, qualified9);
            return;
        }
        if (cardType2 == 11) {
            GlRenderer.drawString(labelLeft, rowYTop, StringTable2.LABEL_SUB);
            GlRenderer.drawString(labelLeft, middleI2, StringTable2.LABEL_MIDDLE);
            GlRenderer.drawString(labelLeft, bottomY, StringTable2.LABEL_BOTTOM);
            GlRenderer.setTextColorRgb(0.8f, 0.8f, 0.9f);
            // 1 or more shows unusedI with the stack count, such as 40 and 3 giving "40 (x3)". 0
            // or -1 shows TEXT_NO_STACK.
            if (this.stacks >= 1) {
                qualified = IoUtils.format("%d (x%d)", Integer.valueOf(this.data.unusedI), Integer.valueOf(this.stacks));
            } else {
                qualified = StringTable2.TEXT_NO_STACK;
            }
            int labelWidth9 = GlRenderer.getTextWidthPx(qualified);
            GlRenderer.drawString(valueRight3 - labelWidth9, rowYTop, qualified);
            String valueText4 = getValueText();
            int valueWidth4 = GlRenderer.getTextWidthPx(valueText4);
            GlRenderer.drawString(valueRight3 - valueWidth4, middleI2, valueText4);
            String qualified10 = String.valueOf(this.data.unusedG);
            int labelWidth10 = GlRenderer.getTextWidthPx(qualified10);
            GlRenderer.drawString(valueRight3 - labelWidth10, bottomY, qualified10);
            return;
        }
        // Same as type 9 but without the head line at rowY.
        if (cardType2 == 13) {
            GlRenderer.drawString(labelLeft, rowYTop, StringTable2.LABEL_SUB);
            GlRenderer.drawString(labelLeft, middleI2, StringTable2.LABEL_MIDDLE);
            GlRenderer.drawString(labelLeft, bottomY, StringTable2.LABEL_BOTTOM);
            GlRenderer.setTextColorRgb(0.8f, 0.8f, 0.9f);
            String qualified11 = String.valueOf(this.data.unusedI);
            int labelWidth11 = GlRenderer.getTextWidthPx(qualified11);
            GlRenderer.drawString(valueRight3 - labelWidth11, rowYTop, qualified11);
            String valueText5 = getValueText();
            int valueWidth5 = GlRenderer.getTextWidthPx(valueText5);
            GlRenderer.drawString(valueRight3 - valueWidth5, middleI2, valueText5);
            String qualified12 = String.valueOf(this.data.unusedG);
            int labelWidth12 = GlRenderer.getTextWidthPx(qualified12);
            GlRenderer.drawString(valueRight3 - labelWidth12, bottomY, qualified12);
            return;
        }
        // The assignment inside the test reads data.type again into cardType, so the last three
        // checks see the same value as cardType2. These seven types share the range row and the
        // packed-row list.
        if (cardType2 == 3 || cardType2 == 4 || cardType2 == 5 || cardType2 == 6 || cardType2 == 7 || ((cardType = this.data.type) == 2 || cardType == 30 || cardType == 31)) {
            GlRenderer.drawString(labelLeft, rowYTop, StringTable2.LABEL_RANGE);
            GlRenderer.drawString(labelLeft, middleI2, StringTable2.LABEL_MIDDLE);
            GlRenderer.drawString(labelLeft, bottomY, StringTable2.LABEL_BOTTOM);
            GlRenderer.setTextColorRgb(0.8f, 0.8f, 0.9f);
            String qualified13 = IoUtils.format("%d - %d", Integer.valueOf(this.data.count), Integer.valueOf(this.data.limit));
            int labelWidth13 = GlRenderer.getTextWidthPx(qualified13);
            GlRenderer.drawString(valueRight3 - labelWidth13, rowYTop, qualified13);
            String valueText6 = getValueText();
            int valueWidth6 = GlRenderer.getTextWidthPx(valueText6);
            GlRenderer.drawString(valueRight3 - valueWidth6, middleI2, valueText6);
            String qualified14 = String.valueOf(this.data.unusedG);
            int labelWidth14 = GlRenderer.getTextWidthPx(qualified14);
            GlRenderer.drawString(valueRight3 - labelWidth14, bottomY, qualified14);
            int[] values2 = this.data.packedData;
            if (values2 != null) {
                int localY2 = rowYTop + ((lineHeight * 3) / 2);
                for (int index = 0; index < values2.length; index++) {
                    int labelType2 = this.data.getType(index);
                    GlRenderer.setTextColorRgb(0.8f, 0.8f, 0.8f);
                    GlRenderer.drawString(labelLeft, localY2, LocalizedStrings.messageLabels[labelType2]);
                    GlRenderer.setTextColorRgb(0.8f, 0.8f, 0.9f);
                    String qualified15;
                    // Labels 12, 13 and 14 get a percent sign: 15 shows as "+15%", and every other
                    // label shows the plain signed number.
                    if (labelType2 == 12 || labelType2 == 13 || labelType2 == 14) {
                        qualified15 = IoUtils.format("%+d%%", Integer.valueOf(this.data.getValue(index)));
                    } else {
                        qualified15 = IoUtils.format("%+d", Integer.valueOf(this.data.getValue(index)));
                    }
                    int labelWidth15 = GlRenderer.getTextWidthPx(qualified15);
                    GlRenderer.drawString(valueRight3 - labelWidth15, localY2, qualified15);
                    localY2 += lineHeight;
                }
                return;
            }
            return;
        }
        int cardType3 = this.data.type;
        // Types 28 and 29 have no range row. Their packed rows start at rowYTop itself, and
        // rowYTop moves down one line for each row.
        if (cardType3 == 28 || cardType3 == 29) {
            GlRenderer.drawString(labelLeft, middleI2, StringTable2.LABEL_MIDDLE);
            GlRenderer.drawString(labelLeft, bottomY, StringTable2.LABEL_BOTTOM);
            int[] values3 = this.data.packedData;
            if (values3 != null) {
                for (int index = 0; index < values3.length; index++) {
                    int tag = this.data.getType(index);
                    GlRenderer.setTextColorRgb(0.8f, 0.8f, 0.8f);
                    GlRenderer.drawString(labelLeft, rowYTop, LocalizedStrings.messageLabels[tag]);
                    GlRenderer.setTextColorRgb(0.8f, 0.8f, 0.9f);
                    if (tag == 12 || tag == 13 || tag == 14) {
                        String qualified16 = IoUtils.format("%+d%%", Integer.valueOf(this.data.getValue(index)));
                        int labelWidth16 = GlRenderer.getTextWidthPx(qualified16);
                        GlRenderer.drawString(valueRight3 - labelWidth16, rowYTop, qualified16);
                    } else {
                        String qualified17 = IoUtils.format("%+d", Integer.valueOf(this.data.getValue(index)));
                        int labelWidth17 = GlRenderer.getTextWidthPx(qualified17);
                        GlRenderer.drawString(valueRight3 - labelWidth17, rowYTop, qualified17);
                    }
                    rowYTop += lineHeight;
                }
            }
            GlRenderer.setTextColorRgb(0.8f, 0.8f, 0.9f);
            String valueText7 = getValueText();
            int valueWidth7 = GlRenderer.getTextWidthPx(valueText7);
            GlRenderer.drawString(valueRight3 - valueWidth7, middleI2, valueText7);
            String qualified18 = String.valueOf(this.data.unusedG);
            int labelWidth18 = GlRenderer.getTextWidthPx(qualified18);
            GlRenderer.drawString(valueRight3 - labelWidth18, bottomY, qualified18);
            return;
        }
        // variant 1, 2 or 3 picks the kind label; any other variant draws no kind line.
        if (cardType3 == 21) {
            int variant = this.data.variant;
            if (variant == 1) {
                GlRenderer.drawString(labelLeft, rowYTop, StringTable2.LABEL_KIND_1);
            } else if (variant == 2) {
                GlRenderer.drawString(labelLeft, rowYTop, StringTable2.LABEL_KIND_2);
            } else if (variant == 3) {
                GlRenderer.drawString(labelLeft, rowYTop, StringTable2.LABEL_KIND_3);
            }
            GlRenderer.drawString(labelLeft, middleI2, StringTable2.LABEL_MIDDLE);
            GlRenderer.drawString(labelLeft, bottomY, StringTable2.LABEL_BOTTOM);
            GlRenderer.setTextColorRgb(0.8f, 0.8f, 0.9f);
            String valueText8 = getValueText();
            int valueWidth8 = GlRenderer.getTextWidthPx(valueText8);
            GlRenderer.drawString(valueRight3 - valueWidth8, middleI2, valueText8);
            String qualified19 = String.valueOf(this.data.unusedG);
            int labelWidth19 = GlRenderer.getTextWidthPx(qualified19);
            GlRenderer.drawString(valueRight3 - labelWidth19, bottomY, qualified19);
            return;
        }
        if (cardType3 == 18) {
            int delayIndex = this.data.variant - 1;
            int counter = this.stacks;
            // Stacks of 0 shows LABEL_FIRST and any value up to the threshold, negatives included,
            // shows LABEL_NEXT. Above the threshold no head label is drawn. variant must be 1 or 2
            // here.
            if (counter == 0) {
                GlRenderer.drawString(labelLeft, rowY, StringTable2.LABEL_FIRST);
            } else if (counter <= shortDelays[delayIndex]) {
                GlRenderer.drawString(labelLeft, rowY, StringTable2.LABEL_NEXT);
            }
            GlRenderer.drawString(labelLeft, middleI2, StringTable2.LABEL_MIDDLE);
            GlRenderer.drawString(labelLeft, bottomY, StringTable2.LABEL_BOTTOM);
            GlRenderer.setTextColorRgb(0.8f, 0.8f, 0.9f);
            String valueText9 = getValueText();
            int valueWidth9 = GlRenderer.getTextWidthPx(valueText9);
            GlRenderer.drawString(valueRight3 - valueWidth9, middleI2, valueText9);
            String qualified20 = String.valueOf(this.data.unusedG);
            int labelWidth20 = GlRenderer.getTextWidthPx(qualified20);
            GlRenderer.drawString(valueRight3 - labelWidth20, bottomY, qualified20);
            return;
        }
        if (cardType3 == 19) {
            int localY3 = rowYTop + ((lineHeight * 7) / 4);
            GlRenderer.drawString(labelLeft, middleI2, StringTable2.LABEL_MIDDLE);
            GlRenderer.drawString(labelLeft, bottomY, StringTable2.LABEL_BOTTOM);
            GlRenderer.setTextColorRgb(0.7f, 0.7f, 0.8f);
            GlRenderer.drawString(labelLeft, localY3, StringTable2.TAG_19);
            GlRenderer.setTextColorRgb(0.8f, 0.8f, 0.9f);
            String valueText10 = getValueText();
            int valueWidth10 = GlRenderer.getTextWidthPx(valueText10);
            GlRenderer.drawString(valueRight3 - valueWidth10, middleI2, valueText10);
            String qualified21 = String.valueOf(this.data.unusedG);
            int labelWidth21 = GlRenderer.getTextWidthPx(qualified21);
            GlRenderer.drawString(valueRight3 - labelWidth21, bottomY, qualified21);
            return;
        }
        // Same layout as type 19 with the type-23 tag.
        if (cardType3 == 23) {
            int localY4 = rowYTop + ((lineHeight * 7) / 4);
            GlRenderer.drawString(labelLeft, middleI2, StringTable2.LABEL_MIDDLE);
            GlRenderer.drawString(labelLeft, bottomY, StringTable2.LABEL_BOTTOM);
            GlRenderer.setTextColorRgb(0.7f, 0.7f, 0.8f);
            GlRenderer.drawString(labelLeft, localY4, StringTable2.TAG_23);
            GlRenderer.setTextColorRgb(0.8f, 0.8f, 0.9f);
            String valueText11 = getValueText();
            int valueWidth11 = GlRenderer.getTextWidthPx(valueText11);
            GlRenderer.drawString(valueRight3 - valueWidth11, middleI2, valueText11);
            String qualified22 = String.valueOf(this.data.unusedG);
            int labelWidth22 = GlRenderer.getTextWidthPx(qualified22);
            GlRenderer.drawString(valueRight3 - labelWidth22, bottomY, qualified22);
            return;
        }
        // Same layout as type 19 with the type-24 tag.
        if (cardType3 == 24) {
            int localY5 = rowYTop + ((lineHeight * 7) / 4);
            GlRenderer.drawString(labelLeft, middleI2, StringTable2.LABEL_MIDDLE);
            GlRenderer.drawString(labelLeft, bottomY, StringTable2.LABEL_BOTTOM);
            GlRenderer.setTextColorRgb(0.7f, 0.7f, 0.8f);
            GlRenderer.drawString(labelLeft, localY5, StringTable2.TAG_24);
            GlRenderer.setTextColorRgb(0.8f, 0.8f, 0.9f);
            String valueText12 = getValueText();
            int valueWidth12 = GlRenderer.getTextWidthPx(valueText12);
            GlRenderer.drawString(valueRight3 - valueWidth12, middleI2, valueText12);
            String qualified23 = String.valueOf(this.data.unusedG);
            int labelWidth23 = GlRenderer.getTextWidthPx(qualified23);
            GlRenderer.drawString(valueRight3 - labelWidth23, bottomY, qualified23);
            return;
        }
        // Besides its tag, type 25 draws a hint picked by Game.instance.facingIndex(),
        // right-aligned three lines below the tag: 85 + 60 = 145 in the example. The index must be
        // within hintTexts.
        if (cardType3 == 25) {
            int localY6 = rowYTop + ((lineHeight * 7) / 4);
            GlRenderer.drawString(labelLeft, middleI2, StringTable2.LABEL_MIDDLE);
            GlRenderer.drawString(labelLeft, bottomY, StringTable2.LABEL_BOTTOM);
            GlRenderer.setTextColorRgb(0.7f, 0.7f, 0.8f);
            GlRenderer.drawString(labelLeft, localY6, StringTable2.TAG_25);
            GlRenderer.setTextColorRgb(0.8f, 0.8f, 0.9f);
            String qualified24 = IoUtils.format("-> %s", LocalizedStrings.hintTexts[Game.instance.facingIndex()]);
            int labelWidth24 = GlRenderer.getTextWidthPx(qualified24);
            GlRenderer.drawString(valueRight3 - labelWidth24, localY6 + (lineHeight * 3), qualified24);
            String valueText13 = getValueText();
            int valueWidth13 = GlRenderer.getTextWidthPx(valueText13);
            GlRenderer.drawString(valueRight3 - valueWidth13, middleI2, valueText13);
            String qualified25 = String.valueOf(this.data.unusedG);
            int labelWidth25 = GlRenderer.getTextWidthPx(qualified25);
            GlRenderer.drawString(valueRight3 - labelWidth25, bottomY, qualified25);
            return;
        }
        // Same layout as type 19 with the type-26 tag.
        if (cardType3 == 26) {
            int localY7 = rowYTop + ((lineHeight * 7) / 4);
            GlRenderer.drawString(labelLeft, middleI2, StringTable2.LABEL_MIDDLE);
            GlRenderer.drawString(labelLeft, bottomY, StringTable2.LABEL_BOTTOM);
            GlRenderer.setTextColorRgb(0.7f, 0.7f, 0.8f);
            GlRenderer.drawString(labelLeft, localY7, StringTable2.TAG_26);
            GlRenderer.setTextColorRgb(0.8f, 0.8f, 0.9f);
            String valueText14 = getValueText();
            int valueWidth14 = GlRenderer.getTextWidthPx(valueText14);
            GlRenderer.drawString(valueRight3 - valueWidth14, middleI2, valueText14);
            String qualified26 = String.valueOf(this.data.unusedG);
            int labelWidth26 = GlRenderer.getTextWidthPx(qualified26);
            GlRenderer.drawString(valueRight3 - labelWidth26, bottomY, qualified26);
            return;
        }
        // Same layout as type 19 with the type-32 tag.
        if (cardType3 == 32) {
            int localY8 = rowYTop + ((lineHeight * 7) / 4);
            GlRenderer.drawString(labelLeft, middleI2, StringTable2.LABEL_MIDDLE);
            GlRenderer.drawString(labelLeft, bottomY, StringTable2.LABEL_BOTTOM);
            GlRenderer.setTextColorRgb(0.7f, 0.7f, 0.8f);
            GlRenderer.drawString(labelLeft, localY8, StringTable2.TAG_32);
            GlRenderer.setTextColorRgb(0.8f, 0.8f, 0.9f);
            String valueText15 = getValueText();
            int valueWidth15 = GlRenderer.getTextWidthPx(valueText15);
            GlRenderer.drawString(valueRight3 - valueWidth15, middleI2, valueText15);
            String qualified27 = String.valueOf(this.data.unusedG);
            int labelWidth27 = GlRenderer.getTextWidthPx(qualified27);
            GlRenderer.drawString(valueRight3 - labelWidth27, bottomY, qualified27);
            return;
        }
        // Any type not matched above gets only the value and unusedG rows.
        GlRenderer.drawString(labelLeft, middleI2, StringTable2.LABEL_MIDDLE);
        GlRenderer.drawString(labelLeft, bottomY, StringTable2.LABEL_BOTTOM);
        GlRenderer.setTextColorRgb(0.8f, 0.8f, 0.9f);
        String valueText16 = getValueText();
        int valueWidth16 = GlRenderer.getTextWidthPx(valueText16);
        GlRenderer.drawString(valueRight3 - valueWidth16, middleI2, valueText16);
        String qualified28 = String.valueOf(this.data.unusedG);
        int labelWidth28 = GlRenderer.getTextWidthPx(qualified28);
        GlRenderer.drawString(valueRight3 - labelWidth28, bottomY, qualified28);
    }

    /**
     * With mask 6, flag 4 passes and flag 1 fails; mask 0 passes every flag, including 0.
     */
    @Override // com.rendavan.dungeons.Collider
    boolean isEnabled(int cardTypeFlag) {
        int i = this.filterMask;
        return i == 0 || (cardTypeFlag & i) != 0;
    }

    @Override // com.rendavan.dungeons.Collider
    void dispose() {
        // The collider teardown runs before the cell data is handed back to Game.instance.
        super.dispose();
        Game.instance.releaseSlot(this.data);
    }

    /**
     * True when any bit of the mask is set in data.flags. Mask 18 passes if either bit 2
     * (isMovable) or bit 16 (isSelectable) is set, and mask 0 always gives false.
     */
    boolean hasTrait(int traitMask) {
        return (this.data.flags & traitMask) != 0;
    }

    void copyTo(DungeonCard into) {
        // The collider part is copied first, then the card fields on top.
        super.copyTo(into);
        into.mode = this.mode;
        into.stateBits = this.stateBits;
        into.stacks = this.stacks;
        // multiplier is reset to 1 instead of copied, and linkedTarget is cleared. data comes from
        // loadRoom keyed by id rather than by sharing this card's reference; this card already
        // holds that record, so loadRoom only counts one more reference and reads nothing. lastSlot
        // and filterMask are left as they were on the target.
        into.multiplier = (short) 1;
        try {
            into.data = Game.instance.loadRoom(this.data.id);
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }
        into.linkedTarget = null;
    }

    /**
     * Returns a pooled record obtained from spawnPool. States with unlockedB add a fifth using
     * integer division, so x of 23 becomes 27 and -7 becomes -8.
     */
    SpawnRecord computeTargetPosition(GameState state) {
        SpawnRecord record = Game.instance.particleSystem.acquire();
        record.type = 1;
        int ox = state.attackMin;
        PackedTile packedTile = this.data;
        // x and y add the card's count and limit to the state's attack bounds: attackMin 10 with
        // count 13 gives x 23, which unlockedB then raises to 27.
        record.x = ox + packedTile.count;
        record.y = state.attackMax + packedTile.limit;
        if (state.unlockedB) {
            record.x += record.x / 5;
            record.y += record.y / 5;
        }
        return record;
    }

    /**
     * Transforms the four corner offsets of the box shape by the matrix's x-axis entries (0–1) and
     * y-axis entries (4–5). Each corner pairs scale or skew on x with scale or skew on y, and the
     * result holds the min and max of the four corners. No position is added, so the box is
     * relative to the card. With orientation 0, scaleX 2, skewX -2, scaleY 1 and skewY -1, the
     * corners are (2,1), (-2,1), (-2,-1) and (2,-1), which gives x -2..2 and y -1..1. shape must
     * be a BoxShape, or the cast throws.
     */
    Box computeWorldBounds() {
        BoxShape box = (BoxShape) this.shape;
        float sx = box.scaleX;
        float[] mat = this.matrix;
        float tlx = mat[0] * sx;
        float bly = mat[1] * sx;
        float blx = mat[0] * box.skewX;
        float bry = mat[1] * box.skewX;
        float sy = box.scaleY;
        float trx = mat[4] * sy;
        float tly = mat[5] * sy;
        float brx = mat[4] * box.skewY;
        float try_ = mat[5] * box.skewY;
        Box box2 = scratchBounds;
        // Seeding both min and max with the first corner lets each later corner use else-if, since
        // a value cannot fall below the min and above the max at once.
        box2.maxX = tlx + trx;
        box2.minX = box2.maxX;
        box2.minY = bly + tly;
        box2.maxY = box2.minY;
        float tmp = blx + trx;
        float tmp2 = bry + tly;
        if (tmp < box2.minX) {
            box2.minX = tmp;
        } else if (tmp > box2.maxX) {
            box2.maxX = tmp;
        }
        if (tmp2 < box2.minY) {
            box2.minY = tmp2;
        } else if (tmp2 > box2.maxY) {
            box2.maxY = tmp2;
        }
        float tmp3 = blx + brx;
        float tmp4 = bry + try_;
        if (tmp3 < box2.minX) {
            box2.minX = tmp3;
        } else if (tmp3 > box2.maxX) {
            box2.maxX = tmp3;
        }
        if (tmp4 < box2.minY) {
            box2.minY = tmp4;
        } else if (tmp4 > box2.maxY) {
            box2.maxY = tmp4;
        }
        float tmp5 = tlx + brx;
        float tmp6 = bly + try_;
        if (tmp5 < box2.minX) {
            box2.minX = tmp5;
        } else if (tmp5 > box2.maxX) {
            box2.maxX = tmp5;
        }
        if (tmp6 < box2.minY) {
            box2.minY = tmp6;
        } else if (tmp6 > box2.maxY) {
            box2.maxY = tmp6;
        }
        return box2;
    }

    /**
     * Returns unusedC, the field that isSolid and isCompleted test, not data.type, which drawInfo
     * and getValue switch on.
     */
    int getType() {
        return this.data.unusedC;
    }

    /**
     * count is capped at 5 only from above. y is 1.5 times x, rounded down: 3 gives (3, 4) and 5
     * gives (5, 7).
     */
    SpawnRecord computeSize() {
        SpawnRecord record = Game.instance.particleSystem.acquire();
        int sz = this.data.count;
        if (sz > 5) {
            sz = 5;
        }
        // mid is sz plus half of sz, rounded toward zero. Values under 5 are not clamped, so count
        // -3 gives -3 + -1 = -4.
        int mid = (sz / 2) + sz;
        record.type = 1;
        record.x = sz;
        record.y = mid;
        return record;
    }

    /**
     * Type 11 with stacks 2 and baseValue 500 gives 2 × 300 + 500 = 1100. With the default stacks
     * of -1 it gives 200. Other types multiply: multiplier 3 gives 1500.
     */
    int getValue() {
        if (this.data.type == 11) {
            return (this.stacks * 300) + this.data.baseValue;
        }
        return this.multiplier * this.data.baseValue;
    }

    /**
     * The value is in thousandths, shown as whole.fraction. A fraction ending in 0 drops two or
     * one trailing zeros: 2500 gives "2.5", 2000 gives "2.0" and 2125 gives "2.125".
     */
    String getValueText() {
        int v = getValue();
        // The sign is split off, so the whole and fraction parts are built from the absolute
        // value: -2500 becomes "-" with 2 and 500.
        String sign = v < 0 ? "-" : "";
        v = Math.abs(v);
        int whole = v / 1000;
        int frac = v % 1000;
        // Adding 1000 and dropping the first digit pads the fraction to three digits: 5 becomes
        // "1005", then "005".
        String fracText = String.valueOf(frac + 1000).substring(1);
        // Trimming happens only when the last digit is 0: 2050 gives "050", then "05", then
        // "2.05", while 2005 stays "2.005".
        if (frac % 10 == 0) {
            if (frac % 100 == 0) {
                fracText = fracText.substring(0, 1);
            } else {
                fracText = fracText.substring(0, 2);
            }
        }
        return IoUtils.format("%s%d.%s", sign, Integer.valueOf(whole), fracText);
    }

    final boolean isSelectable() {
        return (this.data.flags & 16) != 0;
    }

    /**
     * The result is the opposite of bit 0 of stateBits, so setFlagBit(1) makes this return false.
     */
    boolean isEnabled() {
        return (this.stateBits & 1) == 0;
    }

    final boolean isMovable() {
        return (this.data.flags & 2) != 0;
    }

    /**
     * A card whose class does not override update throws AbstractMethodError when update is
     * called.
     */
    protected void update() {
        throw new AbstractMethodError();
    }
}
