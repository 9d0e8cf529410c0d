/*
 * Builds and runs a text-command dialog. It has a frame with a title, a hint line, a one-line
 * entry panel and two buttons, all skinned from the texture passed to setup. setup assigns each
 * piece its atlas region and label, then calls layout, which centres the frame on the screen and
 * places every child at an offset from the frame's origin. The results are cached in fields, so
 * layout has to run again before new screen dimensions or a new title take effect. hitTest maps a
 * touch to 1 for the left button or -1 for the right. handleCommand matches the panel text against
 * strings decoded at construction and calls into Game.instance, reporting most outcomes through
 * showToast.
 */
package com.rendavan.dungeons;

import java.io.File;
import java.util.List;
import java.util.Scanner;

class CommandScreen extends ForwardingHolder {

    /**
     * Hint text that draw renders in font 0 at hintX and hintY. It is set in setup through
     * setOverlay.
     */
    String overlay;
    /**
     * Absolute screen position of the hint text, derived by setHintPosition from offsets relative
     * to the dialog origin.
     */
    int hintX;
    int hintY;
    /**
     * Title text that draw renders in font 2. layoutCenterTitle measures it, so it must be set
     * before layout runs.
     */
    String backdrop;
    /**
     * Entry panel whose getText result handleCommand parses. It also owns the caret and the three
     * small boxes that layout places above it.
     */
    MenuButtonPanel layout;
    TextButton leftButton;
    TextButton rightButton;
    /**
     * Absolute x of the title, computed by layoutCenterTitle so the measured text is centred in
     * the dialog width. titleY is its y.
     */
    int centerTitle;
    int titleY;

