package com.rendavan.dungeons;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Subclass of {@link StringTable2} that loads the text table asset and copies
 * static label fields into flat {@code String[]} arrays.
 * The arrays ({@code buttonLabels}, {@code messageLabels},
 * {@code itemNames}, {@code skillNames}, {@code classNames}, and
 * {@code hintTexts}) are populated before
 * {@link GameState#initAttributeDefs()}
 * is called.
 */
abstract class LocalizedStrings extends StringTable2 {

    /** Button labels (9 entries). */
    static String[] buttonLabels;
    /** Message labels (16 entries). */
    static String[] messageLabels;
    /** Item names (8 entries). */
    static String[] itemNames;
    /** Skill names (8 entries). */
    static String[] skillNames;
    /** Character class names (8 entries). */
    static String[] classNames;
    /** Hint strings (4 entries). */
    static String[] hintTexts;

    /**
     * Opens the localization asset, reads the text table into a string pool,
     * then copies the labels into their respective static arrays.
     * Calls {@link GameState#initAttributeDefs()} at the end.
     *
     * @param assetPath asset path of the text table
     */
    static void loadStrings(String assetPath) {
        DataInputStream in = null;
        try {
            in = new DataInputStream(Game.instance.activity.getAssets().open(assetPath));
            // Layout is an 8-byte header to skip, then a little-endian string count, then that
            // many strings.
            IoUtils.skipDataBytes(in, 8L);
            int len = IoUtils.readLittleInt(in);
            StringTable2.strings = new String[len];
            for (int k = 0; k < len; k++)
                StringTable2.strings[k] = IoUtils.readTinyString(in);
            in.close();
        } catch (IOException ex) {
            // A read failure is only logged. Copying and initAttributeDefs still run with whatever
            // table was loaded.
            ex.printStackTrace();
            IoUtils.closeInputStream(in);
        }
        StringTable2.copyStrings();
        // Message labels need 16 slots but the table has only 15 message fields. Slot 0 reuses the
        // first button label.
        String[] tmp1 = new String[16];
        String[] tmp2 = new String[9];
        String s0  = StringTable2.buttonLabel1;
        String s1  = StringTable2.buttonLabel2;
        String s2  = StringTable2.buttonLabel3;
        String s3  = StringTable2.buttonLabel4;
        String s4  = StringTable2.buttonLabel5;
        String s5  = StringTable2.buttonLabel6;
        String s6  = StringTable2.buttonLabel7;
        String s7  = StringTable2.buttonLabel8;
        String s8  = StringTable2.buttonLabel9;
        tmp2[0] = s0; tmp2[1] = s1; tmp2[2] = s2; tmp2[3] = s3; tmp2[4] = s4; tmp2[5] = s5; tmp2[6] = s6;
        tmp2[7] = s7; tmp2[8] = s8;
        tmp1[0] = tmp2[0];
        buttonLabels = tmp2;
        tmp1[1] = StringTable2.messageLabel1; tmp1[2] = StringTable2.messageLabel2;
        tmp1[3] = StringTable2.messageLabel3; tmp1[4] = StringTable2.messageLabel4; tmp1[5] = StringTable2.messageLabel5;
        tmp1[6] = StringTable2.messageLabel6; tmp1[7] = StringTable2.messageLabel7; tmp1[8] = StringTable2.messageLabel8;
        tmp1[9] = StringTable2.messageLabel9; tmp1[10] = StringTable2.messageLabel10; tmp1[11] = StringTable2.messageLabel11;
        tmp1[12] = StringTable2.messageLabel12; tmp1[13] = StringTable2.messageLabel13; tmp1[14] = StringTable2.messageLabel14;
        tmp1[15] = StringTable2.messageLabel15;
        messageLabels = tmp1;
        itemNames = new String[8];
        itemNames[0] = StringTable2.itemName1;
        itemNames[1] = StringTable2.itemName2; itemNames[2] = StringTable2.itemName3; itemNames[3] = StringTable2.itemName4; itemNames[4] = StringTable2.itemName5; itemNames[5] = StringTable2.itemName6;
        itemNames[6] = StringTable2.itemName7; itemNames[7] = StringTable2.itemName8;
        skillNames = new String[8];
        skillNames[0] = StringTable2.skillName1; skillNames[1] = StringTable2.skillName2; skillNames[2] = StringTable2.skillName3; skillNames[3] = StringTable2.skillName4; skillNames[4] = StringTable2.skillName5;
        skillNames[5] = StringTable2.skillName6; skillNames[6] = StringTable2.skillName7; skillNames[7] = StringTable2.skillName8;
        classNames = new String[8];
        classNames[0] = StringTable2.className1; classNames[1] = StringTable2.className2; classNames[2] = StringTable2.className3; classNames[3] = StringTable2.className4; classNames[4] = StringTable2.className5;
        classNames[5] = StringTable2.className6; classNames[6] = StringTable2.className7; classNames[7] = StringTable2.className8;
        hintTexts = new String[4];
        hintTexts[0] = StringTable2.hintText1; hintTexts[1] = StringTable2.hintText2; hintTexts[2] = StringTable2.hintText3; hintTexts[3] = StringTable2.hintText4;
        // Called only after every array is assigned, so listeners see all six filled.
        GameState.initAttributeDefs();
    }
}
