package srpg.save;

import java.io.IOException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Single canvas holding the whole game's state. drawScreen renders one frame for the current value
 * of state and consumes that frame's key command.
 */
public final class GameSession extends GameCanvas implements Runnable {
    private final byte[][] charData;

    private final short[] shortTable;

    private final byte[][] attackDamageTable;

    private final byte[][] byteRows;

    private final int[][][] spriteFrames;

    private final byte[] expThresholds;

    private final byte[][] dataBlocks;

    private final byte[][] stagePalettes;

    boolean paused;

    private boolean needsRedraw;

    private boolean isBattleOver;

    private boolean isRedrawNeeded;

    private boolean isMenuOpen;

    private boolean autoMode;

    private boolean busy;

    private boolean hasSave;

    private Image[] battleImages;

    private int[] spriteIds;

    private Image[] spriteImages;

    /**
     * Per-combatant slots. Indices 7..9 hold the party's values and 10..12 the enemies'; a value
     * above 0 marks a live unit. 0..2 and 3..5 hold party and enemy unit ids, 56+ holds status
     * bits, 147+ levels and 154+ cached experience.
     */
    private int[] unitStats;

    private int[] attackSlots;

    private int[] attackDamage;

    Image backImage;

    private byte currentPhase;

    private boolean busy2;

    String statusText;

    private int[] addressTable;

    private final Font font;

    private int cursorIndex;

    private String helpTitle;

    short[][] levelData;

    int[][] intTable;

    byte[] byteData;

    short[][] altLevelData;

    int[][] altIntTable;

    private int[] gameVars;

    private Graphics graphics;

    private int fadeTimer;

    private byte[] frameHeights;

    private byte[] frameWidths;

    /**
     * Negative states are the boot screens (-1 sound prompt, then 1, 2, -2, then -3 title).
     * Positive states are held on a stack through pushState and popState.
     */
    public int state;

    private int fadeLevel;

    private Image cursorImage2;

    /**
     * Key command for the current frame. 1 and 2 step back and forward in lists, 3 and 4 lower and
     * raise values, 5 confirms and 6 cancels. It is cleared after every frame, so a key acts once.
     */
    private int command;

    private SaveTransferMenu resultView;

    private Image[] iconImages;

    private static byte currentTrack;

    public static int animTick;

    private boolean isPaused;

    private int[] statPoints;

    int countK;

    int countL;

    int cameraX2;

    int cameraY2;

    int cursorY;

    int actionIndex;

    int cursorX2;

    int scrollX;

    int levelCounter;

    int mapRows;

    private int[] menuItems;

    private int[][] actionCounters;

    private String messageText;

    private int brightness;

    private int[][] animFrames;

    private int dialogIndex;

    private int[] choices;

    int[] dataInts;

    char[] textChars;

    private char[] dataChars2;