    /**
     * Every string field is decoded once per instance by Game.unpackName at construction.
     * handleCommand compares typed text with the Command, Prefix, Suffix and Value fields. The
     * Reply and Format fields are passed to showToast, directly or as patterns for IoUtils.format
     * with the arguments shown at each call.
     */
    private final String soundOnCommand = Game.unpackName(new int[] { 68, 86, 38, 87, 118, 2, 246, 230 });
    private final String soundOffCommand = Game.unpackName(new int[] { 68, 86, 38, 87, 118, 2, 246, 102, 102 });
    private final String soundOnReply = Game.unpackName(new int[] { 68, 86, 38, 87, 118, 2, 214, 246, 70, 86, 2, 163, 2, 244, 230 });
    private final String soundOffReply = Game.unpackName(new int[] { 68, 86, 38, 87, 118, 2, 214, 246, 70, 86, 2, 163, 2, 244, 102, 102 });
    private final String buildPrefix = Game.unpackName(new int[] { 116, 150, 103, 86, 2, 214, 86, 2 });
    private final String upgradeCommand = Game.unpackName(new int[] { 100, 150, 198, 198, 2, 119, 150, 71, 134, 2, 119, 22, 71, 86, 39 });
    private final String upgradeReply = Game.unpackName(new int[] { 100, 150, 198, 198, 2, 163, 2, 119, 22, 71, 86, 39 });
    private final String selectPrefix = Game.unpackName(new int[] { 164, 87, 214, 7, 2, 71, 246, 2 });
    private final String selectFormat = Game.unpackName(new int[] { 164, 87, 214, 7, 2, 71, 246, 2, 163, 2, 82, 70 });
    private final String countPrefix = Game.unpackName(new int[] { 84, 135, 7, 246, 39, 71, 2, 55, 22, 103, 86 });
    private final String countAllReply = Game.unpackName(new int[] { 53, 22, 103, 86, 55, 2, 86, 135, 7, 246, 39, 71, 86, 70 });
    private final String countOneReply = Game.unpackName(new int[] { 53, 22, 103, 86, 2, 86, 135, 7, 246, 39, 71, 86, 70 });
    private final String tallyPrefix = Game.unpackName(new int[] { 148, 214, 7, 246, 39, 71, 2, 55, 22, 103, 86 });
    private final String tallyAllReply = Game.unpackName(new int[] { 53, 22, 103, 86, 55, 2, 150, 214, 7, 246, 39, 71, 86, 70 });
    private final String tallyOneReply = Game.unpackName(new int[] { 53, 22, 103, 86, 2, 150, 214, 7, 246, 39, 71, 86, 70 });
    private final String completeCommand = Game.unpackName(new int[] { 37, 86, 55, 86, 71, 2, 214, 246, 230, 55, 71, 86, 39, 55 });
    private final String completeReply = Game.unpackName(new int[] { 37, 86, 55, 86, 71, 2, 163, 2, 214, 246, 230, 55, 71, 86, 39, 55 });
    private final String moveCommand = Game.unpackName(new int[] { 37, 86, 55, 86, 71, 2, 198, 86, 103, 86, 198, 2 });
    private final String moveReply = Game.unpackName(new int[] { 37, 86, 55, 86, 71, 2, 163, 2, 198, 86, 103, 86, 198, 2, 82, 70 });
    private final String moveRangeReply = Game.unpackName(new int[] { 37, 86, 55, 86, 71, 2, 163, 2, 198, 86, 103, 86, 198, 2, 82, 70, 210, 82, 70 });
    private final String unitPrefix = Game.unpackName(new int[] { 37, 86, 55, 86, 71, 2, 54, 86, 198, 198, 2 });
    private final String unitReply = Game.unpackName(new int[] { 37, 86, 55, 86, 71, 2, 163, 2, 54, 86, 198, 198, 2, 82, 70 });
    private final String infoCommand = Game.unpackName(new int[] { 52, 86, 198, 198, 2, 148, 70, 243 });
    private final String infoReply = Game.unpackName(new int[] { 52, 86, 198, 198, 2, 163, 2, 82, 70 });
    private final String moraleCommand = Game.unpackName(new int[] { 37, 86, 55, 86, 71, 2, 102, 246, 246, 70, 2, 39, 22, 71, 86 });
    private final String moraleReply = Game.unpackName(new int[] { 37, 86, 55, 86, 71, 2, 163, 2, 102, 246, 246, 70, 2, 39, 22, 71, 86 });
    private final String repairCommand = Game.unpackName(new int[] { 100, 150, 135, 2, 55, 7, 150, 182, 86, 55 });
    private final String modeCommand = Game.unpackName(new int[] { 84, 135, 7, 246, 39, 71, 2, 70, 86, 103, 150, 54, 86, 2, 150, 230, 102, 246 });
    private final String modeOnReply = Game.unpackName(new int[] { 68, 86, 103, 150, 54, 86, 2, 150, 230, 102, 246, 2, 86, 135, 7, 246, 39, 71, 86, 70 });
    private final String modeOffReply = Game.unpackName(new int[] { 84, 135, 7, 246, 39, 71, 2, 70, 86, 103, 150, 54, 86, 2, 150, 230, 102, 246, 2, 163, 2, 86, 39, 39, 246, 39 });
    private final String deleteSaveCommand = Game.unpackName(new int[] { 52, 198, 86, 22, 230, 2, 102, 150, 198, 86, 55 });
    private final String deleteSaveOkReply = Game.unpackName(new int[] { 52, 198, 86, 22, 230, 2, 102, 150, 198, 86, 55, 2, 163, 2, 246, 182 });
    private final String deleteSavePartialReply = Game.unpackName(new int[] { 52, 198, 86, 22, 230, 2, 102, 150, 198, 86, 55, 2, 163, 2, 86, 39, 39, 246, 39 });
    private final String deleteSaveNoneReply = Game.unpackName(new int[] { 52, 198, 86, 22, 230, 2, 102, 150, 198, 86, 55, 2, 163, 2, 230, 246, 230, 86 });
    private final String pathSuffix = Game.unpackName(new int[] { 71, 246, 39, 54, 134 });
    private final String pathReply = Game.unpackName(new int[] { 68, 39, 246, 7, 2, 163, 2, 71, 246, 39, 54, 134 });
    private final String gridSuffix = Game.unpackName(new int[] { 102, 246, 246, 70 });
    private final String gridReply = Game.unpackName(new int[] { 68, 39, 246, 7, 2, 163, 2, 102, 246, 246, 70 });
    private final String cityCommandSuffix = Game.unpackName(new int[] { 134, 86, 39, 38 });
    private final String cityReply = Game.unpackName(new int[] { 68, 39, 246, 7, 2, 163, 2, 134, 86, 39, 38 });
    private final String townSuffix = Game.unpackName(new int[] { 38, 86, 198, 198 });
    private final String townReply = Game.unpackName(new int[] { 68, 39, 246, 7, 2, 163, 2, 38, 86, 198, 198 });
    private final String fortSuffix = Game.unpackName(new int[] { 70, 22, 230, 70, 86, 198, 150, 246, 230 });
    private final String fortReply = Game.unpackName(new int[] { 68, 39, 246, 7, 2, 163, 2, 70, 22, 230, 70, 86, 198, 150, 246, 230 });
    private final String tradeSuffix = Game.unpackName(new int[] { 214, 87, 55, 134 });
    private final String tradeReply = Game.unpackName(new int[] { 68, 39, 246, 7, 2, 163, 2, 214, 87, 55, 134 });
    private final String campSuffix = Game.unpackName(new int[] { 39, 246, 246, 71 });
    private final String campReply = Game.unpackName(new int[] { 68, 39, 246, 7, 2, 163, 2, 39, 246, 246, 71 });
    private final String marketSuffix = Game.unpackName(new int[] { 118, 22, 39, 198, 150, 54 });
    private final String marketReply = Game.unpackName(new int[] { 68, 39, 246, 7, 2, 163, 2, 118, 22, 39, 198, 150, 54 });
    private final String harborSuffix = Game.unpackName(new int[] { 214, 246, 55, 55 });
    private final String harborReply = Game.unpackName(new int[] { 68, 39, 246, 7, 2, 163, 2, 214, 246, 55, 55 });
    private final String altarSuffix = Game.unpackName(new int[] { 214, 22, 7 });
    private final String altarReply = Game.unpackName(new int[] { 68, 39, 246, 7, 2, 163, 2, 214, 22, 7 });
    private final String turnsCommand = Game.unpackName(new int[] { 52, 134, 22, 230, 118, 86, 2, 70, 150, 102, 102, 150, 54, 87, 198, 71, 151 });
    private final String zoomPrefix = Game.unpackName(new int[] { 52, 134, 22, 230, 118, 86, 2, 54, 134, 22, 39, 22, 54, 71, 86, 39, 2 });
    private final String resolutionPrefix = Game.unpackName(new int[] { 37, 86, 55, 246, 198, 87, 71, 150, 246, 230, 2 });
    private final String resolutionLowValue = Game.unpackName(new int[] { 230, 22, 71, 150, 103, 86 });
    private final String resolutionMidValue = Game.unpackName(new int[] { 134, 22, 198, 102 });
    private final String resolutionHighValue = Game.unpackName(new int[] { 23, 87, 22, 39, 71, 86, 39 });
    private final String resolutionWideValue = Game.unpackName(new int[] { 115, 35, 3 });
    private final String resolutionFullValue = Game.unpackName(new int[] { 19, 3, 131, 3 });
    private final String volumePrefix = Game.unpackName(new int[] { 37, 22, 71, 150, 246, 2 });
    private final String volumeMuteValue = Game.unpackName(new int[] { 19, 99, 163, 147 });
    private final String volumeMaxValue = Game.unpackName(new int[] { 67, 163, 51 });
    private final String speedPrefix = Game.unpackName(new int[] { 37, 86, 55, 71, 246, 39, 86, 2, 55, 22, 103, 86, 55 });
    private final String speedSetReply = Game.unpackName(new int[] { 53, 22, 103, 86, 55, 2, 39, 86, 55, 71, 246, 39, 86, 70 });
    private final String speedNormalReply = Game.unpackName(new int[] { 37, 86, 55, 71, 246, 39, 86, 2, 55, 22, 103, 86, 55, 2, 163, 2, 230, 246, 2, 55, 22, 103, 86, 55 });
    private final String speedSlowReply = Game.unpackName(new int[] { 37, 86, 55, 71, 246, 39, 86, 2, 55, 22, 103, 86, 55, 2, 163, 2, 86, 39, 39, 246, 39 });
    private final String speedDefaultValue = Game.unpackName(new int[] { 2, 3, 226, 147, 115 });
    private final String speedMaxValue = Game.unpackName(new int[] { 2, 246, 198, 70 });
    private final String fullscreenPrefix = Game.unpackName(new int[] { 85, 7, 70, 22, 71, 86, 2, 55, 22, 103, 86, 55 });
    private final String fullscreenOnReply = Game.unpackName(new int[] { 53, 22, 103, 86, 55, 2, 87, 7, 70, 22, 71, 86, 70 });
    private final String fullscreenOffReply = Game.unpackName(new int[] { 85, 7, 70, 22, 71, 86, 2, 163, 2, 230, 246, 71, 134, 150, 230, 118 });
    private final String fullscreenOnValue = Game.unpackName(new int[] { 2, 102, 246, 39, 54, 86 });
    private final String seekPrefix = Game.unpackName(new int[] { 100, 150, 230, 70, 2, 150, 71, 86, 214, 2 });
    private final String seekFoundReply = Game.unpackName(new int[] { 148, 71, 86, 214, 2, 34, 82, 70, 34, 2, 150, 55, 2, 150, 230, 2, 198, 86, 103, 86, 198, 2, 82, 70, 2, 54, 86, 198, 198, 2, 82, 70 });
    private final String seekSquadReply = Game.unpackName(new int[] { 148, 71, 86, 214, 2, 34, 82, 70, 34, 2, 150, 55, 2, 150, 230, 2, 38, 22, 118, 2, 130, 82, 55, 146 });
    private final String seekNotFoundReply = Game.unpackName(new int[] { 148, 71, 86, 214, 2, 34, 82, 70, 34, 2, 230, 246, 71, 2, 102, 246, 87, 230, 70, 18 });
    
    {
        // These run at construction, before any field of theirs is written, so setup and layout
        // can assign skins and geometry straight into them without null checks.
        layout = new MenuButtonPanel();
        leftButton = new TextButton();
        rightButton = new TextButton();
    }

