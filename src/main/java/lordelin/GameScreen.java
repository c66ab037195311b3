package lordelin;

import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private final byte[][] dataBlocks;
    private final byte[] expThresholds;
    private final byte[][] byteRows;
    boolean paused;
    private Image[] spriteImages;
    private int[] unitStats;
    Image backImage;
    private int[] effectSlots;
    String statusText;
    private int[] addressTable;
    private final Font font;
    short[][] levelData;
    int[][] intTable;
    byte[] byteData;
    short[][] altLevelData;
    int[][] altIntTable;
    private int[] gameVars;
    private Graphics graphics;
    private byte[] frameHeights;
    private byte[] frameWidths;
    public int state;
    private Random random;
    public static int animTick;
    int countK;
    int countL;
    int cameraX2;
    int cameraY2;
    int cursorY;
    int actionIndex;
    int cursorX2;
    int cursorY2;
    int scrollX;
    int scrollY;
    int levelCounter;
    int mapRows;
    private int[][] animFrames;
    private boolean[] blockedTiles;
    private boolean[] active;
    private byte[] extraBytes;
    private Image[] menuIcons;
    private Image[] extraImages;
    private final int[] colorPalette;
    byte[] dataBytes;
    int[] dataInts;
    char[] textChars;
    private char[] dataChars2;

    /**
     * Advances each living unit's turn gauge until at least one is ready, then lets the ready unit
     * with the largest charge act. gameVars[10] counts the ready flags set in unitStats[119..124],
     * so every place that clears a flag must also decrement it.
     */
    private final void processTurn() {
        gameVars[11] = -1;
        gameVars[28] = -1;
        if (gameVars[10] <= 0) {
            // This only runs when nobody is queued, so charge is not added again while ready units
            // are waiting.
            for (int i = 0; i < 6; ++i) {
                if (unitStats[7 + i] > 0) {
                    unitStats[112 + i] += unitStats[49 + i];
                    if (unitStats[112 + i] >= gameVars[9]) {
                        // Subtracting the threshold instead of zeroing keeps the overflow. With
                        // threshold 100, charge 95 and speed 12, the unit becomes ready and keeps
                        // 7 for the next pass.
                        unitStats[112 + i] -= gameVars[9];
                        unitStats[119 + i] = 1;
                        ++gameVars[10];
                    }
                }
            }

            if (gameVars[10] <= 0) {
                return;
            }
        }

        int best = -1;

        // The strict comparison gives a tie to the lowest slot. best starts at -1 so a charge of 0
        // can still win.
        for (int i = 0; i < 6; ++i) {
            if (unitStats[119 + i] != 0 && unitStats[7 + i] > 0 && unitStats[112 + i] > best) {
                gameVars[11] = i;
                best = unitStats[112 + i];
            }
        }

        if (gameVars[11] >= 0) {
            --gameVars[10];
            unitStats[119 + gameVars[11]] = 0;
            // Slots 0 to 2 get state 14. Higher slots get state 15 unless status bit 0 or 1 is
            // set. In that case only bit 1 lets the unit act, when nextRandomByte() is below 76,
            // and acting clears that bit.
            if (gameVars[11] < 3) {
                gameVars[62] = 0;
                pushState(14);
            } else if ((unitStats[56 + gameVars[11]] & 3) != 0) {
                if ((unitStats[56 + gameVars[11]] & 2) != 0 && nextRandomByte() < 76) {
                    unitStats[56 + gameVars[11]] &= -3;
                    pushState(15);
                }
            } else {
                pushState(15);
            }

            // Status bits 2 and 3 cost hit points after the action state has already been pushed,
            // so the early return below keeps that state.
            if ((unitStats[56 + gameVars[11]] & 12) != 0) {
                int hp = unitStats[7 + gameVars[11]];
                int damage;
                if ((unitStats[56 + gameVars[11]] & 4) != 0) {
                    if (nextRandomByte() < 76) {
                        return;
                    }

                    // Bit 2 costs a sixteenth of the maximum in unitStats[126..] and bit 3 costs
                    // an eighth. A maximum of 160 loses 10 or 20.
                    damage = unitStats[126 + gameVars[11]] >> 4;
                } else {
                    damage = unitStats[126 + gameVars[11]] >> 3;
                }

                // unitStats[91..] holds a frame number stored as zero or negative, so it is
                // negated to index the size tables.
                byte height = frameHeights[-unitStats[91 + gameVars[11]]];
                byte width = frameWidths[-unitStats[91 + gameVars[11]]];
                int offset = computeOffset(gameVars[11], width, 12);
                queueEffect(gameVars[11], 1, unitStats[77 + gameVars[11]] + offset, unitStats[84 + gameVars[11]] - height, 0, -2, 8, -damage);
                int remaining;
                // Hit points never go below 0. Reaching 0 pops the state just pushed and switches
                // to the knockout delay.
                if ((remaining = hp - damage) <= 0) {
                    remaining = 0;
                    popState();
                    gameVars[14] = setActionDelay(2, gameVars[11]);
                } else {
                    gameVars[14] = setActionDelay(1, gameVars[11]);
                }

                pushState(20);
                unitStats[7 + gameVars[11]] = remaining;
            }
        } else {
            gameVars[10] = 0;
        }

    }

    /**
     * Bits 8 to 11 of action pick the kind, bits 0 to 3 the stat or status, and bits 4 to 7 a
     * success chance. amount is a fraction in 256ths. The result is 2 when the unit is knocked
     * out, 1 when a stat or status changed, and 0 otherwise.
     */
    private int applyAction(int unit, int action, int amount) {
        switch (action & 3840) {
            case 256: {
                int isHp = 0;
                int isPool = 0;
                int statBase;
                switch (action & 15) {
                    case 1:
                        statBase = 7;
                        isHp = 1;
                        isPool = 1;
                        break;
                    case 2:
                        statBase = 14;
                        isPool = 1;
                        break;
                    case 3:
                        statBase = 21;
                        break;
                    case 4:
                        statBase = 28;
                        break;
                    case 5:
                        statBase = 35;
                        break;
                    case 6:
                        statBase = 42;
                        break;
                    case 7:
                        statBase = 49;
                        break;
                    default:
                        return 0;
                }

                if (isPool != 0) {
                    int change;
                    if (isHp != 0) {
                        // Hit points and the pool at unitStats[14..] change by a share of their
                        // maximum. A maximum of 200 with amount 64 gives +50, and a negative
                        // amount lowers the value. The result is clamped to 0..maximum.
                        change = unitStats[126 + unit] * amount >> 8;
                        unitStats[7 + unit] += change;
                        if (unitStats[7 + unit] > unitStats[126 + unit]) {
                            unitStats[7 + unit] = unitStats[126 + unit];
                        } else if (unitStats[7 + unit] <= 0) {
                            unitStats[7 + unit] = 0;
                            return 2;
                        }
                    } else {
                        change = unitStats[133 + unit] * amount >> 8;
                        unitStats[14 + unit] += change;
                        if (unitStats[14 + unit] > unitStats[133 + unit]) {
                            unitStats[14 + unit] = unitStats[133 + unit];
                        } else if (unitStats[14 + unit] < 0) {
                            unitStats[14 + unit] = 0;
                        }
                    }

                    byte height = frameHeights[-unitStats[91 + unit]];
                    int offset = computeOffset(unit, frameWidths[-unitStats[91 + unit]], 12);
                    queueEffect(unit, 1, unitStats[77 + unit] + offset, unitStats[84 + unit] - height, 0, -2, 8, change);
                    return 0;
                }

                // Other stats scale by their own current value and never drop below 1. Bit 0x20000
                // marks a changed stat.
                unitStats[statBase + unit] += unitStats[statBase + unit] * amount >> 8;
                if (unitStats[statBase + unit] <= 0) {
                    unitStats[statBase + unit] = 1;
                }

                unitStats[56 + unit] |= 131072;
                return 1;
            }
            case 512:
                // The action succeeds when the random byte is at most (action & 0xF0) + 15. For
                // example, 0x70 gives a threshold of 127.
                if ((action & 240) + 15 < nextRandomByte()) {
                    return 0;
                }

                unitStats[56 + unit] |= action & 15;
                return 1;
            case 768:
                if ((action & 240) + 15 < nextRandomByte()) {
                    return 0;
                }

                // A low nibble of 1 clears status bits 0 to 3. Any other value reloads the unit's
                // stats.
                if ((action & 15) == 1) {
                    unitStats[56 + unit] &= -16;
                } else {
                    loadUnitStats(unit);
                }

                return 0;
            case 1024:
                // amount is cast to short before negating, so only its low 16 bits count.
                return attackUnit(-(short) amount, action & 15, 255, gameVars[11], unit, true);
            case 1280:
                // This only acts on a unit at 0 hit points, and it clears the knockout bit 0x80000
                // that setActionDelay sets.
                if (unitStats[7 + unit] == 0) {
                    unitStats[7 + unit] = unitStats[126 + unit] * amount >> 8;
                    unitStats[56 + unit] &= -524289;
                }

                return 0;
            default:
                return 0;
        }
    }

    /**
     * Returns the frames to wait for an action type: 0 normal, 1 hit, 2 knocked out. The hit and
     * knockout delays are also stored in unitStats[105..].
     */
    private final int setActionDelay(int actionType, int slot) {
        if (actionType == 0) {
            return 4;
        } else if (actionType == 1) {
            unitStats[105 + slot] = 6;
            return 6;
        } else if (actionType == 2) {
            unitStats[56 + slot] |= 524288;
            unitStats[105 + slot] = 12;
            // A knocked-out unit that was still queued leaves the ready count, which keeps
            // gameVars[10] equal to the number of set ready flags.
            if (unitStats[119 + slot] != 0) {
                unitStats[119 + slot] = 0;
                --gameVars[10];
            }

            // gameVars[8] is decremented only for slots 3 and above.
            if (slot >= 3) {
                --gameVars[8];
            }

            return 12;
        } else {
            return 0;
        }
    }

    /**
     * The 80 chars are laid out as 4 for the seed, then per unit five 2-char fields and one 6-char
     * field (64), then 6 for value, 4 for the checksum and 2 of random padding. This must match
     * loadShortPassword field for field.
     */
    private String createShortPassword(int value) {
        int masked = value & 0x3fffffff;
        char[] cs = new char[80];
        int seed;
        // The seed is written in the clear and every field is XORed with a key derived from it, so
        // the same data gives a different code each time.
        int key = (seed = random.nextInt() & 0xfffff) ^ 0xe3456;
        byte[] fields = {3, 4, 5, 6, 7};
        writeCode(seed, cs, 0, 4);
        int pos = 4;
        int checksum = seed;
        for (int unit = 0; unit < 4; unit++) {
            for (int field = 0; field < fields.length; field++) {
                int attribute = getUnitAttribute(unit, fields[field]);
                checksum += attribute << 5;
                // 2-char fields carry only the low 10 bits, so these attributes must stay within
                // 0..1023 to survive a round trip.
                writeCode((attribute ^ key) & 0x3ff, cs, pos, 2);
                pos += 2;
            }
            // Attributes 9 and 10 are packed as the high and low 16-bit halves, the same key that
            // lookupKeyedValue builds.
            int combined = (getUnitAttribute(unit, 9) & 0xffff) << 16 | getUnitAttribute(unit, 10) & 0xffff;
            checksum += combined;
            writeCode(combined ^ key << 4, cs, pos, 6);
            pos += 6;
        }
        int total = checksum + masked;
        writeCode(masked ^ key << 5, cs, pos, 6);
        pos += 6;
        // Only the low 20 bits of the checksum are written and compared on load.
        writeCode((total ^ key) & 0xfffff, cs, pos, 4);
        pos += 4;
        writeCode(random.nextInt(), cs, pos, 2);
        return new String(cs);
    }

    /**
     * The full code has 726 chars: 4 for the seed, 4 units × 14 fields × 4 (224), 120 progress
     * words × 4 (480), two 6-char values, a 4-char checksum and 2 chars of padding. Fields 2 and
     * 11 are not saved. Any exception yields null instead of a partial code.
     */
    public final String createPassword() {
        char[] cs = new char[726];
        try {
            int seed;
            int key = (seed = random.nextInt() & 0xfffff) ^ 0x6543e;
            writeCode(seed, cs, 0, 4);
            int pos = 4;
            int checksum = seed;
            for (int unit = 0; unit < 4; unit++) {
                for (int field = 0; field < 16; field++) {
                    if (field != 11 && field != 2) {
                        int attribute = getUnitAttribute(unit, field);
                        checksum += attribute << 5;
                        writeCode((attribute ^ key) & 0xffff, cs, pos, 4);
                        pos += 4;
                    }
                }
            }
            for (int index = 0; index < 120; index++) {
                int word = getProgressWord(index);
                checksum += word;
                writeCode((word ^ key) & 0xffff, cs, pos, 4);
                pos += 4;
            }
            // The checksum is a plain int sum that may overflow; only its low 20 bits matter.
            int total = checksum + gameVars[5];
            writeCode(gameVars[5] ^ key << 5, cs, pos, 6);
            pos += 6;
            int finalTotal = total + getDataValue(52);
            writeCode(getDataValue(52) ^ key << 5, cs, pos, 6);
            pos += 6;
            writeCode((finalTotal ^ key) & 0xfffff, cs, pos, 4);
            pos += 4;
            writeCode(random.nextInt(), cs, pos, 2);
        } catch (Exception e) {
            return null;
        }
        return new String(cs);
    }

    /**
     * Reads in exactly the order createPassword writes. Attributes and progress words are stored
     * as they are decoded, before the checksum is checked, so a rejected code still leaves them
     * changed. A code that is too short, or any other exception, returns false.
     */
    public final boolean loadPassword(String s) {
        try {
            char[] cs = s.toCharArray();
            int seed;
            int key = (seed = readCode(cs, 0, 4)) ^ 0x6543e;
            int pos = 4;
            int checksum = seed;
            for (int unit = 0; unit < 4; unit++) {
                for (int field = 0; field < 16; field++) {
                    if (field != 11 && field != 2) {
                        int attribute = (readCode(cs, pos, 4) ^ key) & 0xffff;
                        setUnitAttribute(unit, field, attribute);
                        checksum += attribute << 5;
                        pos += 4;
                    }
                }
                refreshUnit(unit);
            }
            for (int index = 0; index < 120; index++) {
                int word = (readCode(cs, pos, 4) ^ key) & 0xffff;
                setProgressWord(index, word);
                checksum += word;
                pos += 4;
            }
            // Masked to 30 bits like the other 6-char fields.
            gameVars[5] = (readCode(cs, pos, 6) ^ key << 5) & 0x3fffffff;
            int total = checksum + gameVars[5];
            pos += 6;
            int stored = (readCode(cs, pos, 6) ^ key << 5) & 0x3fffffff;
            setDataValue(52, stored);
            int finalTotal = total + stored;
            pos += 6;
            if ((readCode(cs, pos, 4) ^ key) != (finalTotal & 0xfffff)) {
                return false;
            }
            // Bit 0 of this flag word is set only after the checksum matches.
            dataChars2[getDataValue(36)] |= 1;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public final boolean loadShortPassword(String s) {
        try {
            char[] cs = s.toCharArray();
            int seed;
            // Uses its own key constant, the one createShortPassword uses.
            int key = (seed = readCode(cs, 0, 4)) ^ 0xe3456;
            byte[] fields = {3, 4, 5, 6, 7};
            int pos = 4;
            int checksum = seed;
            for (int unit = 0; unit < 4; unit++) {
                for (int field = 0; field < fields.length; field++) {
                    int attribute = (readCode(cs, pos, 2) ^ key) & 0x3ff;
                    checksum += attribute << 5;
                    setUnitAttribute(unit, fields[field], attribute);
                    // Fields 0 and 1 are not in the short code; they take the values read for
                    // fields 3 and 4.
                    if (fields[field] == 3) {
                        setUnitAttribute(unit, 0, attribute);
                    } else if (fields[field] == 4) {
                        setUnitAttribute(unit, 1, attribute);
                    }
                    pos += 2;
                }
                int combined = (readCode(cs, pos, 6) ^ key << 4) & 0x3fffffff;
                checksum += combined;
                setUnitAttribute(unit, 9, 0xffff & combined >> 16);
                setUnitAttribute(unit, 10, combined & 0xffff);
                pos += 6;
                // refreshUnit runs only after all of the unit's fields are set.
                refreshUnit(unit);
            }
            gameVars[5] = (readCode(cs, pos, 6) ^ key << 5) & 0x3fffffff;
            int total = checksum + gameVars[5];
            pos += 6;
            if ((readCode(cs, pos, 4) ^ key) != (total & 0xfffff)) {
                return false;
            }
            dataChars2[getDataValue(36)] |= 1;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Busy-waits and yields the thread instead of sleeping.
     */
    private static void delay(int millis) {
        long startTime = System.currentTimeMillis();
        while (System.currentTimeMillis() - startTime < millis) {
            Thread.yield();
        }
    }

    /**
     * Draws a 16x16 tile icon, advancing the animation counters of animated tile groups.
     */
    private final boolean drawSprite(boolean draw, int spriteIndex, int tickOffset, boolean clearActive, int yOffset, int destY, int transform) {
        // Indices 0 and 128 are empty: nothing is drawn and false is returned. Indices above 128
        // select extraImages with 128 subtracted.
        if (spriteIndex != 0 && spriteIndex != 128) {
            boolean shouldDraw = draw;
            Image[] images;
            if (spriteIndex > 128) {
                images = this.extraImages;
                spriteIndex -= 128;
            } else {
                images = menuIcons;
            }

            // Animation applies only to menuIcons while paused. Each group's counter advances once
            // per tile drawn, not once per frame, so the animation runs faster when more such
            // tiles are on screen.
            if (paused && images == menuIcons) {
                if (isGroupEight(spriteIndex)) {
                    active[tickOffset] = true;
                    shouldDraw = true;
                    ++mapRows;
                    if ((mapRows & 3) == 0) {
                        ++levelCounter;
                        if (levelCounter >= 3) {
                            levelCounter = 0;
                        }
                    }

                    // The phase steps every 4 calls through 0..2. Wrapping back by 3 at 10 keeps
                    // the result within three images ending at 9, e.g. 9 + 2 = 11 becomes 8.
                    spriteIndex += levelCounter;
                    if (spriteIndex >= 10) {
                        spriteIndex -= 3;
                    }
                } else if (isGroupEleven(spriteIndex)) {
                    active[tickOffset] = true;
                    shouldDraw = true;
                    ++cursorY2;
                    if ((cursorY2 & 3) == 0) {
                        ++cursorX2;
                        if (cursorX2 >= 3) {
                            cursorX2 = 0;
                        }
                    }

                    spriteIndex += cursorX2;
                    if (spriteIndex >= 13) {
                        spriteIndex -= 3;
                    }
                } else if (isGroupFourteen(spriteIndex)) {
                    active[tickOffset] = true;
                    shouldDraw = true;
                    ++scrollY;
                    if ((scrollY & 3) == 0) {
                        ++scrollX;
                        if (scrollX >= 3) {
                            scrollX = 0;
                        }
                    }

                    spriteIndex += scrollX;
                    if (spriteIndex >= 16) {
                        spriteIndex -= 3;
                    }
                } else if (isGroupTwo(spriteIndex)) {
                    shouldDraw = true;
                    ++actionIndex;
                    if ((actionIndex & 31) == 0) {
                        ++cursorY;
                        if (cursorY >= 2) {
                            cursorY = 0;
                        }
                    }

                    // In this two-image group the phase flips every 32 calls and wraps back by 2
                    // at 3.
                    spriteIndex += cursorY;
                    if (spriteIndex >= 3) {
                        spriteIndex -= 2;
                    }
                } else if (isGroupThree(spriteIndex)) {
                    shouldDraw = true;
                    ++countL;
                    if ((countL & 15) == 0) {
                        ++countK;
                        if (countK >= 2) {
                            countK = 0;
                        }
                    }

                    // The phase flips every 16 calls.
                    spriteIndex += countK;
                    if (spriteIndex >= 5) {
                        spriteIndex -= 2;
                    }
                } else if (isGroupFour(spriteIndex)) {
                    shouldDraw = true;
                    ++cameraY2;
                    if ((cameraY2 & 7) == 0) {
                        ++cameraX2;
                        if (cameraX2 >= 2) {
                            cameraX2 = 0;
                        }
                    }

                    // The phase flips every 8 calls.
                    spriteIndex += cameraX2;
                    if (spriteIndex >= 7) {
                        spriteIndex -= 2;
                    }
                }
            }

            // clearActive picks which dirty flag is reset after drawing. Animated tiles set active
            // so they are redrawn.
            if (shouldDraw) {
                graphics.drawRegion(images[spriteIndex], 0, 0, 16, 16, transform, yOffset, destY, 0);
                if (clearActive) {
                    active[tickOffset] = false;
                } else {
                    blockedTiles[tickOffset] = false;
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Each value is right-aligned to x, one per 20-pixel line.
     */
    private final void drawNumbers(int x, int y, int[] values) {
        for (int i = 0; i < values.length; ++i) {
            drawTextAt(x, y, Integer.toString(values[i]));
            y += 20;
        }

    }

    private final void drawTextIdAt(int x, int y, int textIndex) {
        drawTextAt(x, y, encodeValue(textIndex));
    }

    /**
     * Draws shadowed text right-aligned to x.
     */
    private final void drawTextAt(int x, int y, String text) {
        // The black shadow is drawn one pixel down and right, then the caller's colour is restored
        // for the main text.
        if (text != null) {
            int color = graphics.getColor();
            int left = x - font.stringWidth(text);
            graphics.setColor(0);
            graphics.drawString(text, left + 1, y + 1, 0);
            graphics.setColor(color);
            graphics.drawString(text, left, y, 0);
        }

    }

    private final void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    private final void drawColoredText(int x, int y) {
        int base = getDataValue(53);
        int offset = getDataValue(52);
        String encodedText;
        // The string holds a palette digit at index 2 and the text from index 3. A non-digit there
        // makes parseInt throw.
        if ((encodedText = encodeValue(dataChars2[base + offset])) != null) {
            graphics.setColor(0);
            graphics.drawString(encodedText.substring(3), x + 1, y + 1, 0);
            graphics.setColor(colorPalette[Integer.parseInt(encodedText.substring(2, 3))]);
            graphics.drawString(encodedText.substring(3), x, y, 0);
        }

    }

    private final void drawTextById(int x, int y, int numberId) {
        drawStringAt(encodeValue(numberId), x, y);
    }

    private final void drawStringAt(String text, int x, int y) {
        if (text != null) {
            int color = graphics.getColor();
            graphics.setColor(0);
            graphics.drawString(text, x + 1, y + 1, 0);
            graphics.setColor(color);
            graphics.drawString(text, x, y, 0);
        }

    }

    private final void drawTextList(int x, int y, int listId) {
        // dataChars2[listId] holds the count, and the text ids follow it directly.
        for (int i = 0; i < dataChars2[listId]; ++i) {
            drawTextById(x, y, dataChars2[listId + i + 1]);
            y += 20;
        }
    }

    /**
     * Covers the screen with a grid of black squares whose size grows with the step.
     */
    private void drawFadeGrid(int step) {
        // step runs 0..4 and size = 2 × step. The inset centres each square in its 8-pixel cell:
        // step 2 gives 4-pixel squares inset by 2, and step 4 covers the screen.
        graphics.setClip(0, 0, 240, 320);
        int size = 8 * step / 4;
        int inset = 8 - size >> 1;
        for (int y = 0; y < 320; y += 8) {
            for (int x = 0; x < 240; x += 8) {
                fillRect(x + inset, y + inset, size, size, 0);
            }
        }
    }

    private void drawTopBar(boolean drawButtons) {
        if (drawButtons) {
            int x = 4;

            // Five buttons are drawn 49 pixels apart, and gameVars[60] picks the highlighted one.
            for (int i = 0; i < 5; ++i) {
                if (i == gameVars[60]) {
                    setDrawColor(16748544);
                } else {
                    setDrawColor(-1);
                }

                drawTextById(x, 1, dataChars2[getDataValue(48) + i + 1]);
                x += 49;
                setDrawColor(10053120);
            }
        }

        drawBorderedBox(0, 0, 240, 21);
    }

    private void drawGrid(boolean highlight) {
        int y = 26;

        for (int i = 0; i < getDataValue(10); ++i) {
            drawCharacterSprite(readTableByteA(i), 13, y, 44, 50);
            y += 185;
        }

        y = 26;

        for (int i = 0; i < getDataValue(10); ++i) {
            drawStatsPanel(i, 96, y, 0, 0, 0, 0, false);
            if (highlight) {
                int symbolY = i * 185 + 45;
                // With gameVars[50] at 0 only row gameVars[49] is marked; otherwise every row is.
                if (gameVars[50] == 0) {
                    if (i == gameVars[49]) {
                        drawSymbol(2, symbolY);
                    }
                } else {
                    drawSymbol(2, symbolY);
                }
            }

            y += 185;
        }

        drawBorderedBox(0, 20, 240, 283);
    }

    /**
     * Each of the 12 slots is 8 ints: type, x, y, x and y velocity, remaining lifetime, current
     * frame, and the value shown by type 1. A busy slot (type nonzero) is left untouched, so the
     * new effect is dropped.
     */
    private void queueEffect(int slotIndex, int effectType, int x, int y, int velX, int velY, int frameSet, int flags) {
        slotIndex <<= 3;
        if (effectSlots[slotIndex + 0] == 0) {
            effectSlots[slotIndex + 0] = effectType;
            effectSlots[slotIndex + 1] = x;
            effectSlots[slotIndex + 2] = y;
            effectSlots[slotIndex + 3] = velX;
            effectSlots[slotIndex + 4] = velY;
            effectSlots[slotIndex + 5] = frameSet;
            effectSlots[slotIndex + 6] = 0;
            effectSlots[slotIndex + 7] = flags;
        }

    }

    private int drawUnitSprite(int spriteInfo, int unitSlot) {
        int baseX;
        int offset;
        int baseY;
        // Bit 0x8000 makes the packed offsets absolute screen coordinates instead of offsets from
        // the unit.
        if ((spriteInfo & 0x8000) != 0) {
            spriteInfo &= ~0x8000;
            baseX = 0;
            offset = 0;
            baseY = 0;
        } else {
            baseX = unitStats[77 + unitSlot];
            offset = computeOffset(unitSlot, unitSlot < 3 ? (int) frameWidths[-unitStats[91 + unitSlot]] : 0, 0);
            baseY = unitStats[84 + unitSlot];
        }

        queueEffect(unitSlot, getPackedValue(spriteInfo, 0), baseX + getPackedValue(spriteInfo, 2) + offset, baseY + getPackedValue(spriteInfo, 3), getPackedValue(spriteInfo, 4), getPackedValue(spriteInfo, 5), getPackedValue(spriteInfo, 1), 0);
        // Returns the table lifetime even when the slot was busy and nothing was queued.
        return getPackedValue(spriteInfo, 1);
    }

    /**
     * Types 0 and 1 have no animation table and return their own value, so their frame stays 0.
     */
    private int getFrameCount(int effectType) {
        if (effectType <= 1) {
            return effectType;
        }
        return dataChars2[dataChars2[getDataValue(40) + getPackedValue(effectType, 0)]] & 255;
    }

    /**
     * Each entry is 3 chars, or 6 bytes. An even byteIndex takes the low byte and an odd one the
     * second byte, and the result is sign-extended to -128..127.
     */
    private final int getPackedValue(int index, int byteIndex) {
        char packed = dataChars2[getDataValue(16) + index * 3 + (byteIndex >> 1)];
        return (byte) ((byteIndex & 1) != 0 ? extractSecondByte(packed) : packed & 255);
    }

    private void drawPanel(int panelType, int columnIndex, int rowY) {
        // Panels use slot 6 and above, the second half of the slots.
        queueEffect(panelType + 3 + 3, getPackedValue(10, 0), columnIndex + getPackedValue(10, 2), rowY + getPackedValue(10, 3), getPackedValue(10, 4), getPackedValue(10, 5), getPackedValue(10, 1), 0);
    }

    private void drawEffects(int startSlot) {
        for (int pass = 0; pass < 2; ++pass) {
            // Draws slot startSlot and then startSlot + 6.
            int base = (startSlot + pass * 6) * 8;
            int type;
            if ((type = effectSlots[base + 0]) == 1) {
                drawNumberText(effectSlots[base + 1], effectSlots[base + 2], effectSlots[base + 7]);
            } else if (type != 0) {
                char animBase = dataChars2[getDataValue(40) + getPackedValue(type, 0)];
                char frame = dataChars2[animBase + 1 + effectSlots[base + 6]];
                byte height = frameHeights[frame];
                // Effects on the right half of the 240-pixel screen are mirrored.
                int flip = effectSlots[base + 1] > 120 ? 2 : 0;
                drawTile(-frame, extractSecondByte(dataChars2[animBase]), effectSlots[base + 1], effectSlots[base + 2] - height, flip, animFrames[1]);
                if (type == 5) {
                    // repeats the frame upwards to the top of the screen
                    int y = effectSlots[base + 2] - height;
                    while (y >= 0) {
                        y -= height;
                        drawTile(-frame, extractSecondByte(dataChars2[animBase]), effectSlots[base + 1], y, flip, animFrames[1]);
                    }
                }
            }
        }
    }

    private final void clearEffects() {
        for (int i = 0; i < 12; ++i) {
            effectSlots[i * 8 + 0] = 0;
        }

    }

    private void updateEffects() {
        for (int i = 0; i < 12; ++i) {
            int base = i * 8;
            int type;
            if ((type = effectSlots[base + 0]) > 0) {
                effectSlots[base + 1] += effectSlots[base + 3];
                effectSlots[base + 2] += effectSlots[base + 4];
                int frame;
                if ((frame = effectSlots[base + 6] + 1) >= getFrameCount(type)) {
                    frame = 0;
                }

                effectSlots[base + 6] = frame;
                int remaining;
                // The slot is freed once the lifetime would drop below zero, so a lifetime of 8
                // lasts 9 updates.
                if ((remaining = effectSlots[base + 5] - 1) < 0) {
                    effectSlots[base + 0] = 0;
                } else {
                    effectSlots[base + 5] = remaining;
                }
            }
        }
    }

    private int getTableEntry(int row, int column) {
        return dataChars2[getDataValue(14) + row * 13 + column];
    }

    private final void fillRect(int x, int y, int width, int height, int color) {
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
    }

    private boolean isFlagSet(int baseIndex, int bitIndex) {
        // Each char holds 16 flags, so bit 20 is bit 4 of the char at baseIndex + 1.
        int mask = 1 << (bitIndex & 15);
        return (dataChars2[baseIndex + (bitIndex >> 4)] & mask) != 0;
    }

    private static int computeOffset(int unit, int width, int base) {
        // Only slots 0 to 2 are shifted left by the frame width.
        int shift = unit < 3 ? width : 0;
        return -shift + base;
    }

    private static int aboveFifteen(int value) {
        if (value > 15) {
            return 1;
        }
        return 0;
    }

    private final int lookupKeyedValue(int offset) {
        int leader = readTableByteA(0);
        // Uses the same packing of attributes 9 and 10 as the short code. Table entries are stored
        // offset by that key.
        int key = getUnitAttribute(leader, 9) << 16 | getUnitAttribute(leader, 10) & 0xffff;
        int index = findAddressIndex(key) + offset;
        return addressTable[index] - key;
    }

    private int getSignedByte(int row, int column) {
        return (byte) dataChars2[getDataValue(24) + row * 6 + column];
    }

    /**
     * gameVars[65] is the start of the offset directory that every table lookup goes through.
     */
    private final int getDataValue(int index) {
        return dataChars2[gameVars[65] + index];
    }

    /**
     * Rows are 7 chars, read as signed 16-bit values. getSignedByte uses 6-char rows cut to a
     * signed byte, and getTableEntry uses unsigned 13-char rows.
     */
    private int getShortValue(int row, int column) {
        return (short) dataChars2[getDataValue(9) + row * 7 + column];
    }
}