    // Draws the screen of the current state and handles the pending key command for it.
    private void drawScreen() {
        // A pending animTick replaces the key command for this frame. Both are cleared at the end,
        // so each value is acted on at most once.
        if (animTick != 0) {
            command = animTick;
        }
        // Loading bar. This branch returns before the state switch and drops any key pressed
        // meanwhile.
        if (busy2) {
            graphics.setClip(0, 0, 240, 320);
            fillRect(0, 0, 240, 320, 0);
            // Converts a 0..100 percentage to a width in the 128-pixel box drawn below, e.g. 50
            // becomes 64.
            brightness = (brightness * 128) / 100;
            // Each channel of 0xC67226 is scaled by width/128, so the bar brightens as it fills.
            // At width 64 the color is 0x633913.
            int barColor = ((((198 * brightness) >> 7) << 16) | (((114 * brightness) >> 7) << 8)) | ((38 * brightness) >> 7);
            fillRect(56, 152, brightness, 16, barColor);
            drawBorderedBox(56, 152, 128, 16);
            command = 0;
            if (isRedrawNeeded) {
                fadeLevel = 0;
                isRedrawNeeded = false;
            }
            return;
        }
        graphics.setClip(0, 0, 240, 320);
        switch (state) {
            case -3:
                drawBackground();
                setDrawColor(0x898989);
                graphics.drawString("\u6309\u4efb\u610f\u952e\u5f00\u59cb",
                        240 - font.stringWidth("\u63095\u53f7\u952e\u5f00\u59cb") >> 1, 298, 0);
                if (command != 0) {
                    System.gc();
                    actionCounters[3][0] = 0;
                    pushState(31);
                }
                break;

            case -2:
            case 1:
            case 2:
                fillRect(0, 0, 240, 320, -1);
                // Each splash image is loaded once per state. Clearing it on exit makes the next
                // state load its own image.
                if (cursorImage2 == null) {
                    try {
                        if (state == 1) {
                            cursorImage2 = Image.createImage("/l0.png");
                        } else if (state == 2) {
                            cursorImage2 = Image.createImage("/l1.png");
                        } else {
                            cursorImage2 = Image.createImage("/l2.png");
                        }
                    } catch (Exception ignored) {
                    }
                }
                graphics.drawImage(cursorImage2, (240 - cursorImage2.getWidth()) >> 1,
                        (320 - cursorImage2.getHeight()) >> 1, 0);
                // gameVars[19] counts frames left on the splash. Any key skips it, and states 1
                // and 2 restart the count at 20 for the next splash.
                gameVars[19]--;
                if ((command != 0) || (gameVars[19] <= 0)) {
                    cursorImage2 = null;
                    if (state == 1) {
                        gameVars[19] = 20;
                        state = 2;
                    } else if (state == 2) {
                        gameVars[19] = 20;
                        state = -2;
                    } else {
                        try {
                            cursorImage2 = Image.createImage("/logo-1.png");
                        } catch (IOException ignored) {
                        }
                        state = -3;
                        playMusic((byte) 2, 1, 5);
                    }
                    break;
                }
                break;

            case -1:
                fillRect(0, 0, 240, 320, -1);
                graphics.setColor(0xc67226);
                // Shift binds looser than subtraction, so this is (240 - width) / 2, which centers
                // the text.
                graphics.drawString("\u5f00\u542f\u6e38\u620f\u58f0\u6548\uff1f",
                        240 - font.stringWidth("\u5f00\u542f\u6e38\u620f\u58f0\u6548\uff1f") >> 1,
                        320 - font.getHeight() >> 1, 0);
                graphics.drawString("\u662f", 2, 320 - font.getHeight(), 0);
                graphics.drawString("\u5426", 238 - font.stringWidth("\u5426"), 320 - font.getHeight(), 0);
                if (command == 5) {
                    setDataValue(5, 1);
                    setDataValue(6, 1);
                    playMusic((byte) 4, 1, 6);
                    state = 1;
                    break;
                }
                if (command == 6) {
                    setDataValue(5, 0);
                    setDataValue(6, 0);
                    state = 1;
                }
                break;

            case 3: {
                // processTurn can switch state. Stopping here keeps the field from drawing over
                // the new screen.
                processTurn();
                if (state != 3)
                    break;
                isMenuOpen = false;
                updateCamera();
                // needsRedraw is set when a menu or dialog closes, forcing one full render before
                // the cheaper per-frame render resumes.
                if (needsRedraw) {
                    renderScene(false, true, true);
                    needsRedraw = false;
                } else {
                    renderScene(false, true, autoMode);
                }
                boolean triggered = checkTriggers();
                // Per unit, AI runs before the action and blocked tiles are marked last, so
                // marking sees the position after this frame's move.
                for (int unit = 0; unit < dialogIndex; unit++) {
                    updateUnitAi(unit);
                    runAction(unit);
                    markBlockedTiles(unit);
                }
                if (triggered) {
                    setCursorPos(5, 3);
                } else {
                    setCursorPos(4, 3);
                }
                drawStatusIcons();
                break;
            }

            case 5: {
                fadeTimer--;
                if (fadeTimer <= 0) {
                    state = 12;
                } else if (fadeTimer > 4) {
                    if ((fadeTimer & 1) == 1) {
                        renderScene(false, true, true);
                    } else {
                        fillRect(0, 0, 240, 320, -1);
                    }
                } else {
                    renderScene(true, false, false);
                    drawHud();
                    // Two side bars shrink as the timer runs out. At 4 each bar is 90 wide and
                    // leaves 60 in the middle; at 1 the width is 0.
                    int curtainWidth = (120 * (fadeTimer - 1)) / 4;
                    fillRect(0, 0, curtainWidth, 320, -1);
                    fillRect(240 - curtainWidth, 0, curtainWidth, 320, -1);
                }
                setCursorPos(0, 0);
                drawStatusIcons();
                break;
            }

            case 6:
                setCursorPos(1, 0);
                drawBattleFrame();
                drawTurnOrder();
                if (command == 3) {
                    // Command choice wraps within 0..4.
                    gameVars[62]--;
                    if (gameVars[62] < 0) {
                        gameVars[62] = 4;
                    }
                } else if (command == 4) {
                    gameVars[62]++;
                    if (gameVars[62] > 4) {
                        gameVars[62] = 0;
                    }
                } else if (command == 5) {
                    switch (gameVars[62]) {
                        case 0:
                            gameVars[13] = 18;
                            setMenuState(false);
                            break;

                        case 1:
                            pushState(22);
                            break;

                        case 2:
                            pushState(21);
                            break;

                        case 3:
                            // Sets bit 0x10000 on the acting unit and ends its choice.
                            unitStats[56 + gameVars[11]] |= 0x10000;
                            popState();
                            break;

                        case 4: {
                            int partyTotal = 0;
                            int enemyTotal = 1;
                            // The party sum is the divisor below. If it is 0, the integer division
                            // throws ArithmeticException.
                            for (int member = 0; member < getDataValue(10); member++)
                                partyTotal += unitStats[49 + member];

                            // Starts at 1, so the ratio is never 0 and only living enemies add to
                            // it.
                            for (int enemy = 0; enemy < 3; enemy++)
                                if (unitStats[10 + enemy] > 0)
                                    enemyTotal += unitStats[52 + enemy];

                            // Escape needs data 51 to be 0 and a random byte above
                            // enemyTotal*144/partyTotal. For example, 51 against 72 gives 102.
                            if ((getDataValue(51) == 0) && ((enemyTotal * 144) / partyTotal < nextRandomByte())) {
                                refreshUnitStats();
                                // State 41 is pushed last so the message shows first. When it
                                // pops, 39 returns to the field (or 40 ends the turn).
                                pushState(39);
                                messageText = "\u9003\u8dd1\u6210\u529f";
                                gameVars[64] = 10;
                                pushState(41);
                                drawBattleFrame();
                            } else {
                                pushState(40);
                                messageText = "\u9003\u8dd1\u5931\u8d25";
                                gameVars[64] = 10;
                                pushState(41);
                                drawBattleFrame();
                            }
                            break;
                        }
                    }
                }
                break;

            case 7: {
                int selected = runMenu(4, 0);
                if (selected >= 0) {
                    int unit = readTableByteA(gameVars[49]);
                    // The current equipment goes back to inventory before the new piece is taken.
                    // A choice of 0 takes nothing, which leaves the slot empty.
                    addItem(readShort(unit, 12 + gameVars[33]), 1);
                    if (menuItems[selected] > 0) {
                        consumeItem(menuItems[selected], 1, false);
                    }
                    setRecordEntry(unit, 12 + gameVars[33], menuItems[selected]);
                    initTrack(gameVars[49], unit);
                    popState();
                } else if (selected == -2) {
                    popState();
                }
                break;
            }

            case 8:
                setCursorPos(1, 2);
                drawBattleFrame();
                // gameVars[15] selects the target mode: -1 all party, 0 one party slot (0..2), -2
                // all enemies, 3 one enemy slot (3..5).
                switch (gameVars[15]) {
                    case -1:
                        for (int slot = 0; slot >= 0 && slot < 3; slot++)
                            if (unitStats[7 + slot] > 0)
                                drawUnitIcon(slot);

                        break;

                    case 0: {
                        int step = 0;
                        if (command == 1)
                            step = -1;
                        else if (command == 2)
                            step = 1;
                        if (step != 0) {
                            // Moves to the next live slot in the pressed direction. If none is
                            // found, the cursor stays where it is.
                            for (int slot = gameVars[16] + step; slot >= 0 && slot < 3; slot += step)
                                if (unitStats[7 + slot] > 0) {
                                    gameVars[16] = slot;
                                    break;
                                }

                        }
                        drawUnitIcon(gameVars[16]);
                        break;
                    }

                    case -2:
                        for (int slot = 0; slot >= 0 && slot < 3; slot++)
                            if (unitStats[10 + slot] > 0)
                                drawUnitIcon(3 + slot);

                        break;

                    case 3: {
                        int step = 0;
                        if (command == 1)
                            step = -1;
                        else if (command == 2)
                            step = 1;
                        if (step != 0) {
                            // unitStats[7 + slot] for slots 3..5 reads 10..12, the enemy values
                            // used by the -2 case.
                            for (int slot = gameVars[16] + step; slot >= 3 && slot < 6; slot += step)
                                if (unitStats[7 + slot] > 0) {
                                    gameVars[16] = slot;
                                    break;
                                }

                        }
                        drawUnitIcon(gameVars[16]);
                        break;
                    }
                }
                if (command == 5) {
                    // State 43 waits gameVars[29] frames and then becomes 25.
                    if (gameVars[13] == 43) {
                        gameVars[7] = 4;
                        gameVars[29] = 4;
                    }
                    // The action state is pushed below 42, so the 42 wait runs first and the
                    // action follows when it pops.
                    pushState(gameVars[13]);
                    if (gameVars[13] == 18) {
                        setActiveSkill(1);
                    } else {
                        switch (gameVars[15]) {
                            case 0:
                            case -1:
                                setActiveSkill(2);
                                break;

                            case -2:
                            case 3:
                                setActiveSkill(3);
                                break;
                        }
                    }
                    pushState(42);
                } else if (command == 6) {
                    popState();
                }
                break;

            case 9:
            case 21:
            case 47: {
                if (state == 47)
                    drawScreenText("\u5356\u51fa");
                else
                    drawScreenText("\u7269\u54c1");
                int selected;
                // The low byte of an inventory entry is the item id; 0 is an empty slot and is
                // ignored.
                if ((selected = runMenu(1, getDataValue(17))) >= 0 && (readTableByteB(selected) & 0xff) > 0) {
                    int item = readTableByteB(selected) & 0xff;
                    if (state == 47) {
                        gameVars[17] = item;
                        // Sale price is half the field-1 value, read as unsigned, e.g. 300 sells
                        // for 150.
                        gameVars[6] = (0xffff & getShortValue(item, 1)) >> 1;
                        gameVars[3] = 1;
                        pushState(48);
                    } else {
                        gameVars[17] = item;
                        int flags = getShortValue(item, 2);
                        // Flag 0x1000 targets every unit on a side. Flag 0x2000 routes through
                        // setMenuState instead of setSelectionState.
                        boolean allTargets = (flags & 0x1000) != 0;
                        if (state == 21) {
                            gameVars[13] = 23;
                            if ((flags & 0x2000) != 0)
                                setMenuState(allTargets);
                            else
                                setSelectionState(allTargets);
                        } else if (state == 9) {
                            // State 13 pushes gameVars[44] on confirm: 17 uses an item, 16 casts a
                            // skill.
                            gameVars[44] = 17;
                            if (allTargets) {
                                // gameVars[50] = 1 applies the effect to every party member in
                                // states 16 and 17.
                                gameVars[50] = 1;
                                gameVars[49] = 1;
                            } else {
                                gameVars[50] = 0;
                                gameVars[49] = 0;
                            }
                            pushState(13);
                        }
                    }
                } else if (selected == -2)
                    popState();
                break;
            }

            case 10:
            case 22: {
                drawScreenText(null);
                // In battle the caster is the acting unit; in the field it is the party member
                // picked in state 13.
                int unit = state != 22 ? readTableByteA(gameVars[49]) : unitStats[0 + gameVars[11]];
                drawCharacterSprite(unit, 0, 0, 50, 60);
                drawStatsPanel(unit, 57, 0, 49, 0, 191, 60, true);
                int selected = runMenu(2, unit);
                drawBorderedBox(0, 59, 240, 244);
                if (selected >= 0) {
                    int skill = readTableByteAt(unit, selected);
                    int flags = readRecordShort(skill, 2);
                    boolean allTargets = (flags & 0x1000) != 0;
                    gameVars[18] = skill;
                    if (state == 22) {
                        gameVars[13] = 43;
                        if ((flags & 0x2000) != 0)
                            setMenuState(allTargets);
                        else
                            setSelectionState(allTargets);
                    } else {
                        gameVars[44] = 16;
                        if (allTargets) {
                            gameVars[50] = 1;
                            gameVars[49] = 1;
                        } else {
                            gameVars[50] = 0;
                            gameVars[49] = 0;
                        }
                        pushState(13);
                    }
                } else if (selected == -2)
                    popState();
                break;
            }

            case 11: {
                drawScreenText("\u83dc\u5355");
                int selected = runMenu(3, getDataValue(54));
                // The choice is acted on only on a confirm, not on any value runMenu returns.
                if (command == 5) {
                    switch (selected) {
                        case 0:
                            needsRedraw = true;
                            popState();
                            break;

                        case 1:
                            saveGame(getDataValue(23));
                            messageText = "\u4fdd\u5b58\u5b8c\u6bd5";
                            // gameVars[64] is the number of frames state 41 keeps the message up.
                            gameVars[64] = 10;
                            pushState(41);
                            break;

                        case 2:
                            pushState(27);
                            break;

                        case 3:
                            gameVars[23] = getDataValue(12);
                            gameVars[22] = 0;
                            helpTitle = "\u5e2e\u52a9";
                            pushState(29);
                            break;

                        case 4:
                            // The title screen sets this slot to 0 before entering 31; 5 is the
                            // index of the title menu's last choice.
                            actionCounters[3][0] = 5;
                            popStateUntil(31);
                            break;
                    }
                }
                break;
            }

            case 12:
                playMusic((byte) 1, -1, 5);
                pushState(19);
                break;

            case 13:
            case 53:
                drawScreenText(null);
                drawMenuBar(false);
                drawGrid(true);
                setCursorPos(1, 2);
                drawStatusIcons();
                if (gameVars[50] == 0) {
                    // Cursor stays within 0..party size - 1 and does not move while all members
                    // are targeted.
                    if (command == 1) {
                        if (gameVars[49] > 0)
                            gameVars[49]--;
                    } else if ((command == 2) && (gameVars[49] < getDataValue(10) - 1))
                        gameVars[49]++;
                }
                if (command == 5)
                    pushState(gameVars[44]);
                else if (command == 6)
                    popState();
                break;

            case 14:
                // A zero value skips the turn. Status bit 2 gives the command menu only when the
                // random byte is below 76, and bit 1 always skips.
                if (unitStats[7 + gameVars[11]] == 0)
                    popState();
                else if ((unitStats[56 + gameVars[11]] & 2) != 0) {
                    if (nextRandomByte() < 76)
                        state = 6;
                    else
                        popState();
                } else if ((unitStats[56 + gameVars[11]] & 1) != 0)
                    popState();
                else
                    state = 6;
                break;

            case 15:
                pushFrame();
                break;

            case 16:
            case 17: {
                int first;
                int last;
                if (gameVars[50] == 0)
                    first = last = gameVars[49];
                else {
                    first = 0;
                    last = getDataValue(10) - 1;
                }
                boolean extraPop = false;
                if (state == 17) {
                    consumeItem(gameVars[17], 1, false);
                    // A second pop also leaves the list screen.
                    if (findIdByCode(gameVars[17]) == 0)
                        extraPop = true;
                } else {
                    int unit = readTableByteA(gameVars[49]);
                    int cost = readRecordShort(gameVars[18], 1);
                    // The cost is deducted before the effects are applied.
                    setRecordEntry(unit, 1, readShort(unit, 1) - cost);
                    if (cost < readShort(unit, 1))
                        extraPop = true;
                }
                for (int target = first; target <= last; target++) {
                    int effect;
                    int power;
                    if (state == 17) {
                        effect = getShortValue(gameVars[17], 2);
                        power = getShortValue(gameVars[17], 3);
                    } else {
                        effect = readRecordShort(gameVars[18], 2);
                        power = readRecordShort(gameVars[18], 3);
                    }
                    applyEffect(target, effect, power);
                }

                if (extraPop)
                    popState();
                popState();
                break;
            }

            case 18:
                // The attack result becomes a frame delay in gameVars[14]. State 20 waits it out
                // and then returns to 19.
                gameVars[14] = setActionDelay(attackUnit(0, unitStats[63 + gameVars[11]], 0xff, gameVars[11],
                        gameVars[16], false), gameVars[16]);
                popStateUntil(19);
                pushState(20);
                break;

            case 19: {
                // -1 means no unit is acting.
                gameVars[11] = -1;
                setCursorPos(0, 0);
                drawBattleFrame();
                // Victory is checked before defeat, so if both sides fall on the same turn the
                // battle is won.
                if (gameVars[8] <= 0) {
                    pushState(36);
                    break;
                }
                boolean partyDefeated = true;
                for (int member = 0; member < getDataValue(10); member++)
                    if (unitStats[7 + member] > 0) {
                        partyDefeated = false;
                        break;
                    }

                if (partyDefeated) {
                    pushState(37);
                    break;
                }
                advanceBattle();
                break;
            }

            case 20:
                setCursorPos(0, 0);
                drawBattleFrame();
                if (gameVars[14] > 0)
                    gameVars[14]--;
                else
                    popState();
                break;

            case 23:
            case 24:
            case 25:
            case 26: {
                int first;
                int last;
                if (gameVars[15] == -2) {
                    first = 3;
                    last = 5;
                } else if (gameVars[15] == -1) {
                    first = 0;
                    last = 2;
                } else
                    first = last = gameVars[16];
                int effect = 0;
                int power = 0;
                boolean direct = false;
                // Two phases. 23 and 25 play the animation and set up 19, 24/26, 20. State 20
                // waits, then 24 or 26 applies the effect and waits again.
                if (state == 23) {
                    consumeItem(gameVars[17], 1, false);
                    effect = getShortValue(gameVars[17], 4);
                    direct = true;
                    popStateUntil(19);
                    pushState(24);
                } else if (state == 25) {
                    effect = readRecordShort(gameVars[18], 4);
                    // Only party actors (index below 3) pay the skill's field-1 cost.
                    if (gameVars[11] < 3)
                        unitStats[14 + gameVars[11]] -= readRecordShort(gameVars[18], 1);
                    direct = true;
                    popStateUntil(19);
                    pushState(26);
                } else if (state == 24) {
                    effect = getShortValue(gameVars[17], 2);
                    power = getShortValue(gameVars[17], 3);
                    popStateUntil(19);
                } else if (state == 26) {
                    effect = readRecordShort(gameVars[18], 2);
                    power = readRecordShort(gameVars[18], 3);
                    popStateUntil(19);
                }
                gameVars[14] = 0;
                // Dead targets are included only when (effect & 0xF00) equals 0x500.
                for (int target = first; target <= last; target++)
                    if ((unitStats[7 + target] > 0) || ((effect & 0xf00) == 1280)) {
                        if (direct) {
                            int frames = drawUnitSprite(effect, target);
                            // In the animation phase the last target's frames plus 8 become the
                            // wait. In the apply phase the wait is the longest delay among the
                            // targets.
                            gameVars[14] = frames + 8;
                        } else {
                            int delay = setActionDelay(applyAction(target, effect, power), target);
                            if (delay > gameVars[14])
                                gameVars[14] = delay;
                        }
                    }

                pushState(20);
                break;
            }

            case 27: {
                int y = gameVars[42];
                drawLabeledBox(gameVars[41] - 4, gameVars[42], 85, 68, "\u8bbe\u5b9a");
                String musicLabel = "\u97f3\u4e50";
                String soundLabel = "\u97f3\u6548";
                int[] settings = {getDataValue(5), getDataValue(6)};
                // Rows start 24 below the box top and are 20 apart.
                y += 6 * 4;
                for (int row = 0; row < 2; row++) {
                    if (gameVars[59] == row)
                        drawTabHeader(gameVars[41], y, 76);
                    setDrawColor(-1);
                    drawStringAt(row == 0 ? musicLabel : soundLabel, gameVars[41], y);
                    if (settings[row] != 0)
                        graphics.drawImage(iconImages[0], 146, y + 4, 0);
                    y += 20;
                }

                setCursorPos(1, 2);
                drawStatusIcons();
                if ((command == 1) || (command == 2)) {
                    if (gameVars[59] == 0)
                        gameVars[59] = 1;
                    else
                        gameVars[59] = 0;
                } else if (command == 5) {
                    // Row 0 toggles slot 5 and row 1 slot 6. Turning a row off stops the current
                    // track only when it is below 4 (row 0) or 4 and up (row 1).
                    switch (gameVars[59]) {
                        case 0:
                            if (settings[0] != 0) {
                                setDataValue(5, 0);
                                if (currentTrack < 4)
                                    stopSound(currentTrack);
                            } else {
                                setDataValue(5, 1);
                                playMusic((byte) 4, 1, 5);
                            }
                            break;

                        case 1:
                            if (settings[1] != 0) {
                                setDataValue(6, 0);
                                if (currentTrack >= 4)
                                    stopSound(currentTrack);
                            } else {
                                setDataValue(6, 1);
                                playMusic((byte) 4, 1, 6);
                            }
                            break;
                    }
                } else if (command == 6)
                    popState();
                break;
            }

            case 28:
                renderScene(false, true, true);
                fillRectBox(0, 252, 240, 68, true);
                setDrawColor(-1);
                layoutText(gameVars[45], 228, 60);
                drawText(gameVars[46], 8, 256, false);
                if (gameVars[47] != 0) {
                    // Portrait frames start at index 58. With gameVars[69] equal to 3 the portrait
                    // sits 4 from the left edge with flag 2; otherwise it sits 4 from the right.
                    // In both cases it rests on top of the box.
                    int frame = gameVars[47] + 57;
                    byte frameWidth = frameWidths[frame];
                    byte frameHeight = frameHeights[frame];
                    int faceX = gameVars[69] == 3 ? 4 : 240 - frameWidth - 4;
                    drawTile(-frame, gameVars[48], faceX, 252 - frameHeight,
                            gameVars[69] == 3 ? 2 : 0,
                            animFrames[isHighLevel(gameVars[48])]);
                }
                setCursorPos(1, 0);
                drawStatusIcons();
                if ((command == 5) || (command == 6)) {
                    // Shows 3 lines per page. With 7 lines, pages start at 0, 3 and 6; at 6 (at
                    // least 7 - 3) the dialog closes.
                    if (gameVars[46] >= gameVars[56] - 3) {
                        needsRedraw = true;
                        popState();
                    } else {
                        gameVars[46] += 3;
                    }
                }
                break;

            case 29:
                drawScreenText(helpTitle);
                layoutText(gameVars[23], 230, 302 - (helpTitle != null ? 24 : 4));
                drawText(gameVars[22], 4, helpTitle != null ? 24 : 4, true);
                setCursorPos(1, 0);
                drawStatusIcons();
                switch (command) {
                    default:
                        break;

                    case 1:
                        gameVars[22]--;
                        break;

                    case 2:
                        gameVars[22]++;
                        break;

                    case 3:
                        // gameVars[51] is the page size in lines.
                        gameVars[22] -= gameVars[51];
                        break;

                    case 4:
                        gameVars[22] += gameVars[51];
                        break;

                    case 5:
                    case 6:
                        popState();
                        break;
                }
                // The upper clamp runs first. When the text is shorter than a page the limit is
                // negative, and the lower clamp then sets the offset to 0.
                if (gameVars[22] > gameVars[56] - gameVars[51])
                    gameVars[22] = gameVars[56] - gameVars[51];
                if (gameVars[22] < 0)
                    gameVars[22] = 0;
                break;

            case 30: {
                drawScreenText(null);
                int unit = readTableByteA(gameVars[49]);
                drawCharacterSprite(unit, 0, 0, 50, 60);
                drawStatsPanel(unit, 57, 0, 49, 0, 191, 60, true);
                drawBorderedBox(0, 59, 240, 244);
                setDrawColor(-1);
                int level = unitStats[147 + gameVars[49]];
                if (gameVars[40] == 0) {
                    setDrawColor(0xd8d8);
                    drawTextList(4, 64, getDataValue(46));
                    setDrawColor(-1);
                    // Shows experience still needed: the threshold for level+1 minus current. For
                    // example, 500 minus 420 gives 80. At level 99 a fixed text is shown instead.
                    if (level < 99) {
                        drawShadowedText(236, 64, Integer.toString((addressTable[level + 1] - unitStats[154 + gameVars[49]])));
                    } else {
                        drawEncodedText(236, 64, dataChars2[getDataValue(7)]);
                    }
                    drawNumbers(236, 84, new int[]{unitStats[21 + gameVars[49]], unitStats[28 + gameVars[49]],
                            unitStats[35 + gameVars[49]], unitStats[42 + gameVars[49]], readShort(unit, 5),
                            unitStats[49 + gameVars[49]], readShort(unit, 7)});
                }
                setCursorPos(0, 2);
                drawStatusIcons();
                if (command == 6)
                    popState();
                break;
            }

            case 31:
                drawBackground();
                switch (runMenu(3, getDataValue(26))) {
                    case 0:
                        loadMapHeader(getDataValue(23));
                        // A new game marks all 4 areas before the field starts.
                        for (int area = 0; area < 4; area++)
                            markReachable(area);

                        pushState(3);
                        break;

                    case 1:
                        loadMapHeader(getDataValue(23));
                        if (loadSaveData(getDataValue(23))) {
                            setDataValue(20, 0);
                            pushState(3);
                        } else {
                            // A failed load keeps the title menu and shows the message for 8
                            // frames.
                            hasSave = false;
                            gameVars[64] = 8;
                            messageText = "\u65e0\u5b58\u6863";
                            pushState(41);
                        }
                        break;

                    case 2:
                        pushState(27);
                        break;

                    case 3:
                        gameVars[23] = getDataValue(12);
                        gameVars[22] = 0;
                        helpTitle = "\u5e2e\u52a9";
                        pushState(29);
                        break;

                    case 4:
                        gameVars[23] = getDataValue(13);
                        gameVars[22] = 0;
                        helpTitle = "\u5173\u4e8e";
                        pushState(29);
                        break;

                    case 5:
                        isBattleOver = false;
                        break;
                }
                break;

            case 32: {
                int selected = runMenu(3, gameVars[35]);
                // -1 means nothing has been chosen yet. Any other result, including a cancel (-2),
                // is pushed to the field.
                if (selected != -1) {
                    push((short) selected);
                    needsRedraw = true;
                    popState();
                }
                break;
            }

            case 34:
                renderScene(false, true, true);
                if (gameVars[34] > 0)
                    gameVars[34]--;
                else
                    popState();
                // The counter is checked before drawing, so the last frame of 34 draws pattern 0.
                // State 35 runs the pattern the other way, ending at 4.
                drawFadePattern(gameVars[34]);
                break;

            case 35:
                if (gameVars[34] > 0)
                    gameVars[34]--;
                else
                    popState();
                drawFadePattern(4 - gameVars[34]);
                break;

            case 36:
                refreshUnitStats();
                gameVars[30] = gameVars[31] = 0;
                // Up to one drop per enemy slot, so 3 entries are enough.
                attackSlots = new int[3];
                attackDamage = new int[3];
                gameVars[32] = 0;
                for (int slot = 0; slot < 3; slot++) {
                    int enemy;
                    if ((enemy = unitStats[3 + slot]) > 0) {
                        gameVars[30] += getTableEntry(enemy, 1);
                        gameVars[31] += getTableEntry(enemy, 0);
                        int drop = getTableEntry(enemy, 9);
                        // Entry 9 packs the drop chance in its second byte and the item id in the
                        // low byte.
                        if (nextRandomByte() < extractSecondByte(drop)) {
                            int range = getTableEntry(enemy, 12);
                            int minCount = range & 0xff;
                            int maxCount = extractSecondByte(range);
                            // Entry 12 packs min in the low byte and max in the second. For
                            // example, 0x0301 gives 1 + r % 3, a count of 1..3.
                            int count = minCount + (nextRandomByte() % ((maxCount - minCount) + 1));
                            attackSlots[gameVars[32]] = drop & 0xff;
                            attackDamage[gameVars[32]] = count;
                            addItem(attackSlots[gameVars[32]], count);
                            gameVars[32]++;
                        }
                    }
                }

                // A nonzero cursorIndex replaces the summed experience once and is then cleared.
                if (cursorIndex != 0) {
                    gameVars[30] = findSlot(cursorIndex);
                    cursorIndex = 0;
                }
                // Experience is split evenly and the remainder is dropped, e.g. 100 among 3 gives
                // 33 each. Money is not split.
                gameVars[30] /= getDataValue(10);
                addMoney(gameVars[31]);
                // The report (50) is pushed last so it shows first; 49 then returns to the field.
                pushState(49);
                pushState(50);
                stopSound((byte) 1);
                playMusic((byte) 5, 1, 6);
                break;

            case 37:
                drawTitleBanner("\u4f5c\u6218\u5931\u8d25", -1);
                setCursorPos(1, 0);
                drawStatusIcons();
                if (command != 0) {
                    // The field receives 0 after a defeat and 1 after a win or escape.
                    push((short) 0);
                    stopSound((byte) 1);
                    popStateUntil(3);
                }
                break;

            case 38:
                fillRect(0, 0, 240, 320, 0);
                setDrawColor(0xff0000);
                drawStringAt("\u6e38\u620f\u7ed3\u675f", 84, 150);
                setCursorPos(1, 0);
                drawStatusIcons();
                if (command == 5)
                    popStateUntil(-3);
                break;

            case 39:
                push((short) 1);
                stopSound((byte) 1);
                playMusic(currentPhase, 1, 5);
                needsRedraw = true;
                popStateUntil(3);
                break;

            case 40:
                popStateUntil(19);
                break;

            case 41:
                drawTitleBanner(messageText, -1);
                setCursorPos(1, 0);
                drawStatusIcons();
                gameVars[64]--;
                // The message closes when its frame count runs out or on confirm.
                if ((gameVars[64] <= 0) || (command == 5))
                    popState();
                break;

            case 42:
                setCursorPos(0, 0);
                gameVars[28]--;
                drawBattleFrame();
                if (gameVars[28] <= 0) {
                    // After the wait the counter is parked at -1 and the actor's slot 175 value is
                    // cleared.
                    gameVars[28] = -1;
                    unitStats[175 + gameVars[11]] = 0;
                    popState();
                }
                break;

            case 43:
                setCursorPos(0, 0);
                drawBattleFrame();
                gameVars[29]--;
                if (gameVars[29] <= 0)
                    state = 25;
                break;

            case 44:
                drawScreenText("\u5546\u5e97");
                gameVars[2] = runMenu(3, getDataValue(27));
                if (gameVars[2] == 0)
                    pushState(45);
                else if (gameVars[2] == 1)
                    pushState(47);
                else if ((gameVars[2] == 2) || (gameVars[2] == -2))
                    popState();
                break;

            case 45: {
                drawScreenText("\u4e70\u5165");
                int selected;
                if ((selected = runMenu(0, gameVars[1])) >= 0) {
                    // Shop entries start one past gameVars[1]. gameVars[6] is the unit price,
                    // gameVars[4] the stored value for the row and gameVars[3] the quantity.
                    gameVars[17] = dataChars2[(gameVars[1] + 1) + selected];
                    gameVars[6] = 0xffff & getShortValue(gameVars[17], 1);
                    gameVars[4] = choices[selected];
                    gameVars[3] = 1;
                    pushState(46);
                } else if (selected == -2) {
                    popState();
                }
                break;
            }

            case 46:
            case 48: {
                drawMoneyBox(131, 279);
                drawLabeledBox(44, 116, 152, 88,
                        state == 46 ? "\u8d2d\u4e70\u786e\u8ba4" : "\u5356\u51fa\u786e\u8ba4");
                setDrawColor(0xff9000);
                drawTextById(48, 140, getShortValue(gameVars[17], 0));
                setDrawColor(-1);
                drawTextList(48, 160, getDataValue(43));
                int totalPrice = gameVars[3] * gameVars[6];
                drawNumbers(188, 160, new int[]{gameVars[3], totalPrice});
                drawArrow(152, 160 + 4, 2);
                drawArrow(184, 160 + 4, 3);
                setCursorPos(1, 2);
                drawStatusIcons();
                if (command == 5) {
                    if (state == 46) {
                        addItem(gameVars[17], gameVars[3]);
                        addMoney(-totalPrice);
                        int slot = actionCounters[0][0];
                        // Refreshes the row's stored value after the purchase.
                        choices[slot] = findIdByCode(dataChars2[(gameVars[1] + slot) + 1]);
                    } else {
                        consumeItem(gameVars[17], gameVars[3], false);
                        addMoney(totalPrice);
                    }
                    popState();
                    break;
                }
                if (command == 6) {
                    popState();
                    break;
                }
                if (command == 3) {
                    gameVars[3]--;
                    // Quantity never drops below 1.
                    if (gameVars[3] <= 0)
                        gameVars[3] = 1;
                    break;
                }
                if (command == 4) {
                    gameVars[3]++;
                    if (state == 46) {
                        // Buying stops at what money (gameVars[5]) allows and at 99 held. With
                        // price 120, money 500 and 97 held, the limit is 2.
                        if ((gameVars[3] * gameVars[6] > gameVars[5]) || (gameVars[3] > 99 - gameVars[4])) {
                            gameVars[3]--;
                        }
                    } else if (gameVars[3] > gameVars[4])
                        gameVars[3] = gameVars[4];
                }
                break;
            }

            case 49:
                push((short) 1);
                playMusic(currentPhase, 1, 5);
                needsRedraw = true;
                popStateUntil(3);
                break;

            case 50: {
                drawScreenText("\u6218\u6597\u62a5\u544a");
                int y = 24;
                int[] totals = {gameVars[30], gameVars[31]};
                drawTextList(4, 24, getDataValue(44));
                drawNumbers(236, 24, totals);
                y += 60;
                if (gameVars[32] != 0) {
                    for (int drop = 0; drop < gameVars[32]; drop++) {
                        drawTextById(8, y, getShortValue(attackSlots[drop], 0));
                        drawShadowedText(233, y, Integer.toString(attackDamage[drop]));
                        y += 20;
                    }

                } else {
                    drawStringAt("\u65e0", 4 + 4, 60 + 24);
                }
                setCursorPos(1, 0);
                drawStatusIcons();
                if (command != 0) {
                    for (int member = 0; member < getDataValue(10); member++) {
                        // Experience is written as two 16-bit halves, e.g. 70000 = 0x11170 is
                        // stored as 1 and 0x1170. The cached value at 154+ is left old so state 51
                        // can compare.
                        int exp = unitStats[154 + member] + gameVars[30];
                        setRecordEntry(readTableByteA(member), 9, (exp >> 16) & 0xffff);
                        setRecordEntry(readTableByteA(member), 10, exp & 0xffff);
                    }

                    pushState(51);
                }
                break;
            }

            case 51: {
                boolean allChecked = true;
                for (int member = 0; member < getDataValue(10); member++) {
                    int unit = readTableByteA(member);
                    int exp = (readShort(unit, 9) << 16) | (readShort(unit, 10) & 0xffff);
                    int oldLevel = findLevel(unitStats[154 + member]);
                    int newLevel;
                    // Handles one member per frame. The cache and level change only after a key,
                    // so the same member stays up until it is acknowledged.
                    if ((unitStats[154 + member] != exp) && ((newLevel = findLevel(exp)) > oldLevel)) {
                        String text = getText(readShort(unit, 2)) + "\u5347\u7ea7\u4e86";
                        int boxWidth = font.stringWidth(text) + 16;
                        int boxX = (240 - boxWidth) >> 1;
                        fillRectBox(boxX, 146, boxWidth, 28, true);
                        setDrawColor(-1);
                        drawStringAt(text, boxX + ((boxWidth - font.stringWidth(text)) >> 1), 150);
                        setCursorPos(1, 0);
                        drawStatusIcons();
                        if (command != 0) {
                            unitStats[154 + member] = exp;
                            unitStats[147 + member] = newLevel;
                            gameVars[21] = unit;
                            gameVars[24] = oldLevel;
                            gameVars[25] = newLevel;
                            isPaused = false;
                            // 5 points per level gained, e.g. going from 3 to 5 gives 10.
                            gameVars[26] = (newLevel - oldLevel) * 5;
                            statPoints = new int[5];
                            gameVars[27] = 0;
                            gameVars[20] = 0;
                            isPaused = false;
                            for (int skillSlot = 0; skillSlot < dataChars2[readShort(unit, 11)]; skillSlot++) {
                                int skill = readTableByteAt(unit, skillSlot);
                                // A skill's second byte is the level it is learned at; 0 never
                                // unlocks. The low byte is the id written to the slot.
                                if ((extractSecondByte(skill) > 0) && (extractSecondByte(skill) <= newLevel)) {
                                    setRecordSlot(unit, skillSlot, skill & 0xff);
                                    isPaused = true;
                                }
                            }

                            pushState(52);
                        }
                        allChecked = false;
                        break;
                    }
                }

                if (allChecked) {
                    // When everyone has been shown, state 61 runs if adjustHeightLevel reports a
                    // change; otherwise the stack unwinds to 49.
                    if (adjustHeightLevel())
                        pushState(61);
                    else
                        popStateUntil(49);
                }
                break;
            }

            case 52: {
                int y = 86;
                fillRectBox(44, 82, 152, 156, true);
                drawColorBands(44 + 1, 82 + 26, 152 - 2, 13408563, 10053120, 0);
                drawColorBands(44 + 1, (82 + 156) - 26, 152 - 2, 0, 10053120, 13408563);
                setDrawColor(0xff9000);
                drawTextById(48, 82 + 6, readShort(gameVars[21], 2));
                drawStringAt("\u7b49\u7ea7", 78, 82 + 6);
                drawStringAt("=>", 164, 82 + 6);
                drawShadowedText(160, 82 + 6, Integer.toString(gameVars[24]));
                drawShadowedText(160 + 32, 82 + 6, Integer.toString(gameVars[25]));
                y += 20;
                y += 4;
                int[] stats = new int[10];
                int[] statFields = new int[5];
                for (int row = 0; row < 5; row++) {
                    statFields[row] = row + 3;
                    stats[row] = readShort(gameVars[21], statFields[row]);
                }

                // Previews fields 3..7. Points in row 0 count 4 and in row 1 count 2, and rows 2
                // and 4 also feed the first two fields. For example, 120 + 2*4 + 1 = 129.
                stats[5] = stats[0] + (statPoints[0] * 4) + statPoints[2];
                stats[6] = stats[1] + (statPoints[1] * 2) + statPoints[4];
                stats[7] = stats[2] + statPoints[2];
                stats[8] = stats[3] + statPoints[3];
                stats[9] = stats[4] + statPoints[4];
                // Each previewed value is capped at 999.
                for (int row = 5; row < 10; row++)
                    if (stats[row] > 999)
                        stats[row] = 999;

                for (int row = 0; row < 5; row++) {
                    if (row == gameVars[20]) {
                        drawTabHeader(48, y, 144);
                        setDrawColor(0xff9000);
                        drawArrow(44, y + 4, 2);
                        drawArrow(188, y + 4, 3);
                    }
                    setDrawColor(-1);
                    if (stats[row + 5] > stats[row])
                        setDrawColor(0xff00);
                    drawShadowedText(192, y, Integer.toString(stats[row + 5]));
                    y += 20;
                }

                setDrawColor(-1);
                drawTextList(48, (y - 100) + 2, getDataValue(50));
                setDrawColor(-1);
                y += 6;
                drawStringAt("\u53ef\u5206\u914d\u70b9\u6570", 48, y);
                drawShadowedText(192, y, new StringBuffer().append(gameVars[26] - gameVars[27])
                        .append("/").append(gameVars[26]).toString());
                if (gameVars[27] == gameVars[26])
                    setCursorPos(1, 0);
                else
                    setCursorPos(0, 0);
                drawStatusIcons();
                switch (command) {
                    default:
                        break;

                    case 1:
                        if (gameVars[20] > 0)
                            gameVars[20]--;
                        break;

                    case 2:
                        if (gameVars[20] < 4)
                            gameVars[20]++;
                        break;

                    case 3:
                        if (statPoints[gameVars[20]] > 0) {
                            statPoints[gameVars[20]]--;
                            gameVars[27]--;
                        }
                        break;

                    case 4:
                        if (gameVars[27] < gameVars[26]) {
                            gameVars[27]++;
                            statPoints[gameVars[20]]++;
                        }
                        break;

                    case 5:
                        // Stats are written only once every point is spent.
                        if (gameVars[27] == gameVars[26]) {
                            for (int row = 0; row < 5; row++)
                                setRecordEntry(gameVars[21], statFields[row], stats[row + 5]);

                            popState();
                            if (isPaused) {
                                messageText = "\u5b66\u4f1a\u65b0\u6cd5\u672f";
                                gameVars[64] = 30;
                                pushState(41);
                            }
                        }
                        break;
                }
                break;
            }

            case 55: {
                int total = 0;
                int entry;
                // Sums price times count, with the count in the entry's second byte, up to the
                // first empty entry or 120.
                for (int slot = 0; (slot < 120) && ((entry = readTableByteB(slot)) != 0); slot++)
                    total += (0xffff & getShortValue(entry & 0xff, 1)) * ((entry >> 8) & 0xff);

                for (int slot = 0; slot < 4; slot++) {
                    int equipped;
                    if ((equipped = readShort(slot, 12 + slot)) > 0)
                        total += getShortValue(equipped, 1);
                }

                int score = total + gameVars[5];
                // Capped at 9,999,999.
                if (score > 9999999)
                    score = 9999999;
                // 56 replaces this state before 54 is pushed, so when 54 pops the stack unwinds to
                // -3.
                state = 56;
                pushState(54);
                resultView.setValue(encodeValue(score));
                resultView.start();
                break;
            }

            case 56:
                popStateUntil(-3);
                break;

            case 57:
                drawScreenText(null);
                drawMenuBar(true);
                drawGrid(false);
                setCursorPos(1, 2);
                drawStatusIcons();
                if (command == 3) {
                    if (gameVars[60] > 0)
                        gameVars[60]--;
                } else if (command == 4) {
                    if (gameVars[60] < 4)
                        gameVars[60]++;
                } else if (command == 5) {
                    switch (gameVars[60]) {
                        case 0:
                            pushState(9);
                            break;

                        case 1:
                            gameVars[50] = 0;
                            gameVars[49] = 0;
                            pushState(53);
                            // State 53 reads gameVars[44] only on a later frame, so setting it
                            // after the push still takes effect.
                            gameVars[44] = 10;
                            break;

                        case 2:
                            gameVars[50] = 0;
                            gameVars[49] = 0;
                            gameVars[33] = 0;
                            pushState(53);
                            gameVars[44] = 58;
                            break;

                        case 3:
                            gameVars[50] = 0;
                            gameVars[49] = 0;
                            gameVars[40] = 0;
                            gameVars[33] = 0;
                            pushState(53);
                            gameVars[44] = 30;
                            break;

                        case 4:
                            pushState(59);
                            break;
                    }
                } else if ((command == 6) || (command == 8)) {
                    needsRedraw = true;
                    popState();
                }
                break;

            case 58: {
                drawScreenText(null);
                int unit = readTableByteA(gameVars[49]);
                drawCharacterSprite(unit, 0, 0, 50, 60);
                drawStatsPanel(unit, 57, 0, 49, 0, 191, 60, true);
                drawUnitRows(unit, 3, 60, 0, 59, 174, 82, true);
                drawUnitPanel(unit, 180, 67, 173, 59, 67, 244, true);
                setCursorPos(1, 2);
                drawStatusIcons();
                if (command == 5) {
                    buildList(gameVars[49], gameVars[33]);
                    pushState(7);
                } else if (command == 1) {
                    // Equipment slot wraps within 0..3.
                    gameVars[33]--;
                    if (gameVars[33] < 0)
                        gameVars[33] = 3;
                } else if (command == 2) {
                    gameVars[33]++;
                    if (gameVars[33] > 3)
                        gameVars[33] = 0;
                } else if (command == 6)
                    popState();
                break;
            }

            case 59: {
                drawScreenText(null);
                int unit = readTableByteA(0);
                drawCharacterSprite(unit, 0, 0, 50, 60);
                drawStatsPanel(unit, 57, 0, 49, 0, 191, 60, true);
                drawBorderedBox(0, 59, 240, 244);
                setDrawColor(-1);
                drawStringAt("\u5f53\u524d\u79f0\u53f7\uff1a", 4, 60 + 4);
                drawColoredText(84, 64);
                setCursorPos(0, 2);
                drawStatusIcons();
                if (command == 6)
                    popState();
                break;
            }

            case 61: {
                drawScreenText("\u79f0\u53f7\u63d0\u5347");
                String text = "\u5c24\u6797\u79f0\u53f7\u5f97\u5230\u63d0\u5347:";
                int boxWidth = font.stringWidth(text) + 16;
                int boxX = (240 - boxWidth) >> 1;
                setDrawColor(-1);
                int textX = boxX + ((boxWidth - font.stringWidth(text)) >> 1);
                drawStringAt(text, textX, 150);
                drawColoredText(textX, 170);
                setCursorPos(1, 0);
                drawStatusIcons();
                if (command != 0)
                    popStateUntil(49);
                break;
            }

            default:
                graphics.setColor(-1);
                graphics.drawString(statusText, 0, 0, 0);
                break;
        }
        // Clearing here makes each key and animTick act for only this frame.
        command = 0;
        animTick = 0;
        if (isRedrawNeeded) {
            fadeLevel = 0;
            isRedrawNeeded = false;
        }
    }

}