    /**
     * Hits outside the dialog rectangle return 0. The panel is tested before the buttons, so a
     * touch on any overlap goes to the panel and neither button fires. Left gives 1 and right
     * gives -1. The panel loses the keyboard focus before either result is returned.
     */
    int hitTest(float x, float y) {
        // Right and bottom act as width and height, and both ranges are half-open. Example: left
        // 320 and right 640 accept x from 320 up to 959, and x equal to 960 already returns 0.
        if (x < left || x >= left + right) return 0;
        if (y < top || y >= top + bottom) return 0;
        MenuButtonPanel panel = layout;
        if (panel.hitTest(x, y) > 0) return 0;
        if (leftButton.hitTest(x, y) > 0) {
            Game.instance.removeItem(layout);
            return 1;
        }
        if (rightButton.hitTest(x, y) > 0) {
            Game.instance.removeItem(layout);
            return -1;
        }
        return 0;
    }

    void handleCommand() {
        // The text is compared whole or by fixed character positions, with no trimming, so a
        // leading or trailing space makes most commands fail to match. The branches are mutually
        // exclusive: the first matching test in this chain decides, and later prefixes are never
        // tried.
        String command = layout.getText();
        // The two sound commands are tested first with exact equality, ahead of every prefix test
        // below.
        if (command.equals(soundOnCommand)) {
            Game.instance.settings.setSoundEnabled(true);
            Game.instance.showToast(soundOnReply);
        } else if (command.equals(soundOffCommand)) {
            Game.instance.settings.setSoundEnabled(false);
            Game.instance.showToast(soundOffReply);
        } else {
            // Holds the text after a fixed prefix length, reused by the resolution, volume, speed
            // and fullscreen branches.
            String lower;
            // Nothing happens unless the focused cell's level is at least 2. Then the suffixes are
            // tried in order and the first one the text ends with picks the item id. Text that
            // ends with none of them creates nothing and shows no reply.
            if (command.startsWith(buildPrefix)) {
                if (Game.instance.focusCell.level >= 2) {
                    if (command.endsWith(pathSuffix)) {
                        // Each build follows the same three steps: create the card from a fixed
                        // id, launch it centred through focusCell, then show the matching reply.
                        DungeonCard card = Game.instance.createItem(21);
                        Game.instance.focusCell.launchCentered(card);
                        Game.instance.showToast(pathReply);
                    } else if (command.endsWith(gridSuffix)) {
                        // The variant comes from MathUtil.randomIntInRange(0, 2), so repeating the
                        // same command can create different cards.
                        int variant = MathUtil.randomIntInRange(0, 2);
                        DungeonCard card = Game.instance.createCardVariant(variant);
                        Game.instance.focusCell.launchCentered(card);
                        Game.instance.showToast(gridReply);
                    } else if (command.endsWith(cityCommandSuffix)) {
                        DungeonCard card = Game.instance.createItem(22);
                        Game.instance.focusCell.launchCentered(card);
                        Game.instance.showToast(cityReply);
                    } else if (command.endsWith(townSuffix)) {
                        DungeonCard card = Game.instance.createItem(23);
                        Game.instance.focusCell.launchCentered(card);
                        Game.instance.showToast(townReply);
                    } else if (command.endsWith(fortSuffix)) {
                        DungeonCard card = Game.instance.createItem(24);
                        Game.instance.focusCell.launchCentered(card);
                        Game.instance.showToast(fortReply);
                    } else if (command.endsWith(tradeSuffix)) {
                        DungeonCard card = Game.instance.createItem(25);
                        Game.instance.focusCell.launchCentered(card);
                        Game.instance.showToast(tradeReply);
                    } else if (command.endsWith(campSuffix)) {
                        DungeonCard card = Game.instance.createItem(26);
                        Game.instance.focusCell.launchCentered(card);
                        Game.instance.showToast(campReply);
                    } else if (command.endsWith(marketSuffix)) {
                        DungeonCard card = Game.instance.createItem(27);
                        Game.instance.focusCell.launchCentered(card);
                        Game.instance.showToast(marketReply);
                    } else if (command.endsWith(harborSuffix)) {
                        DungeonCard card = Game.instance.createItem(31);
                        Game.instance.focusCell.launchCentered(card);
                        Game.instance.showToast(harborReply);
                    } else if (command.endsWith(altarSuffix)) {
                        DungeonCard card = Game.instance.createItem(30);
                        Game.instance.focusCell.launchCentered(card);
                        Game.instance.showToast(altarReply);
                    }
                }
            } else if (command.equals(upgradeCommand)) {
                // Each guard fails silently, with no toast, when there is no entity list, nothing
                // is held, or the held card's data type is not 11.
                if (Game.instance.entityList != null) {
                    DungeonCard card = Game.instance.entityList.held;
                    if (card != null) {
                        if (card.data.type == 11) {
                            // Stacks only ever rise to 3 and are never lowered. A card already at
                            // 5 keeps 5, yet the reply is still shown.
                            if (card.stacks < 3) {
                                card.stacks = 3;
                            }
                            Game.instance.showToast(upgradeReply);
                        }
                    }
                }
            } else if (command.startsWith(selectPrefix)) {
                // This branch requires a level strictly above 1. At level 1 or below it falls
                // through the chain and does nothing.
                if (Game.instance.focusCell.level > 1) {
                    int length = command.length();
                    // Digits are read from index 8 onward and accumulated in base 10. Example: if
                    // the characters there are '1' and '2', result becomes 1*10+2 = 12. The value
                    // has no bound, so a long run of digits wraps around int.
                    int pos = 8;
                    int result = 0;
                    while (pos < length) {
                        char digit = command.charAt(pos);
                        if (digit < '0' || digit > '9') break;
                        result = result * 10 + (digit - 48);
                        pos++;
                    }
                    // The whole tail must be digits and the number must exceed 1. So a trailing
                    // letter, an empty tail (result 0) or the value 1 all end the command
                    // silently.
                    if (pos != length || result <= 1) return;
                    // Sectors are searched in list order, and only the first one whose findChunk
                    // finds the number is entered. It is entered at the current focus level with
                    // -1 as the third argument. If no sector matches, the method returns with no
                    // toast.
                    for (SectorManager sec : (List<SectorManager>) Game.instance.layerList.actions) {
                        if (sec.findChunk(result) != null) {
                            Game.instance.enterSector(sec.index, result, -1, Game.instance.focusCell.level);
                            Game.instance.showToast(IoUtils.format(selectFormat, result));
                            return;
                        }
                    }
                    return;
                }
            } else if (command.startsWith(countPrefix)) {
                int length = command.length();
                int result = 0;
                // Accepted shapes depend only on length. Length 12 with 's' at index 11 sums
                // exportSave over slots 1 to 5. Length 11 uses slot 1. Length 13 with a space at
                // index 11 uses the digit at index 12. The characters before index 11 are checked
                // only by startsWith.
                if (length == 12 && command.charAt(11) == 's') {
                    for (int j = 1; j <= 5; ++j) {
                        result += Game.instance.exportSave(j);
                    }
                    // The toast shows only when the summed return values are positive. Five zero
                    // returns therefore show nothing.
                    if (result > 0) {
                        Game.instance.showToast(countAllReply);
                    }
                } else if (length == 11 || (length == 13 && command.charAt(11) == ' ')) {
                    if (length == 13) {
                        // A non-digit at index 12 gives some value outside 1 to 5 after
                        // subtracting '0', so the range check rejects it, result stays 0 and no
                        // toast appears. Example: '7' gives 7 and is rejected.
                        int j = command.charAt(12) - '0';
                        if (j >= 1) {
                            if (j <= 5) {
                                result = Game.instance.exportSave(j);
                            }
                        }
                    } else {
                        result = Game.instance.exportSave(1);
                    }
                    if (result > 0) {
                        Game.instance.showToast(countOneReply);
                    }
                }
            } else if (command.startsWith(tallyPrefix)) {
                int length = command.length();
                int result = 0;
                // Same length rules as the branch above, but the counts come from copyAssetToFiles.
                if (length == 12 && command.charAt(11) == 's') {
                    for (int j = 1; j <= 5; ++j) {
                        result += Game.instance.copyAssetToFiles(j);
                    }
                    if (result > 0) {
                        Game.instance.showToast(tallyAllReply);
                    }
                } else if (length == 11 || (length == 13 && command.charAt(11) == ' ')) {
                    if (length == 13) {
                        int j = command.charAt(12) - '0';
                        if (j >= 1) {
                            if (j <= 5) {
                                result = Game.instance.copyAssetToFiles(j);
                            }
                        }
                    } else {
                        result = Game.instance.copyAssetToFiles(1);
                    }
                    if (result > 0) {
                        Game.instance.showToast(tallyOneReply);
                    }
                }
            } else if (command.equals(turnsCommand)) {
                // Advances one turn with no reply.
                Game.instance.advanceTurn();
            } else if (command.startsWith(zoomPrefix)) {
                // The text must be exactly 18 characters, and the last one must be a digit from 1
                // to 4, which is passed straight to setZoom. Example: a final '3' calls
                // setZoom(3), while '0' or '5' does nothing.
                if (command.length() == 18) {
                    int i = command.charAt(17) - '0';
                    if (i >= 1) {
                        if (i <= 4) {
                            Game.instance.setZoom(i);
                        }
                    }
                }
            } else if (command.equals(completeCommand)) {
                // Walks every unit of every child cell of every sector, so the cost grows with the
                // whole map. The reply is shown even when there are no units.
                for (SectorManager sm : (List<SectorManager>) Game.instance.layerList.actions) {
                    for (Cell child : (List<Cell>) sm.children) {
                        for (BattleUnit unit : (List<BattleUnit>) child.units) {
                            unit.resetHp();
                        }
                    }
                }
                Game.instance.showToast(completeReply);
            } else if (command.startsWith(moveCommand)) {
                // Parses an optional range after index 12. A first number, then optionally '-' and
                // a second number. Example: "…2-4" gives min 2 and max 4. Without '-', max stays
                // 0.
                int length = command.length();
                int min = 0;
                int pos = 12;
                while (pos < length) {
                    char current = command.charAt(pos);
                    if (current < '0' || current > '9') break;
                    min = min * 10 + (current - 48);
                    pos++;
                }
                int max = 0;
                // A '-' followed by no digits also leaves max at 0, so "3-" is handled exactly
                // like "3".
                if (pos < length && command.charAt(pos) == '-') {
                    pos++;
                    while (pos < length) {
                        char current = command.charAt(pos);
                        if (current < '0' || current > '9') break;
                        max = max * 10 + (current - 48);
                        pos++;
                    }
                }
                // Any character left unconsumed, such as a space or a second '-', rejects the
                // command with no reply.
                if (pos != length) return;
                // Both bounds must be below the number of sectors in layerList.actions, and min
                // must be at least 1.
                if (min > 0) {
                    if (min < Game.instance.layerList.actions.size()) {
                        // A max of 0 selects the single level min.
                        if (max == 0) {
                            Game.instance.selectUnits(new int[] { min });
                            Game.instance.showToast(IoUtils.format(moveReply, min));
                        } else if (max > min) {
                            if (max < Game.instance.layerList.actions.size()) {
                                // The range includes both ends. Example: min 2 and max 4 give
                                // count 3 and the array {2, 3, 4}.
                                int count = max - min + 1;
                                int[] levels = new int[count];
                                for (int n = 0; n < count; ++n) {
                                    levels[n] = min + n;
                                }
                                Game.instance.selectUnits(levels);
                                Game.instance.showToast(IoUtils.format(moveRangeReply, min, max));
                            }
                        }
                    }
                }
            } else if (command.startsWith(unitPrefix)) {
                // The number is read from index 11 and stops at the first non-digit. Unlike the
                // branches above, trailing text is ignored here. With no digits, backupSlot receives
                // 0.
                int length = command.length();
                int pos = 11;
                int number = 0;
                while (pos < length) {
                    char current = command.charAt(pos);
                    if (current < '0' || current > '9') break;
                    number = number * 10 + (current - 48);
                    pos++;
                }
                // The toast reports the parsed number only when backupSlot returns true.
                if (Game.instance.backupSlot(number)) {
                    Game.instance.showToast(IoUtils.format(unitReply, number));
                }
            } else if (command.equals(infoCommand)) {
                // Shows the focused cell's level, and is skipped quietly when there is no focused
                // cell.
                if (Game.instance.focusCell != null) {
                    Game.instance.showToast(IoUtils.format(infoReply, Game.instance.focusCell.level));
                }
            } else if (command.equals(moraleCommand)) {
                if (Game.instance.entityList != null) {
                    int j = 0;
                    // Only the first slotCount entries are visited, and each must be non-null,
                    // because slot.id is read without a check.
                    while (j < Game.instance.entityList.slotCount) {
                        GameState slot = Game.instance.entityList.slots[j];
                        // Ids 0 to 3 get falling rates from 0.075 down to 0.055. Any other id gets
                        // the same 0.075 as id 0.
                        switch (slot.id) {
                            case 0 :
                                slot.setBaseThirstRate(0.075f);
                                break;
                            case 1 :
                                slot.setBaseThirstRate(0.07f);
                                break;
                            case 2 :
                                slot.setBaseThirstRate(0.06f);
                                break;
                            case 3 :
                                slot.setBaseThirstRate(0.055f);
                                break;
                            default :
                                slot.setBaseThirstRate(0.075f);
                                break;
                        }
                        ++j;
                    }
                    Game.instance.showToast(moraleReply);
                }
            } else if (command.equals(repairCommand)) {
                // Only Scanner2 gates are touched, and no reply is shown.
                for (SectorManager sm : (List<SectorManager>) Game.instance.layerList.actions) {
                    for (Cell p : (List<Cell>) sm.children) {
                        // The cast assumes every entry of gates is a ScriptedTrigger. A
                        // non-matching element would throw ClassCastException on the cast.
                        for (ScriptedTrigger s : (List<ScriptedTrigger>) p.gates) {
                            if (s instanceof Scanner2) {
                                Scanner2 rep = (Scanner2) s;
                                rep.normalizeCards();
                            }
                        }
                    }
                }
            } else if (command.equals(modeCommand)) {
                // The reply follows whether the device report could be written.
                if (Game.instance.writeDeviceInfo()) {
                    Game.instance.showToast(modeOnReply);
                } else {
                    Game.instance.showToast(modeOffReply);
                }
            } else if (command.equals(deleteSaveCommand)) {
                // Both files sit in the Android app's private files directory. Only files that
                // exist are counted or deleted.
                File save0 = new File(Game.instance.activity.getFilesDir(), "Save.000");
                File tmp = new File(Game.instance.activity.getFilesDir(), "Convert.tmp");
                // Expected counts the files found and result counts successful deletions. Example:
                // both exist and one delete fails, giving 2 and 1, which selects the partial
                // reply. Finding neither file selects the none reply.
                int expected = 0;
                int result = 0;
                if (save0.exists()) {
                    expected++;
                    if (save0.delete()) {
                        result++;
                    }
                }
                if (tmp.exists()) {
                    expected++;
                    if (tmp.delete()) {
                        result++;
                    }
                }
                if (expected > 0) {
                    if (result == expected) {
                        Game.instance.showToast(deleteSaveOkReply);
                    } else {
                        Game.instance.showToast(deleteSavePartialReply);
                    }
                } else {
                    Game.instance.showToast(deleteSaveNoneReply);
                }
            } else if (command.startsWith(resolutionPrefix)) {
                int value = -1;
                // The value is whatever follows index 11 and must equal one of the five strings
                // exactly. Any other tail leaves -1, and setResolution is not called.
                lower = command.substring(11);
                if (lower.equals(resolutionLowValue)) {
                    // The five accepted tails map to 0, 2, 4, 720 and 1080. These numbers are
                    // passed to setResolution unchanged.
                    value = 0;
                } else if (lower.equals(resolutionMidValue)) {
                    value = 2;
                } else if (lower.equals(resolutionHighValue)) {
                    value = 4;
                } else if (lower.equals(resolutionWideValue)) {
                    value = 720;
                } else if (lower.equals(resolutionFullValue)) {
                    value = 1080;
                }
                if (value >= 0) {
                    Game.instance.setResolution(value);
                }
            } else if (command.startsWith(volumePrefix)) {
                int value = -1;
                // The tail after index 6 is compared exactly. The case for 0 reuses
                // resolutionLowValue, the same string the resolution branch maps to 0.
                lower = command.substring(6);
                if (lower.equals(resolutionLowValue)) {
                    value = 0;
                } else if (lower.equals(volumeMuteValue)) {
                    value = 1;
                } else if (lower.equals(volumeMaxValue)) {
                    value = 2;
                }
                if (value >= 0) {
                    Game.instance.setVolume(value);
                }
            } else if (command.startsWith(speedPrefix)) {
                lower = command.substring(13);
                // -10 marks an unrecognised tail, and then no toast is shown. A call that itself
                // returns -10 is also silent.
                int step = -10;
                // An empty tail only reports the current speed and changes nothing. The two
                // accepted values call applySpeed with fixed arguments, and the reply is chosen
                // from the returned value.
                if (lower == null || lower.length() == 0) {
                    step = Game.instance.currentSpeed();
                } else if (lower.equals(speedDefaultValue)) {
                    step = Game.instance.applySpeed(6356992);
                } else if (lower.equals(speedMaxValue)) {
                    step = Game.instance.applySpeed(0);
                }
                // The sign of the result picks the reply: positive, zero or negative. Example:
                // applySpeed returning 0 shows speedNormalReply.
                if (step != -10) {
                    if (step > 0) {
                        Game.instance.showToast(speedSetReply);
                    } else if (step == 0) {
                        Game.instance.showToast(speedNormalReply);
                    } else {
                        Game.instance.showToast(speedSlowReply);
                    }
                }
            } else if (command.startsWith(fullscreenPrefix)) {
                int value = -1;
                // An empty tail requests false and the one accepted value requests true; any other
                // tail does nothing. The reply follows what tryLoadAutoSave returns, not what was
                // requested.
                lower = command.substring(12);
                if (lower == null || lower.length() == 0) {
                    value = 0;
                } else if (lower.equals(fullscreenOnValue)) {
                    value = 1;
                }
                if (value >= 0) {
                    // Converts the 0 or 1 choice to the boolean that tryLoadAutoSave takes.
                    boolean yes = (value == 1) ? true : false;
                    if (Game.instance.tryLoadAutoSave(yes)) {
                        Game.instance.showToast(fullscreenOnReply);
                    } else {
                        Game.instance.showToast(fullscreenOffReply);
                    }
                }
            } else if (command.startsWith(seekPrefix)) {
                // Scanner skips leading whitespace and reads only the first integer token, so
                // extra text after the number is ignored. Text that does not start with an integer
                // ends the command with no reply.
                String suffix = command.substring(10);
                Scanner scan = new Scanner(suffix);
                if (!scan.hasNextInt()) return;
                int id = scan.nextInt();
                boolean found = false;
                // The found flag lets the outer loop stop after the inner break. Only the first
                // cell, in sector and child order, whose findShotById matches is reported, with
                // its kind and level.
                for (SectorManager sec : (List<SectorManager>) Game.instance.layerList.actions) {
                    for (Cell c : (List<Cell>) sec.children) {
                        if (c.findShotById(id) != null) {
                            found = true;
                            Game.instance.showToast(IoUtils.format(seekFoundReply, id, c.kind, c.level));
                            break; // inner
                        }
                    }
                    if (found) break;  // outer
                }
                // Slots are searched only when no cell matched. This loop walks the whole slots
                // array rather than slotCount entries, skips null entries, and reports the first
                // slot that hasItem accepts.
                if (!found && Game.instance.entityList != null) {
                    for (GameState bay : Game.instance.entityList.slots) {
                        if (bay != null && bay.hasItem(id)) {
                            found = true;
                            Game.instance.showToast(IoUtils.format(seekSquadReply, id, bay.slotIndex));
                            break;
                        }
                    }
                }
                // Exactly one of the three replies is shown for any parsed id.
                if (!found) {
                    Game.instance.showToast(IoUtils.format(seekNotFoundReply, id));
                }
            }
        }
    }

