package game.savedata;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SrpgCanvas extends FullCanvas implements Runnable {
    private final byte attackTable[][];
    private final int mapLayers[][][];
    boolean         aiEnabled;
    private Image[] battleImages;
    private int     unitStats[];
    Image           background;
    Image           cursorImage;
    private DirectGraphics directGraphics;
    private int     cursorPath[];
    String          menuResult;
    private int     expTable[];
    private final Font font;
    short[][]       eventTable;
    int[][]         frameOffsets;
    byte[]          layerCounts;
    short[][]       mapTiles;
    int[][]         frameColors;
    private int     gameVars[];
    private Graphics graphics;
    private byte    heightTable[];
    private byte    spriteWidths[];
    public int      frameCount;
    private Random  random;
    public static int moveSpeed;
    int             animPhaseA;
    int             animPhaseB;
    int             animPhaseC;
    int             animPhaseD;
    int             animPhaseE;
    int             animPhaseF;
    int             animPhaseG;
    int             animPhaseH;
    int             animPhaseI;
    int             animPhaseJ;
    int             animPhaseK;
    int             animPhaseL;
    private short[] characterSprites[];
    private boolean actedFlags[];
    private byte    bytes[];
    private short[] battleSprites[];
    private short[] altSpriteFrames[];
    private final int colorPalette[];
    byte[]          actorDir;
    int[]           slotIndices;
    private char[]  textTable;

    private int updateStatus(int unit, int code, int value) {
        // Bits 8 to 11 choose the action and the low nibble its argument; stat blocks are 7 ints
        // apart, one int per unit.
        switch (code & 0xf00) {
            case 0x100:
                int slot = 0;
                boolean mul = false;

                switch (code & 15) {
                    case 1:
                        slot = 7;
                        mul = true;
                        break;

                    case 2:
                        slot = 14;
                        mul = true;
                        break;

                    case 3:
                        slot = 21;
                        break;

                    case 4:
                        slot = 28;
                        break;

                    case 5:
                        slot = 35;
                        break;

                    case 6:
                        slot = 42;
                        break;

                    case 7:
                        slot = 49;
                        break;
                }
                if (slot == 0) {
                    return 0;
                }
                if (mul) {
                    // value is a fraction of the maximum in 1/256 units
                    if (slot == 7) {
                        value = unitStats[126 + unit] * value >> 8;
                        unitStats[7 + unit] += value;
                        if (unitStats[7 + unit] > unitStats[126 + unit]) {
                            unitStats[7 + unit] = unitStats[126 + unit];
                        } else if (unitStats[7 + unit] <= 0) {
                            unitStats[7 + unit] = 0;
                            // Return 2 reports that the first stat reached zero; getCooldown
                            // treats status 2 as a defeat.
                            return 2;
                        }
                    } else {
                        value = unitStats[133 + unit] * value >> 8;
                        unitStats[14 + unit] += value;
                        if (unitStats[14 + unit] > unitStats[133 + unit]) {
                            unitStats[14 + unit] = unitStats[133 + unit];
                        } else if (unitStats[14 + unit] < 0) {
                            unitStats[14 + unit] = 0;
                        }
                    }
                    // The stored value is a non-positive index, so it is negated before indexing.
                    int yOffset = heightTable[-unitStats[91 + unit]];
                    int xOffset = adjustWithTerrain(unit, spriteWidths[-unitStats[91 + unit]], 12);
                    // The effect shows the scaled change before clamping, not the amount actually
                    // applied.
                    setEffectSlot(unit, 1, unitStats[77 + unit] + xOffset, unitStats[84 + unit] - yOffset, 0, -2, 8, value);
                    return 0;
                }
                // Relative change: 40 with value -32 gives 40 + (40 × -32 >> 8) = 35. The result
                // never drops below 1.
                unitStats[slot + unit] += unitStats[slot + unit] * value >> 8;
                if (unitStats[slot + unit] <= 0) {
                    unitStats[slot + unit] = 1;
                }
                if (value > 0) {
                    unitStats[56 + unit] |= 0x40000;
                } else {
                    unitStats[56 + unit] |= 0x20000;
                }
                return 1;

            case 0x200:
                // Threshold is the upper nibble plus 15, against a random 0 to 255: 0x70 proceeds
                // on 128 of 256 rolls, 0xf0 always.
                if ((code & 240) + 15 < nextRandomByte()) {
                    return 0;
                }
                unitStats[56 + unit] |= code & 15;
                return 1;

            case 0x300:
                if ((code & 240) + 15 < nextRandomByte()) {
                    return 0;
                }
                if ((code & 15) == 1) {
                    unitStats[56 + unit] &= ~15;
                } else {
                    loadUnit(unit);
                }
                return 0;

            case 0x400:
                return attackUnit(-((short)value), code & 15, 255, gameVars[11], unit, true);

            case 0x500:
                if (unitStats[7 + unit] == 0) {
                    // Only a unit at zero is restored, and the defeat bit set by getCooldown is
                    // cleared.
                    unitStats[7 + unit] = unitStats[126 + unit] * value >> 8;
                    unitStats[56 + unit] &= ~0x80000;
                }
                return 0;
        }
        return 0;
    }

    private final int getCooldown(int status, int unit) {
        if (status == 0) {
            return 4;
        }
        if (status == 1) {
            unitStats[105 + unit] = 6;
            return 6;
        }
        if (status == 2) {
            // Defeat: set the 0x80000 bit, clear the 119 flag once with its counter, and count
            // down gameVars[8] only for units 3 and up.
            unitStats[56 + unit] |= 0x80000;
            unitStats[105 + unit] = 12;
            if (unitStats[119 + unit] != 0) {
                unitStats[119 + unit] = 0;
                gameVars[10]--;
            }
            if (unit >= 3) {
                gameVars[8]--;
            }
            return 12;
        }
        return 0;
    }

    // Short code: seed, five fields and experience per unit, the given value, checksum, random tail
    private String buildSaveCode(int i) {
        // Only 30 bits fit in the 6 characters used below, which is why importOldSaveCode masks
        // with 0x3fffffff.
        int value = i & 0x3fffffff;
        char chars[] = new char[80];
        int seed = random.nextInt() & 0xfffff;
        // Every field is XORed with a key derived from the per-code random seed, so one save
        // encodes differently each time.
        int key = seed ^ 0xe3456;
        byte fieldArray[] = { 3, 4, 5, 6, 7 };
        writeBase32Chars(seed, chars, 0, 4);
        int nextComma = 4;
        int cksum = seed;
        for (int k = 0; k < 4; k++) {
            for (int l = 0; l < fieldArray.length; l++) {
                int field = getUnitField(k, fieldArray[l]);
                cksum += field << 5;
                // Two characters hold 10 bits, so only fields up to 0x3ff round-trip.
                writeBase32Chars((field ^ key) & 0x3ff, chars, nextComma, 2);
                nextComma += 2;
            }

            // Fields are read as signed shorts, so each half is masked to 16 bits before the
            // halves are joined.
            int exp = (getUnitField(k, 9) & 0xffff) << 16 | getUnitField(k, 10) & 0xffff;
            cksum += exp;
            // Shift binds tighter than XOR, so this is exp ^ (key << 4), and the decoder must undo
            // it the same way.
            writeBase32Chars(exp ^ key << 4, chars, nextComma, 6);
            nextComma += 6;
        }
        cksum += value;
        writeBase32Chars(value ^ key << 5, chars, nextComma, 6);
        nextComma += 6;
        writeBase32Chars((cksum ^ key) & 0xfffff, chars, nextComma, 4);
        nextComma += 4;
        writeBase32Chars(random.nextInt(), chars, nextComma, 2);
        return new String(chars);
    }

    // Full code: seed, unit fields (except 2 and 11), turn order table, two counters, checksum, random tail
    public final String exportSaveCode() {
        char chars[] = new char[726];
        try {
            int seed = random.nextInt() & 0xfffff;
            int key = seed ^ 0x6543e;
            writeBase32Chars(seed, chars, 0, 4);
            int k = 4;
            int cksum = seed;
            for (int j = 0; j < 4; j++) {
                for (int k1 = 0; k1 < 16; k1++) {
                    if (k1 == 11 || k1 == 2) {
                        continue;
                    }
                    int field = getUnitField(j, k1);
                    cksum += field << 5;
                    writeBase32Chars((field ^ key) & 0xffff, chars, k, 4);
                    k += 4;
                }

            }

            for (int j1 = 0; j1 < 120; j1++) {
                int order = getTurnOrder(j1);
                cksum += order;
                writeBase32Chars((order ^ key) & 0xffff, chars, k, 4);
                k += 4;
            }

            cksum += gameVars[5];
            writeBase32Chars(gameVars[5] ^ key << 5, chars, k, 6);
            k += 6;
            cksum += readGameData(52);
            writeBase32Chars(readGameData(52) ^ key << 5, chars, k, 6);
            k += 6;
            writeBase32Chars((cksum ^ key) & 0xfffff, chars, k, 4);
            k += 4;
            writeBase32Chars(random.nextInt(), chars, k, 2);
        }
        catch (Exception _ex) {
            return null;
        }
        return new String(chars);
    }

    public final boolean importSaveCode(String s) {
        try {
            char chars[] = s.toCharArray();
            // A null or too-short string throws inside the try and ends as false.
            int seed = readPackedBits(chars, 0, 4);
            int key = seed ^ 0x6543e;
            int l = 4;
            int cksum = seed;
            for (int i1 = 0; i1 < 4; i1++) {
                for (int j1 = 0; j1 < 16; j1++) {
                    if (j1 == 11 || j1 == 2) {
                        continue;
                    }
                    int field = (readPackedBits(chars, l, 4) ^ key) & 0xffff;
                    // Tables are written as each value is decoded, before the checksum is
                    // compared, and a false return leaves them as written.
                    setSubTableCell(i1, j1, field);
                    cksum += field << 5;
                    l += 4;
                }

                // Runs once per unit, after all that unit's fields are stored.
                applyItemEffects(i1);
            }

            for (int i1 = 0; i1 < 120; i1++) {
                int order = (readPackedBits(chars, l, 4) ^ key) & 0xffff;
                setLookupEntry(i1, order);
                cksum += order;
                l += 4;
            }

            gameVars[5] = (readPackedBits(chars, l, 6) ^ key << 5) & 0x3fffffff;
            cksum += gameVars[5];
            l += 6;
            int entry = (readPackedBits(chars, l, 6) ^ key << 5) & 0x3fffffff;
            setTextEntry(52, entry);
            cksum += entry;
            l += 6;
            // Only the low 20 bits of the checksum are stored, matching the 0xfffff mask used when
            // exporting.
            if ((readPackedBits(chars, l, 4) ^ key) != (cksum & 0xfffff)) {
                return false;
            }
            // Sets bit 0 of the entry indexed by readGameData(36), and only after the checksum
            // matched.
            textTable[readGameData(36)] |= 1;
            return true;
        }
        catch (Exception _ex) {
            return false;
        }
    }

    public final boolean importOldSaveCode(String s) {
        try {
            char chars[] = s.toCharArray();
            int seed = readPackedBits(chars, 0, 4);
            int key = seed ^ 0xe3456;
            byte fieldArray[] = { 3, 4, 5, 6, 7 };
            int j = 4;
            int cksum = seed;
            for (int k = 0; k < 4; k++) {
                for (int f = 0; f < fieldArray.length; f++) {
                    int field = (readPackedBits(chars, j, 2) ^ key) & 0x3ff;
                    cksum += field << 5;
                    setSubTableCell(k, fieldArray[f], field);
                    // The short format has no fields 0 and 1, so they are filled from fields 3 and
                    // 4.
                    if (fieldArray[f] == 3) {
                        setSubTableCell(k, 0, field);
                    } else if (fieldArray[f] == 4) {
                        setSubTableCell(k, 1, field);
                    }
                    j += 2;
                }

                int exp = (readPackedBits(chars, j, 6) ^ key << 4) & 0x3fffffff;
                cksum += exp;
                setSubTableCell(k, 9, 0xffff & exp >> 16);
                setSubTableCell(k, 10, exp & 0xffff);
                j += 6;
                applyItemEffects(k);
            }

            gameVars[5] = (readPackedBits(chars, j, 6) ^ key << 5) & 0x3fffffff;
            cksum += gameVars[5];
            j += 6;
            if ((readPackedBits(chars, j, 4) ^ key) != (cksum & 0xfffff)) {
                return false;
            }
            textTable[readGameData(36)] |= 1;
            return true;
        }
        catch (Exception _ex) {
            return false;
        }
    }

    private static void delay(int i) {
        long l = System.currentTimeMillis();
        while (System.currentTimeMillis() - l < i) {
            Thread.yield();
        }
    }

    private final boolean drawUnitSprite(boolean flag, int i, int j, boolean flag1, int k, int l, int i1) {
        if (i == 0 || i == 128) {
            return false;
        }
        short sc[][] = battleSprites;
        // 0 and 128 mean no sprite; above 128 the same index is taken from altSpriteFrames.
        if (i > 128) {
            sc = altSpriteFrames;
            i -= 128;
        }
        if (aiEnabled && sc == battleSprites) {
            if (isInRange7To9(i)) {
                flag = true;
                actedFlags[j] = true;
                // Phase counters advance per call, not per frame, so the animation rate grows with
                // the number of such tiles drawn.
                if ((++animPhaseL & 1) == 0 && ++animPhaseK >= 3) {
                    animPhaseK = 0;
                }
                // Wraps within the three-frame group: base 8 at phase 2 gives 10, wrapped to 7.
                if ((i += animPhaseK) >= 10) {
                    i -= 3;
                }
            } else if (isInRange10To12(i)) {
                flag = true;
                actedFlags[j] = true;
                if ((++animPhaseH & 1) == 0 && ++animPhaseG >= 3) {
                    animPhaseG = 0;
                }
                if ((i += animPhaseG) >= 13) {
                    i -= 3;
                }
            } else if (isInRange13To15(i)) {
                flag = true;
                actedFlags[j] = true;
                if ((++animPhaseJ & 1) == 0 && ++animPhaseI >= 3) {
                    animPhaseI = 0;
                }
                if ((i += animPhaseI) >= 16) {
                    i -= 3;
                }
            } else if (isInRange1To2(i)) {
                flag = true;
                if ((++animPhaseF & 0xf) == 0 && ++animPhaseE >= 2) {
                    animPhaseE = 0;
                }
                if ((i += animPhaseE) >= 3) {
                    i -= 2;
                }
            } else if (isInRange3To4(i)) {
                flag = true;
                if (++animPhaseB % 3 == 0 && ++animPhaseA >= 2) {
                    animPhaseA = 0;
                }
                if ((i += animPhaseA) >= 5) {
                    i -= 2;
                }
            } else if (isInRange5To6(i)) {
                flag = true;
                if ((++animPhaseD & 3) == 0 && ++animPhaseC >= 2) {
                    animPhaseC = 0;
                }
                if ((i += animPhaseC) >= 7) {
                    i -= 2;
                }
            }
        }
        if (flag) {
            // 4444 is the 16-bit ARGB pixel format; every tile is 16 × 16 with a scan length of
            // 16.
            directGraphics.drawPixels(sc[i], flag1, 0, 16, k, l, 16, 16, i1, 4444);
        }
        // True means a tile index existed, even when nothing was drawn because flag was false.
        return true;
    }

    private final void drawNumbers(int i, int j, int ai[]) {
        for (int k = 0; k < ai.length; k++) {
            drawShadowedText(i, j, Integer.toString(ai[k]));
            j += 16;
        }
    }

    private final void drawTextById(int i, int j, int k) {
        drawShadowedText(i, j, getString(k));
    }

    // right-aligned text with a one-pixel shadow
    private final void drawShadowedText(int i, int j, String s) {
        if (s != null) {
            int k = graphics.getColor();
            i -= font.stringWidth(s);
            graphics.setColor(0);
            graphics.drawString(s, i + 1, j + 1, 0);
            graphics.setColor(k);
            graphics.drawString(s, i, j, 0);
        }
    }

    private final void drawLineSegment(int i, int j, int k, int l) {
        graphics.drawLine(i, j, k, l);
    }

    private final void drawColoredText(int i, int j) {
        int k = readGameData(53);
        k += readGameData(52);
        String s = getString(textTable[k]);
        if (s != null) {
            graphics.setColor(0);
            // From index 3 on the string is the text; the character at index 2 must be a decimal
            // digit indexing colorPalette.
            graphics.drawString(s.substring(3), i + 1, j + 1, 0);
            k = Integer.parseInt(s.substring(2, 3));
            graphics.setColor(colorPalette[k]);
            graphics.drawString(s.substring(3), i, j, 0);
        }
    }

    private final void drawEncodedText(int i, int j, int k) {
        String s = getString(k);
        drawTextShadow(s, i, j);
    }

    private final void drawTextShadow(String s, int i, int j) {
        if (s != null) {
            int k = graphics.getColor();
            graphics.setColor(0);
            graphics.drawString(s, i + 1, j + 1, 0);
            graphics.setColor(k);
            graphics.drawString(s, i, j, 0);
        }
    }

    private final void drawTextList(int i, int j, int k) {
        // The first entry is a count, followed by that many string ids drawn 16 pixels apart.
        for (int l = 0; l < textTable[k]; l++) {
            int i1 = textTable[k + l + 1];
            drawEncodedText(i, j, i1);
            j += 16;
        }
    }

    private void drawFadeOverlay(int i) {
        graphics.setClip(0, 0, 176, 208);
        // Fills a centred square in each 8 × 8 cell: step 2 gives 4-pixel squares offset by 2, and
        // step 4 covers the screen.
        i = (i * 8) / 4;
        int j = 8 - i >> 1;
        for (int k = 0; k < 208; k += 8) {
            for (int j1 = 0; j1 < 176; j1 += 8) {
                fillRectColor(j1 + j, k + j, i, i, 0);
            }

        }

    }

    private void drawActionBar(boolean flag) {
        if (flag) {
            int i = 7;
            for (int j = 0; j < 5; j++) {
                if (j == gameVars[60]) {
                    // 0xFF9000 marks the selected one of five entries, spaced 34 pixels apart.
                    setDrawColor(16748544);
                } else {
                    setDrawColor(-1);
                }
                int k = readGameData(48);
                drawEncodedText(i, 3, textTable[k + j + 1]);
                i += 34;
            }

        }
        drawWindowFrame(0, 0, 176, 21);
    }

    private void drawUnitPanel(boolean flag) {
        int i = 26;
        for (int i1 = 0; i1 < readGameData(10); i1++) {
            drawPortrait(getPlayerSlot(i1), 13, i, 44, 50);
            i += 54;
        }

        i = 26;
        for (int j1 = 0; j1 < readGameData(10); j1++) {
            drawUnitStats(j1, 64, i, 0, 0, 0, 0, false);
            if (flag) {
                int k1 = j1 * 54 + 45;
                // With gameVars[50] at zero only the row gameVars[49] gets a marker; otherwise
                // every row does.
                if (gameVars[50] == 0) {
                    if (j1 == gameVars[49]) {
                        drawSpriteAt(2, k1);
                    }
                } else {
                    drawSpriteAt(2, k1);
                }
            }
            i += 54;
        }

        drawWindowFrame(0, 20, 176, 171);
    }

    // each slot holds 8 ints: type, x, y, dx, dy, remaining frames, frame index, value
    private void setEffectSlot(int i, int j, int k, int l, int i1, int j1, int k1, int l1) {
        i *= 8;
        if (cursorPath[i + 0] == 0) {
            cursorPath[i + 0] = j;
            cursorPath[i + 1] = k;
            cursorPath[i + 2] = l;
            cursorPath[i + 3] = i1;
            cursorPath[i + 4] = j1;
            cursorPath[i + 5] = k1;
            cursorPath[i + 6] = 0;
            cursorPath[i + 7] = l1;
        }
    }

    private int drawCharacter(int i, int j) {
        int k;
        int l;
        int i1;
        if ((i & 0x8000) != 0) {
            // flag bit: position from the attribute offsets alone, not from the unit
            i &= ~0x8000;
            k = 0;
            l = 0;
            i1 = 0;
        } else {
            k = unitStats[77 + j];
            // Units 3 and up get no width offset.
            l = adjustWithTerrain(j, j < 3 ? (int) spriteWidths[-unitStats[91 + j]] : 0, 0);
            i1 = unitStats[84 + j];
        }
        setEffectSlot(j, getUnitAttr(i, 0), k + getUnitAttr(i, 2) + l, i1 + getUnitAttr(i, 3), getUnitAttr(i, 4), getUnitAttr(i, 5), getUnitAttr(i, 1), 0);
        // Returns the effect's duration in frames.
        return getUnitAttr(i, 1);
    }

    private int getAnimFrameCount(int i) {
        // Types 0 and 1 have no attribute entry; returning the type gives 1 frame for number
        // effects.
        if (i <= 1) {
            return i;
        }
        int j = getUnitAttr(i, 0);
        int k = readGameData(40);
        int l = textTable[k + j];
        i = l;
        int i1 = textTable[i];
        int j1 = i1;
        int k1 = j1 & 0xff;
        return k1;
    }

    private final int getUnitAttr(int i, int j) {
        // Each entry is 3 chars = 6 bytes; odd j takes the high byte. Bytes are sign-extended, so
        // 0xff reads as -1.
        int k = readGameData(16);
        k += i * 3 + (j >> 1);
        char c = textTable[k];
        int l = c;
        if ((j & 1) == 0) {
            l &= 0xff;
        } else {
            l = getHighByte(l);
        }
        byte byte0 = (byte)l;
        l = byte0;
        return l;
    }

    // second effect layer of the unit, built from attribute entry 10
    private void addOverlayEffect(int i, int j, int k) {
        setEffectSlot(i + 3 + 3, getUnitAttr(10, 0), j + getUnitAttr(10, 2), k + getUnitAttr(10, 3), getUnitAttr(10, 4), getUnitAttr(10, 5), getUnitAttr(10, 1), 0);
    }

    private void drawEffects(int i) {
        for (int j = 0; j < 2; j++) {
            int k = (i + j * 6) * 8;
            int l = cursorPath[k + 0];
            if (l == 1) {
                drawNumber(cursorPath[k + 1], cursorPath[k + 2], cursorPath[k + 7]);
            } else if (l != 0) {
                char c = textTable[readGameData(40) + getUnitAttr(l, 0)];
                char frame = textTable[c + 1 + cursorPath[k + 6]];
                byte byte0 = heightTable[frame];
                // 8192 is the horizontal flip flag; sprites in the right half of the 176-pixel
                // screen are mirrored.
                int flip = cursorPath[k + 1] > 88 ? 8192 : 0;
                drawTile(-frame, getHighByte(textTable[c]) << 4, cursorPath[k + 1], cursorPath[k + 2] - byte0, flip, 256, characterSprites[1]);
            }
        }

    }

    private final void clearEffects() {
        for (int i = 0; i < 96; i += 8) {
            cursorPath[i + 0] = 0;
        }

    }

    private void advanceEffects() {
        for (int i = 0; i < 96; i += 8) {
            int j = cursorPath[i + 0];
            if (j > 0) {
                cursorPath[i + 1] += cursorPath[i + 3];
                cursorPath[i + 2] += cursorPath[i + 4];
                int k = cursorPath[i + 6] + 1;
                if (k >= getAnimFrameCount(j)) {
                    k = 0;
                }
                cursorPath[i + 6] = k;
                // A slot set with n remaining frames lasts n + 1 advances before it is freed.
                k = cursorPath[i + 5] - 1;
                if (k < 0) {
                    cursorPath[i + 0] = 0;
                } else {
                    cursorPath[i + 5] = k;
                }
            }
        }

    }

    private int getMapEntry(int i, int j) {
        int k = readGameData(14);
        k += i * 13 + j;
        char c = textTable[k];
        j = c;
        return j;
    }

    private final void fillRectColor(int i, int j, int k, int l, int i1) {
        graphics.setColor(i1);
        graphics.fillRect(i, j, k, l);
    }

    private boolean isFlagSet(int i, int j) {
        // 16 flags per char: flag 19 is bit 3 of the entry after i.
        int k = i + (j >> 4);
        return (textTable[k] & 1 << (j & 0xf)) != 0;
    }

    private static int adjustWithTerrain(int i, int j, int k) {
        if (i >= 3) {
            j = 0;
        }
        return k + -j;
    }

    private static int isAboveThreshold(int i) {
        if (i > 15) {
            return 1;
        }
        return 0;
    }

    private final int getExpRemaining(int i) {
        int j = getPlayerSlot(0);
        // Experience is 32 bits split over fields 9 (high) and 10 (low); the low half is masked
        // because fields read as signed shorts.
        int k = getUnitField(j, 9) << 16;
        int l = getUnitField(j, 10) & 0xffff;
        int i1 = k | l;
        k = findLevelIndex(i1);
        // With i = 1 this is the experience still needed for the next level.
        l = expTable[k + i];
        i = l - i1;
        return i;
    }

    private int getItemStat(int i, int j) {
        int k = readGameData(24);
        k += i * 6 + j;
        char c = textTable[k];
        j = (byte) c;
        return j;
    }

    private final int readGameData(int i) {
        // gameVars[65] is the base offset of this data block in textTable.
        int j = gameVars[65];
        j += i;
        char c = textTable[j];
        i = c;
        return i;
    }

    private int getUnitStat(int i, int j) {
        int k = readGameData(9);
        k += i * 7 + j;
        char c = textTable[k];
        j = (short) c;
        return j;
    }

    private int findLevelIndex(int i) {
        // expTable[j] is the total needed for level j; this returns 1 below expTable[2] and 99 at
        // or above expTable[100], so expTable needs at least 101 entries.
        for (int j = 2; j <= 100; j++) {
            if (i < expTable[j]) {
                return j - 1;
            }
        }

        return 99;
    }

    private int getUnitField(int i, int j) {
        int k = readGameData(8);
        k += i * 17 + j;
        i = k;
        char c = textTable[i];
        j = (short) c;
        return j;
    }

    private int nextRandomByte() {
        return random.nextInt() & 0xff;
    }

    private int getPlayerSlot(int i) {
        int j = readGameData(11);
        j += i;
        char c = textTable[j];
        i = c;
        return i;
    }

    private int getTurnOrder(int i) {
        int j = readGameData(17);
        j += i;
        char c = textTable[j];
        i = c;
        return i;
    }

    private int findUnitSlot(int i) {
        int j;
        // The list ends at 120 entries or at the first zero; low byte is the id, high byte the
        // slot, and 0 means not found.
        for (int k = 0; k < 120 && (j = getTurnOrder(k)) != 0; k++) {
            if ((j & 0xff) == i) {
                return getHighByte(j);
            }
        }
        return 0;
    }

    private int getSkillLevel(int i, int j) {
        int k = getUnitField(i, 11);
        k = k + j + 1;
        char c = textTable[k];
        i = c;
        return i;
    }

    private static int getHighByte(int i) {
        i = (i >> 8) & 0xff;
        return i;
    }

    private void drawBackdrop(int i, int j) {
        graphics.drawImage(background, i, j, 0);
    }

    private final void drawWindowFrame(int i, int j, int k, int l) {
        int ai[] = new int[4];
        // The caller's clip is saved here and restored at the end; the color is left at -1.
        int i1 = graphics.getClipX();
        int j1 = graphics.getClipY();
        int k1 = graphics.getClipWidth();
        int l1 = graphics.getClipHeight();
        ai[0] = i1;
        ai[1] = j1;
        ai[2] = k1;
        ai[3] = l1;
        setDrawColor(13408563);
        drawLineSegment(i + 8, j, (i + k) - 8, j);
        drawLineSegment(i + 8, (j + l) - 1, (i + k) - 8, (j + l) - 1);
        drawLineSegment(i, j + 8, i, (j + l) - 8);
        drawLineSegment((i + k) - 1, j + 8, (i + k) - 1, (j + l) - 8);
        setDrawColor(10053120);
        drawLineSegment(i + 8, j + 1, (i + k) - 8, j + 1);
        drawLineSegment(i + 8, (j + l) - 2, (i + k) - 8, (j + l) - 2);
        drawLineSegment(i + 1, j + 8, i + 1, (j + l) - 8);
        drawLineSegment((i + k) - 2, j + 8, (i + k) - 2, (j + l) - 8);
        setDrawColor(0);
        drawLineSegment(i + 8, j + 2, (i + k) - 8, j + 2);
        drawLineSegment(i + 8, (j + l) - 3, (i + k) - 8, (j + l) - 3);
        drawLineSegment(i + 2, j + 8, i + 2, (j + l) - 8);
        drawLineSegment((i + k) - 3, j + 8, (i + k) - 3, (j + l) - 8);
        drawMarker(i, j, 0);
        drawMarker((i + k) - 8, j, 8);
        drawMarker(i, (j + l) - 8, 24);
        drawMarker((i + k) - 8, (j + l) - 8, 16);
        graphics.setColor(-1);
        graphics.setClip(ai[0], ai[1], ai[2], ai[3]);
    }

}