    void draw() {
        // The textured pieces are drawn first under the alpha program, and all text is drawn
        // afterwards under the font program. This keeps the labels and typed text on top of the
        // frame, panel and buttons.
        GlRenderer.useProgram(GlRenderer.alphaProgram);
        GlRenderer.setupScreen();
        GlRenderer.setUniformAlpha(1);
        // The superclass draws the dialog frame, using the renderer pieces that setup configured.
        super.draw();
        layout.drawBox();
        layout.renderIfVisible();
        // Set to 1 again, so the buttons draw fully opaque whatever state renderIfVisible leaves.
        GlRenderer.setUniformAlpha(1);
        leftButton.draw();
        rightButton.draw();
        // The program and screen setup have to be switched again before any drawString call,
        // because the calls above ran under the alpha program.
        GlRenderer.useProgram(GlRenderer.fontProgram);
        GlRenderer.setupScreen();
        GlRenderer.setCurrentFont(2);
        GlRenderer.setTextColorRgb(0.5f, 0.5f, 0.5f);
        // The title is drawn in font 2, the same font layoutCenterTitle used to measure it, so the
        // centring matches what appears on screen.
        GlRenderer.drawString(centerTitle, titleY, backdrop);
        GlRenderer.setCurrentFont(0);
        GlRenderer.setTextColorRgb(0.5f, 0.5f, 0.55f);
        GlRenderer.drawString(hintX, hintY, overlay);
        // The panel's text and the button labels come last, after the title and hint.
        layout.render();
        leftButton.drawLabel();
        rightButton.drawLabel();
    }

    void setup(Texture tex) {
        // The frame is a nine-slice taken from the atlas region 2 to 78 on both axes. Corners are
        // 24 pixels and the middle strips are 28, so the pieces tile without gaps: 2+24 = 26,
        // 26+28 = 54, 54+24 = 78. Every u is given with 256 and every v with 128.
        renderer.midLeft.u = GlRenderer.toFraction(2, 256);
        renderer.midLeft.v = GlRenderer.toFraction(26, 128);
        renderer.midLeft.uSize = GlRenderer.toFraction(24, 256);
        renderer.midLeft.vSize = GlRenderer.toFraction(28, 128);
        renderer.midRight.u = GlRenderer.toFraction(54, 256);
        renderer.midRight.v = GlRenderer.toFraction(26, 128);
        renderer.midRight.uSize = GlRenderer.toFraction(24, 256);
        renderer.midRight.vSize = GlRenderer.toFraction(28, 128);
        renderer.topMid.u = GlRenderer.toFraction(26, 256);
        renderer.topMid.v = GlRenderer.toFraction(2, 128);
        renderer.topMid.uSize = GlRenderer.toFraction(28, 256);
        renderer.topMid.vSize = GlRenderer.toFraction(24, 128);
        renderer.bottomMid.u = GlRenderer.toFraction(26, 256);
        renderer.bottomMid.v = GlRenderer.toFraction(54, 128);
        renderer.bottomMid.uSize = GlRenderer.toFraction(28, 256);
        renderer.bottomMid.vSize = GlRenderer.toFraction(24, 128);
        renderer.topLeft.u = GlRenderer.toFraction(2, 256);
        renderer.topLeft.v = GlRenderer.toFraction(2, 128);
        renderer.topLeft.uSize = GlRenderer.toFraction(24, 256);
        renderer.topLeft.vSize = GlRenderer.toFraction(24, 128);
        renderer.topRight.u = GlRenderer.toFraction(54, 256);
        renderer.topRight.v = GlRenderer.toFraction(2, 128);
        renderer.topRight.uSize = GlRenderer.toFraction(24, 256);
        renderer.topRight.vSize = GlRenderer.toFraction(24, 128);
        renderer.bottomRight.u = GlRenderer.toFraction(54, 256);
        renderer.bottomRight.v = GlRenderer.toFraction(54, 128);
        renderer.bottomRight.uSize = GlRenderer.toFraction(24, 256);
        renderer.bottomRight.vSize = GlRenderer.toFraction(24, 128);
        renderer.bottomLeft.u = GlRenderer.toFraction(2, 256);
        renderer.bottomLeft.v = GlRenderer.toFraction(54, 128);
        renderer.bottomLeft.uSize = GlRenderer.toFraction(24, 256);
        renderer.bottomLeft.vSize = GlRenderer.toFraction(24, 128);
        renderer.center.u = GlRenderer.toFraction(26, 256);
        renderer.center.v = GlRenderer.toFraction(26, 128);
        renderer.center.uSize = GlRenderer.toFraction(28, 256);
        renderer.center.vSize = GlRenderer.toFraction(28, 128);
        // The frame, panel, caret, edge boxes and both button skins all share this one texture.
        renderer.texture = tex;
        // The title has to be set before layout() at the end of this method, because
        // layoutCenterTitle measures it.
        setBackdrop(StringTable2.commandTitle);
        setOverlay(StringTable2.commandHint);
        /* layout submenu constants */
        layout.bounds.midLeft.u = GlRenderer.toFraction(84, 256);
        // The panel slice covers u 84 to 123 and v 7 to 32: 84+8 = 92, 92+23 = 115, 115+8 = 123
        // across, and 7+8 = 15, 15+9 = 24, 24+8 = 32 down.
        layout.bounds.midLeft.v = GlRenderer.toFraction(15, 128);
        layout.bounds.midLeft.uSize = GlRenderer.toFraction(8, 256);
        layout.bounds.midLeft.vSize = GlRenderer.toFraction(9, 128);
        layout.bounds.midRight.u = GlRenderer.toFraction(115, 256);
        layout.bounds.midRight.v = GlRenderer.toFraction(15, 128);
        layout.bounds.midRight.uSize = GlRenderer.toFraction(8, 256);
        layout.bounds.midRight.vSize = GlRenderer.toFraction(9, 128);
        layout.bounds.topMid.u = GlRenderer.toFraction(92, 256);
        layout.bounds.topMid.v = GlRenderer.toFraction(7, 128);
        layout.bounds.topMid.uSize = GlRenderer.toFraction(23, 256);
        layout.bounds.topMid.vSize = GlRenderer.toFraction(8, 128);
        layout.bounds.bottomMid.u = GlRenderer.toFraction(92, 256);
        layout.bounds.bottomMid.v = GlRenderer.toFraction(24, 128);
        layout.bounds.bottomMid.uSize = GlRenderer.toFraction(23, 256);
        layout.bounds.bottomMid.vSize = GlRenderer.toFraction(8, 128);
        layout.bounds.topLeft.u = GlRenderer.toFraction(84, 256);
        layout.bounds.topLeft.v = GlRenderer.toFraction(7, 128);
        layout.bounds.topLeft.uSize = GlRenderer.toFraction(8, 256);
        layout.bounds.topLeft.vSize = GlRenderer.toFraction(8, 128);
        layout.bounds.topRight.u = GlRenderer.toFraction(115, 256);
        layout.bounds.topRight.v = GlRenderer.toFraction(7, 128);
        layout.bounds.topRight.uSize = GlRenderer.toFraction(8, 256);
        layout.bounds.topRight.vSize = GlRenderer.toFraction(8, 128);
        layout.bounds.bottomRight.u = GlRenderer.toFraction(115, 256);
        layout.bounds.bottomRight.v = GlRenderer.toFraction(24, 128);
        layout.bounds.bottomRight.uSize = GlRenderer.toFraction(8, 256);
        layout.bounds.bottomRight.vSize = GlRenderer.toFraction(8, 128);
        layout.bounds.bottomLeft.u = GlRenderer.toFraction(84, 256);
        layout.bounds.bottomLeft.v = GlRenderer.toFraction(24, 128);
        layout.bounds.bottomLeft.uSize = GlRenderer.toFraction(8, 256);
        layout.bounds.bottomLeft.vSize = GlRenderer.toFraction(8, 128);
        layout.bounds.center.u = GlRenderer.toFraction(92, 256);
        layout.bounds.center.v = GlRenderer.toFraction(15, 128);
        layout.bounds.center.uSize = GlRenderer.toFraction(23, 256);
        layout.bounds.center.vSize = GlRenderer.toFraction(9, 128);
        layout.bounds.texture = tex;
        layout.caretTexture = tex;
        // A 1-by-15 pixel strip used for the text box, which layout sizes to 1 by 15 scaled units
        // and places at the text origin.
        layout.textBox.u = GlRenderer.toFraction(127, 256);
        layout.textBox.v = GlRenderer.toFraction(11, 128);
        layout.textBox.uSize = GlRenderer.toFraction(1, 256);
        layout.textBox.vSize = GlRenderer.toFraction(15, 128);
        layout.edgeTexture = tex;
        // flashBoxA is 55 pixels wide from u 85. The three boxes below it are 18, 18 and 19 wide
        // from u 85, 103 and 121, so together they span the same 85 to 140 range.
        layout.flashBoxA.u = GlRenderer.toFraction(85, 256);
        layout.flashBoxA.v = GlRenderer.toFraction(37, 128);
        layout.flashBoxA.uSize = GlRenderer.toFraction(55, 256);
        layout.flashBoxA.vSize = GlRenderer.toFraction(20, 128);
        layout.backspaceBox.u = GlRenderer.toFraction(85, 256);
        layout.backspaceBox.v = GlRenderer.toFraction(58, 128);
        layout.backspaceBox.uSize = GlRenderer.toFraction(18, 256);
        layout.backspaceBox.vSize = GlRenderer.toFraction(17, 128);
        layout.deleteBox.u = GlRenderer.toFraction(103, 256);
        layout.deleteBox.v = GlRenderer.toFraction(58, 128);
        layout.deleteBox.uSize = GlRenderer.toFraction(18, 256);
        layout.deleteBox.vSize = GlRenderer.toFraction(17, 128);
        layout.moveBox.u = GlRenderer.toFraction(121, 256);
        layout.moveBox.v = GlRenderer.toFraction(58, 128);
        layout.moveBox.uSize = GlRenderer.toFraction(19, 256);
        layout.moveBox.vSize = GlRenderer.toFraction(17, 128);
        /* layout left button constants */
        leftButton.skin.midLeft.u = GlRenderer.toFraction(8, 256);
        // Both buttons use the same slice, u 8 to 58 and v 82 to 116: 8+8 = 16, 16+34 = 50, 50+8 =
        // 58 across, and 82+8 = 90, 90+18 = 108, 108+8 = 116 down. They differ only in their
        // labels.
        leftButton.skin.midLeft.v = GlRenderer.toFraction(90, 128);
        leftButton.skin.midLeft.uSize = GlRenderer.toFraction(8, 256);
        leftButton.skin.midLeft.vSize = GlRenderer.toFraction(18, 128);
        leftButton.skin.midRight.u = GlRenderer.toFraction(50, 256);
        leftButton.skin.midRight.v = GlRenderer.toFraction(90, 128);
        leftButton.skin.midRight.uSize = GlRenderer.toFraction(8, 256);
        leftButton.skin.midRight.vSize = GlRenderer.toFraction(18, 128);
        leftButton.skin.topMid.u = GlRenderer.toFraction(16, 256);
        leftButton.skin.topMid.v = GlRenderer.toFraction(82, 128);
        leftButton.skin.topMid.uSize = GlRenderer.toFraction(34, 256);
        leftButton.skin.topMid.vSize = GlRenderer.toFraction(8, 128);
        leftButton.skin.bottomMid.u = GlRenderer.toFraction(16, 256);
        leftButton.skin.bottomMid.v = GlRenderer.toFraction(108, 128);
        leftButton.skin.bottomMid.uSize = GlRenderer.toFraction(34, 256);
        leftButton.skin.bottomMid.vSize = GlRenderer.toFraction(8, 128);
        leftButton.skin.topLeft.u = GlRenderer.toFraction(8, 256);
        leftButton.skin.topLeft.v = GlRenderer.toFraction(82, 128);
        leftButton.skin.topLeft.uSize = GlRenderer.toFraction(8, 256);
        leftButton.skin.topLeft.vSize = GlRenderer.toFraction(8, 128);
        leftButton.skin.topRight.u = GlRenderer.toFraction(50, 256);
        leftButton.skin.topRight.v = GlRenderer.toFraction(82, 128);
        leftButton.skin.topRight.uSize = GlRenderer.toFraction(8, 256);
        leftButton.skin.topRight.vSize = GlRenderer.toFraction(8, 128);
        leftButton.skin.bottomRight.u = GlRenderer.toFraction(50, 256);
        leftButton.skin.bottomRight.v = GlRenderer.toFraction(108, 128);
        leftButton.skin.bottomRight.uSize = GlRenderer.toFraction(8, 256);
        leftButton.skin.bottomRight.vSize = GlRenderer.toFraction(8, 128);
        leftButton.skin.bottomLeft.u = GlRenderer.toFraction(8, 256);
        leftButton.skin.bottomLeft.v = GlRenderer.toFraction(108, 128);
        leftButton.skin.bottomLeft.uSize = GlRenderer.toFraction(8, 256);
        leftButton.skin.bottomLeft.vSize = GlRenderer.toFraction(8, 128);
        leftButton.skin.center.u = GlRenderer.toFraction(16, 256);
        leftButton.skin.center.v = GlRenderer.toFraction(90, 128);
        leftButton.skin.center.uSize = GlRenderer.toFraction(34, 256);
        leftButton.skin.center.vSize = GlRenderer.toFraction(18, 128);
        leftButton.skin.texture = tex;
        // The label is set before layout() runs layoutLabel, so the label placement can use this
        // text.
        leftButton.setLabel(StringTable2.okLabel);
        /* layout right button constants */
        rightButton.skin.midLeft.u = GlRenderer.toFraction(8, 256);
        rightButton.skin.midLeft.v = GlRenderer.toFraction(90, 128);
        rightButton.skin.midLeft.uSize = GlRenderer.toFraction(8, 256);
        rightButton.skin.midLeft.vSize = GlRenderer.toFraction(18, 128);
        rightButton.skin.midRight.u = GlRenderer.toFraction(50, 256);
        rightButton.skin.midRight.v = GlRenderer.toFraction(90, 128);
        rightButton.skin.midRight.uSize = GlRenderer.toFraction(8, 256);
        rightButton.skin.midRight.vSize = GlRenderer.toFraction(18, 128);
        rightButton.skin.topMid.u = GlRenderer.toFraction(16, 256);
        rightButton.skin.topMid.v = GlRenderer.toFraction(82, 128);
        rightButton.skin.topMid.uSize = GlRenderer.toFraction(34, 256);
        rightButton.skin.topMid.vSize = GlRenderer.toFraction(8, 128);
        rightButton.skin.bottomMid.u = GlRenderer.toFraction(16, 256);
        rightButton.skin.bottomMid.v = GlRenderer.toFraction(108, 128);
        rightButton.skin.bottomMid.uSize = GlRenderer.toFraction(34, 256);
        rightButton.skin.bottomMid.vSize = GlRenderer.toFraction(8, 128);
        rightButton.skin.topLeft.u = GlRenderer.toFraction(8, 256);
        rightButton.skin.topLeft.v = GlRenderer.toFraction(82, 128);
        rightButton.skin.topLeft.uSize = GlRenderer.toFraction(8, 256);
        rightButton.skin.topLeft.vSize = GlRenderer.toFraction(8, 128);
        rightButton.skin.topRight.u = GlRenderer.toFraction(50, 256);
        rightButton.skin.topRight.v = GlRenderer.toFraction(82, 128);
        rightButton.skin.topRight.uSize = GlRenderer.toFraction(8, 256);
        rightButton.skin.topRight.vSize = GlRenderer.toFraction(8, 128);
        rightButton.skin.bottomRight.u = GlRenderer.toFraction(50, 256);
        rightButton.skin.bottomRight.v = GlRenderer.toFraction(108, 128);
        rightButton.skin.bottomRight.uSize = GlRenderer.toFraction(8, 256);
        rightButton.skin.bottomRight.vSize = GlRenderer.toFraction(8, 128);
        rightButton.skin.bottomLeft.u = GlRenderer.toFraction(8, 256);
        rightButton.skin.bottomLeft.v = GlRenderer.toFraction(108, 128);
        rightButton.skin.bottomLeft.uSize = GlRenderer.toFraction(8, 256);
        rightButton.skin.bottomLeft.vSize = GlRenderer.toFraction(8, 128);
        rightButton.skin.center.u = GlRenderer.toFraction(16, 256);
        rightButton.skin.center.v = GlRenderer.toFraction(90, 128);
        rightButton.skin.center.uSize = GlRenderer.toFraction(34, 256);
        rightButton.skin.center.vSize = GlRenderer.toFraction(18, 128);
        rightButton.skin.texture = tex;
        // The button geometry that layoutLabel works from is set by this final call. Calling setup
        // again re-applies every region, both labels and the whole layout.
        rightButton.setLabel(StringTable2.cancelLabel);
        layout();
    }

    void layout() {
        // The 24-unit borders match the 24-pixel corner pieces set in setup.
        renderer.leftWidth = GlRenderer.scaleToInt(24);
        renderer.rightWidth = GlRenderer.scaleToInt(24);
        renderer.topHeight = GlRenderer.scaleToInt(24);
        renderer.bottomHeight = GlRenderer.scaleToInt(24);
        // Width and height (right and bottom) must be set before the origin lines below, which
        // center the dialog with integer division. Example: a scaled width of 640 on a 1280-wide
        // screen gives left 320. A screen narrower than the dialog gives a negative origin.
        right = GlRenderer.scaleToInt(320);
        bottom = GlRenderer.scaleToInt(200);
        /* place this near center of screen */
        left = (GlRenderer.screenWidth - right) / 2;
        top = (GlRenderer.screenHeight - bottom) / 2;
        // The title is measured and placed only here. Calling setBackdrop later moves nothing
        // until layout runs again.
        layoutCenterTitle(GlRenderer.scaleToInt(8));
        setHintPosition(GlRenderer.scaleToInt(21), GlRenderer.scaleToInt(48));
        /* layout submenu */
        layout.bounds.leftWidth = GlRenderer.scaleToInt(8);
        layout.bounds.rightWidth = GlRenderer.scaleToInt(8);
        layout.bounds.topHeight = GlRenderer.scaleToInt(8);
        layout.bounds.bottomHeight = GlRenderer.scaleToInt(8);
        // The panel starts 20 units in and is 280 wide, so it ends at 300 and leaves the same
        // 20-unit margin on the right of the 320-wide dialog.
        layout.left = left + GlRenderer.scaleToInt(20);
        layout.top = top + GlRenderer.scaleToInt(66);
        layout.width = GlRenderer.scaleToInt(280);
        layout.height = GlRenderer.scaleToInt(20);
        // The text origin is inset 3 units horizontally and 2 vertically from the panel corner.
        layout.sourceX = layout.left + GlRenderer.scaleToInt(3);
        layout.sourceY = layout.top + GlRenderer.scaleToInt(2);
        // targetX is the panel width less 6, which is twice the 3-unit horizontal inset. targetY
        // is the height less 2, which is 18 for a 20-unit panel at scale 1.
        layout.targetX = layout.width - GlRenderer.scaleToInt(6);
        layout.targetY = layout.height - GlRenderer.scaleToInt(2);
        layout.textBox.width = GlRenderer.scaleToInt(1);
        layout.textBox.height = GlRenderer.scaleToInt(15);
        layout.textBox.x = layout.sourceX;
        layout.textBox.y = layout.sourceY;
        layout.flashBoxA.width = GlRenderer.scaleToInt(55);
        layout.flashBoxA.height = GlRenderer.scaleToInt(20);
        // flashBoxA sits directly above the panel, its bottom touching the panel top and its right
        // edge aligned with the panel's right edge.
        layout.flashBoxA.x = layout.left + layout.width - layout.flashBoxA.width;
        layout.flashBoxA.y = layout.top - layout.flashBoxA.height;
        layout.backspaceBox.width = GlRenderer.scaleToInt(18);
        layout.backspaceBox.height = GlRenderer.scaleToInt(17);
        // The three boxes are laid out left to right from flashBoxA's origin. At scale 1 they
        // cover 18+18+19 = 55 units, the full width of flashBoxA.
        layout.backspaceBox.x = layout.flashBoxA.x;
        layout.backspaceBox.y = layout.flashBoxA.y;
        layout.deleteBox.width = GlRenderer.scaleToInt(18);
        layout.deleteBox.height = GlRenderer.scaleToInt(17);
        layout.deleteBox.x = layout.backspaceBox.x + layout.backspaceBox.width;
        layout.deleteBox.y = layout.backspaceBox.y;
        layout.moveBox.width = GlRenderer.scaleToInt(19);
        layout.moveBox.height = GlRenderer.scaleToInt(17);
        layout.moveBox.x = layout.deleteBox.x + layout.deleteBox.width;
        layout.moveBox.y = layout.backspaceBox.y;
        /* layout left button */
        leftButton.skin.leftWidth = GlRenderer.scaleToInt(8);
        leftButton.skin.rightWidth = GlRenderer.scaleToInt(8);
        leftButton.skin.topHeight = GlRenderer.scaleToInt(8);
        leftButton.skin.bottomHeight = GlRenderer.scaleToInt(8);
        // The buttons are 64 wide at offsets 80 and 176. That leaves a 32-unit gap between them
        // (144 to 176) and 80-unit margins on both sides (240 to 320).
        leftButton.left = left + GlRenderer.scaleToInt(80);
        // Both buttons span 140 to 172 vertically, which leaves 28 units below them inside the
        // 200-unit height.
        leftButton.top = top + GlRenderer.scaleToInt(140);
        leftButton.right = GlRenderer.scaleToInt(64);
        leftButton.bottom = GlRenderer.scaleToInt(32);
        // Runs after the button's position and size are set, so the label is laid out against the
        // final geometry.
        leftButton.layoutLabel();
        /* layout right button */
        rightButton.skin.leftWidth = GlRenderer.scaleToInt(8);
        rightButton.skin.rightWidth = GlRenderer.scaleToInt(8);
        rightButton.skin.topHeight = GlRenderer.scaleToInt(8);
        rightButton.skin.bottomHeight = GlRenderer.scaleToInt(8);
        rightButton.left = left + GlRenderer.scaleToInt(176);
        rightButton.top = top + GlRenderer.scaleToInt(140);
        rightButton.right = GlRenderer.scaleToInt(64);
        rightButton.bottom = GlRenderer.scaleToInt(32);
        rightButton.layoutLabel();
    }

    void setOverlay(String s) {
        overlay = s;
    }

    void setBackdrop(String s) {
        // Only the field changes. The title is not re-centred here.
        backdrop = s;
    }

    void setHintPosition(int x, int y) {
        // The offsets are relative to the dialog origin, so this must be called after left and top
        // are set.
        hintX = left + x;
        hintY = top + y;
    }

    void layoutCenterTitle(int y) {
        // Measures in font 2, which draw uses for the title, then restores font 0. A title wider
        // than the dialog puts x to the left of the dialog's left edge.
        GlRenderer.setCurrentFont(2);
        // Example: a dialog width of 640 and a text width of 200 give an x of left + 220.
        centerTitle = left + (right - GlRenderer.getTextWidthPx(backdrop)) / 2;
        titleY = top + y;
        GlRenderer.setCurrentFont(0);
    }
}
