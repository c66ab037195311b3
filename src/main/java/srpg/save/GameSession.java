package srpg.save;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameSession extends GameCanvas implements Runnable {
    private final byte[][] charData;
    private final short[] shortTable;
    private final byte[][] attackDamageTable;
    private final byte[][] byteRows;
    private final int[][][] spriteFrames;
    private final byte[] expThresholds;
    private final byte[][] dataBlocks;
    private final byte[][] stagePalettes;
    private final int[] drawOrder;
    boolean enabled;
    private boolean soundEnabled;
    private boolean vibrationEnabled;
    private boolean menuOpen;
    private boolean dialogOpen;
    private boolean inputLocked;
    private boolean repaintPending;
    private boolean busy;
    private boolean paused;
    private Image[] battleImages;
    private int[] slotIndices;
    private Image[] spriteImages;
    private int[] unitStats;
    private Image cursorImage;
    private Image[] tileImages;
    private boolean[] tileLoaded;
    private int[] tileX;
    private int[] tileY;
    private Image barImage;
    private int[] cacheKeysA;
    private int[] cacheKeysB;
    Image backImage;
    private static boolean isFirstFrame;
    private byte gameMode;
    private Display display;
    private boolean busy2;
    private int[] effectSlots;
    String statusText;
    private int[] triggers;
    private int[] triggerValues;
    private final Font font;
    private int helpIndex;
    private String helpTitle;
    short[][] unitRecords;
    int[][] itemRecords;
    byte[] itemCounts;
    short[][] skillRecords;
    int[][] enemyRecords;
    private int[][] grid;
    private int[] gameVars;
    private Graphics graphics;
    private int frameCounter;
    private int fadeTimer;
    private byte[] frameFlags;
    private byte[] frameHeights;
    private int[] buffer16;
    private byte[] frameWidths;
    private byte[] frameOffsets;
    public int selection;
    private int[] cursorPath;
    private int cursorX;
    private int directionBits;
    private byte[] mapCells;
    private int fadeLevel;
    private Image cursorImage2;
    private int cursorY;
    private byte[] alphabet;
    private Random random;
    private SaveTransferMenu resultView;
    private Image[] iconImages;
    private Image[] effectImages;
    private boolean[] iconLoaded;
    private int[] iconX;
    private int[] iconY;
    private static byte soundMode;
    public static int gameState;
    private boolean keyHeld;
    private int[] keyStates;
    int countK;
    int cursorX2;
    int cursorY2;
    int viewWidth;
    int viewHeight;
    int targetX;
    int targetY;
    int selectedIndex;
    int listOffset;
    int listSize;
    int stepCount;
    int waitTicks;
    private int[] actionCounters2;
    private int[][] actionCounters;
    private String messageText;
    private int attackDx;
    private int attackDy;
    private static Player[] musicPlayers;
    private int brightness;
    private byte[] kinds;
    private short[] kindValues;
    private char[] dataChars;
    private int[] drawOrder2;
    private int[] bgTileIndexA;
    private int[] bgTileIndexB;
    private int[] bgColorA;
    private int[] bgColorB;
    private int[][] animFrames;
    private int[][] actionColors;
    private int[] listA;
    private int[] listD;
    private byte[] flagBytes;
    private int mapHeight;
    private byte[] mapHeightCodes;
    private int[][] colorFrames;
    private boolean[] active;
    private boolean[] visited;
    private int[] pathX;
    private int[] pathY;
    private int bonusCount;
    private int mapWidth;
    private int cameraX;
    private byte[] eventScripts;
    private int cameraY;
    private byte[] eventBytes;
    private short[] eventValues;
    private byte[] eventFlags;
    private int[][] animSequences;
    private int[] unitHeights;
    private int[][] actionQueues;
    private int[] unitWidths;
    private int[] listB;
    private int[] listC;
    private Image[] extraImages;
    private Image[] portraitImages;
    private boolean loaded;
    private int[] spriteIds;
    private final int[] colorPalette;
    byte[] dataBytes;
    int[] dataInts;
    char[] textChars;
    private int textLength;
    private int[] lineOffsets;
    private byte[] textStyles;
    private char[] dataChars2;
    private int dataLength;
    private int[] dialogOffsets;
    private int dialogLine;
    private int[] dialogStarts;
    private char[] dialogText;
    private int dialogLength;
    private boolean dialogVisible;

    GameSession() {
        // With false, key events still reach the keyPressed callbacks as well as getKeyStates.
        super(false);
        int[] keyMasks = {16384, 4104, 32784};
        this.random = new Random();
        this.alphabet = new byte[]{49, 97, 50, 115, 51, 109, 100, 52, 102, 98, 53, 103, 54, 104, 121, 116, 114, 101, 119, 113, 106, 55, 107, 56, 108, 57, 112, 105, 122, 110, 117, 118};
        this.gameVars = new int[71];
        this.actionCounters = new int[5][2];
        this.expThresholds = new byte[]{1, 1, 3, 2, 5, 2, 6, 4, 10, 5, 17, 6, 20, 7};
        String[] elementNames = {"\u65e0", "\u6c34", "\u706b", "\u98ce", "\u96f7", "\u5730"};
        byte[][] rows = new byte[4][];
        rows[0] = new byte[]{0, 0, 0, 0};
        rows[1] = new byte[]{0, 0, 2, 3};
        rows[2] = new byte[]{0, 0, 2, 3};
        rows[3] = new byte[]{0, 0, 2, 3};
        this.byteRows = rows;
        rows = new byte[4][];
        rows[0] = new byte[]{0, 0, 0, 0};
        rows[1] = new byte[]{2, 3, 4, 5, 5, 3};
        rows[2] = new byte[]{2, 3, 4, 5, 5, 3};
        rows[3] = new byte[]{2, 3, 4, 5, 5, 3};
        this.attackDamageTable = rows;
        int[] barColors = {8388608, 12582912, 16711680, 65408, 65472, 65535, 49152, 65280};
        this.slotIndices = new int[8];
        this.bgTileIndexA = new int[256];
        this.bgColorA = new int[256];
        this.bgTileIndexB = new int[256];
        this.bgColorB = new int[256];
        this.drawOrder = new int[]{0, 2, 1, 3, 4, 5, 6, 7};
        this.charData = new byte[][]{new byte[]{-1}, new byte[]{0, 1, 4, 5, 6}, new byte[]{0, 1, 4, 5, 6}, new byte[]{-1}, new byte[]{-1}, new byte[]{-1}, new byte[]{-1}, new byte[]{-1}, new byte[]{-1}, new byte[]{-1}, new byte[]{-1}, new byte[]{-1}, new byte[]{-1}, new byte[]{-1}, new byte[]{-1}, new byte[]{0, 1, 4, 5, 6}, new byte[]{2, 3, 7, 8, 9}, new byte[]{0, 1, 4, 5, 6}, new byte[]{-1}, new byte[]{-1}, new byte[]{-1}, new byte[]{-1}, new byte[]{2, 3, 7, 8, 9}};
        this.dataBlocks = new byte[][]{new byte[]{0, 2, 0}, new byte[]{0, 1, 1}, new byte[]{0, 1, 1}, new byte[]{0, 1, 1}, new byte[]{0, 1, 1}, new byte[]{0, 1, 1}, new byte[]{0, 1, 1}, new byte[]{0, 2, 0}, new byte[]{0, 2, 0}, new byte[]{0, 2, 0}, new byte[]{0, 2, 0}, new byte[]{0, 2, 0}, new byte[]{0, 1, 1}, new byte[]{0, 2, 0}, new byte[]{0, 2, 0}, new byte[]{0, 1, 1}, new byte[]{0, 3, 0}, new byte[]{0, 1, 1}, new byte[]{0, 2, 0}, new byte[]{0, 2, 0}, new byte[]{0, 2, 0}, new byte[]{0, 2, 0}, new byte[]{0, 3, 1}, new byte[]{0, 1, 1}};
        this.stagePalettes = new byte[][]{new byte[]{0, 2}, new byte[]{0, 1}, new byte[]{0, 1}, new byte[]{0, 1}, new byte[]{0, 1}, new byte[]{0, 1}, new byte[]{0, 1}, new byte[]{0, 2}, new byte[]{0, 2}, new byte[]{0, 2}, new byte[]{0, 2}, new byte[]{0, 2}, new byte[]{0, 1}, new byte[]{0, 2}, new byte[]{0, 2}, new byte[]{0, 1}, new byte[]{0, 3}, new byte[]{0, 1}, new byte[]{0, 2}, new byte[]{0, 2}, new byte[]{0, 2}, new byte[]{0, 2}, new byte[]{0, 3}, new byte[]{0, 1}};
        this.grid = new int[11][];
        this.spriteFrames = new int[][][]{
                new int[][]{new int[]{1}, new int[]{0}, new int[]{2}, new int[]{3}},
                new int[][]{new int[]{1, 6, 1, 7}, new int[]{0, 4, 0, 5}, new int[]{2, 8, 2, 9}, new int[]{3, 10, 3, 11}},
                new int[][]{new int[]{1, 6, 1, 7}, new int[]{0, 4, 0, 5}, new int[]{2, 8, 2, 9}, new int[]{3, 10, 3, 11}}};
        this.colorPalette = new int[]{0, -1, 16711680, 65280, 255};
        // Battle x positions by slot: players at 224/192/224 and enemies at 16/48/16, giving a
        // staggered column on each side.
        this.shortTable = new short[]{224, 192, 224, 16, 48, 16};
        setFullScreenMode(true);
        // Proportional face, plain style, small size.
        this.font = Font.getFont(32, 0, 8);
        this.display = Display.getDisplay(MIDletApp.instance);
        this.resultView = new SaveTransferMenu(this, this.display);
        try {
            // If the image is missing, backImage stays null.
            this.backImage = Image.createImage("/f.png");
        } catch (IOException e) {
        }
    }

    /**
     * One roll r is shared by both skill entries, tried in order: the low byte is the skill id and
     * the second byte is the threshold. The second entry can only fire when r is at or above the
     * first threshold and below its own.
     */
    private final void selectAttack() {
        int r = nextRandomByte();
        int firstSlot = 0;
        int unit = unitStats[0 + gameVars[11]];
        int secondSlot = 0;
        for (int i = 0; i < 2; i++) {
            int s = getTableEntry(unit, 10 + i);
            int bestSkill = s & 0xff;
            if (r < extractSecondByte(s)) {
                int flags = readRecordShort(bestSkill, 2);
                int attackMode;
                // Flag 0x1000 targets a whole side, using code -1 or -2 in gameVars[15]/[16]. Flag
                // 0x2000 picks the player side and mode 3; without it the enemy side and mode 2
                // are used.
                if ((flags & 0x1000) != 0) {
                    if ((flags & 0x2000) != 0) {
                        gameVars[16] = -1;
                        gameVars[15] = -1;
                        attackMode = 3;
                    } else {
                        gameVars[16] = -2;
                        gameVars[15] = -2;
                        attackMode = 2;
                    }
                } else {
                    int target;
                    if ((flags & 0x2000) != 0) {
                        target = pickBestUnit();
                        attackMode = 3;
                    } else {
                        target = pickFastestUnit();
                        attackMode = 2;
                    }
                    gameVars[16] = target;
                }
                gameVars[18] = bestSkill;
                gameVars[7] = 4;
                gameVars[29] = 4;
                // The states are pushed in this order around setting the pose, so the pose is set
                // between them.
                pushState(43);
                setActiveSkill(attackMode);
                pushState(42);
                return;
            }
        }
        // With no skill chosen, this falls back to a plain attack in mode 1 on a random living
        // player unit.
        gameVars[16] = pickBestUnit();
        pushState(18);
        setActiveSkill(1);
        pushState(42);
    }

    /**
     * Returns a random living enemy slot, 3..5, or -1 when none has HP left.
     */
    private final int pickFastestUnit() {
        int maxVal = -9999;
        int bestIdx = -1;
        for (int i = 0; i < 3; i++) {
            if (unitStats[10 + i] > 0) {
                int val = nextRandomByte();
                if (val > maxVal) {
                    bestIdx = 3 + i;
                    maxVal = val;
                }
            }
        }
        return bestIdx;
    }

    /**
     * Returns a random living player slot, or -1 when none has HP left.
     */
    private final int pickBestUnit() {
        int maxVal = -9999;
        int bestIdx = -1;
        for (int i = 0; i < getDataValue(10); i++) {
            if (unitStats[7 + i] > 0) {
                int val = nextRandomByte();
                if (val > maxVal) {
                    bestIdx = i;
                    maxVal = val;
                }
            }
        }
        return bestIdx;
    }

    /**
     * Resolves one attack on slot DEF and returns 0 on a miss, 1 on a hit and 2 when the hit drops
     * HP to zero. elem is 128 plus a signed byte, so 128 is neutral and scales both hit chance and
     * damage by elem/128.
     */
    private int attackUnit(int power, int element, int attackPower, int attStr, int DEF, boolean physical) {
        int elem = 128 + getSignedByte(element, unitStats[70 + DEF]);
        // Status bit 0x10000 on the defender scales the hit threshold by 204/256, about 80%, and
        // halves damage further down.
        if ((unitStats[56 + DEF] & 0x10000) != 0) {
            attackPower = attackPower * 204 >> 8;
        }
        if (nextRandomByte() < attackPower * elem >> 7) {
            int attack = (physical ? unitStats[35 + attStr] : unitStats[21 + attStr]) + power;
            int diff = attack - (physical ? unitStats[42 + DEF] : unitStats[28 + DEF]);
            int val = diff * elem >> 7;
            if ((unitStats[56 + DEF] & 0x10000) != 0) {
                val >>= 1;
            }
            // The byte cast bounds the roll to -128..127, and >>3 gives -16..15, so the multiplier
            // runs 240..271 out of 256, about ±6%. For example, val 100 with a roll of -16 gives
            // 93.
            int damage = val * (256 + ((byte) nextRandomByte() >> 3)) >> 8;
            // Any hit that would do zero or less deals 5 to 8 instead, so a landed hit always
            // shows some damage.
            if (damage <= 0) {
                damage = (nextRandomByte() & 3) + 5;
            }
            // Frame keys in unitStats[91+] are stored negated, as initBattle shows with -(entry &
            // 255), so negating again gives the index into frameHeights and frameWidths.
            byte height = frameHeights[-unitStats[91 + DEF]];
            byte width = frameWidths[-unitStats[91 + DEF]];
            int xOff = computeOffset(DEF, width, 12);
            queueEffect(DEF, 1, unitStats[77 + DEF] + xOff, unitStats[84 + DEF] - height, 0, -2, 8, -damage);
            if (!physical) {
                int panelXOff = computeOffset(DEF, width, 0);
                drawPanel(DEF, unitStats[77 + DEF] + panelXOff, unitStats[84 + DEF]);
            }
            // HP is clamped at 0 so bars and the revive in refreshUnitStats never see a negative
            // value.
            unitStats[7 + DEF] -= damage;
            if (unitStats[7 + DEF] <= 0) {
                unitStats[7 + DEF] = 0;
                return 2;
            }
            // A landed hit that does not kill clears status bit 1.
            if ((unitStats[56 + DEF] & 1) != 0) {
                unitStats[56 + DEF] &= ~1;
            }
            return 1;
        }
        byte height2 = frameHeights[-unitStats[91 + DEF]];
        int xOff2 = computeOffset(DEF, frameWidths[-unitStats[91 + DEF]], 12);
        // A miss still queues a number effect, with value 0.
        queueEffect(DEF, 1, unitStats[77 + DEF] + xOff2, unitStats[84 + DEF] - height2, 0, -2, 8, 0);
        return 0;
    }

    private final void drawUnitCard(int spriteX, int spriteY, int raise, int slot, int frame) {
        int hp = unitStats[7 + slot];
        int mhp = unitStats[126 + slot];
        int sheet = getFacingFrame(slot, false);
        int x = 58 * slot;
        int y = 257 - raise;
        fillRectBox(x, y, 59, 46, true);
        drawTextById(x + 25, y + 4, readShort(unitStats[0 + slot], 2));
        graphics.drawImage(battleImages[slot], x + 7, y + 4, 0);
        // 32 matches the card's bar width of 36 - 4.
        drawStatusBar(x + 15, y + 23, 36, 5, hp * 32 / mhp, 2944000, 1336321);
        graphics.drawImage(cursorImage, x + 7, y + 23, 0);
        drawStatusBar(x + 15, y + 31, 36, 5, unitStats[14 + slot] * 32 / unitStats[133 + slot], 58607, 26740);
        graphics.drawImage(barImage, x + 7, y + 31, 0);
        drawColorBands(frame, sheet, spriteX - 0, spriteY, 0, actionColors[isHighLevel(sheet)]);
    }

    private void drawUnitIcon(int unit) {
        byte height = frameHeights[-unitStats[91 + unit]];
        byte width = frameWidths[-unitStats[91 + unit]];
        int xOff = computeOffset(unit, width, -12);
        drawColorBands(-6, 15, unitStats[77 + unit] + xOff, unitStats[84 + unit] - (height >> 1) - 8, 0, actionColors[isHighLevel(15)]);
        // Status icons are drawn only for enemy slots while busy is set, and icon 0 means none.
        if (busy && unit >= 3) {
            int iconIndex = unitStats[63 + unit];
            int iconXOff = computeOffset(unit, width, 6);
            if (iconIndex != 0) {
                graphics.drawImage(spriteImages[iconIndex], unitStats[77 + unit] + width + iconXOff, unitStats[84 + unit] - (height >> 1) - 8, 0);
            }
        }
    }

    /**
     * pct is a length in pixels, not a percent, and should not exceed width - 4; callers pass 28
     * and fill up to 24. The latent colour is drawn one pixel above and below the fill line, and a
     * three-pixel tick marks the end.
     */
    private final void drawStatusBar(int x, int y, int width, int height, int pct, int fillColor, int latentColor) {
        y += height >> 1;
        width -= 4;
        graphics.setColor(72, 72, 72);
        graphics.drawLine(x, y, x + width, y);
        y--;
        graphics.setColor(latentColor);
        graphics.drawLine(x, y, x + pct, y);
        y += 2;
        graphics.drawLine(x, y, x + pct, y);
        y--;
        graphics.setColor(fillColor);
        graphics.drawLine(x, y, x + pct, y);
        graphics.drawLine(x + width, y - 1, x + width, y + 1);
    }

    private final void initBattle(int stage) {
        int numPlayerUnits = getDataValue(10);
        gameVars[9] = 1;
        // unitStats is a set of 7-wide blocks: slots 0..2 are player units, 3..5 are enemies and 6
        // is scratch. The blocks start at 0 (id), 7 (HP), 14, 21/28 (magic attack/defense), 35/42
        // (physical attack/defense), 49, 77/84 (x/y), 91 (frame key) and so on. Clearing it all
        // first keeps stale enemies from a previous battle out of empty slots.
        for (int i = 0; i < unitStats.length; i++) {
            unitStats[i] = 0;
        }
        clearEffects();
        busy = false;
        for (int i = 0; i < numPlayerUnits; i++) {
            initTrack(i, readTableByteA(i));
            if (unitStats[49 + i] > gameVars[9]) {
                gameVars[9] = unitStats[49 + i];
            }
        }
        // Centres the column on the unit count, 60 px apart. For 3 units the rows start at 8 +
        // (146 >> 1) = 81, then 141 and 201; for 1 unit the row starts at 141.
        int startY = 8 + ((266 - (60 * (numPlayerUnits - 1))) >> 1);
        for (int i = 0; i < numPlayerUnits; i++) {
            int key = unitStats[91 + i];
            unitStats[77 + i] = this.shortTable[i];
            unitStats[84 + i] = startY + (frameHeights[-key] >> 1);
            startY += 60;
        }
        gameVars[8] = 0;
        for (int c = 0; c < 3; c++) {
            // A zero character id leaves that enemy slot empty. gameVars[8] counts only the filled
            // slots, yet positions are still assigned to all three slots below.
            int ch = dataChars2[stage + c];
            if (ch != 0) {
                gameVars[8] = gameVars[8] + 1;
                unitStats[3 + c] = ch;
                loadUnitStats(3 + c);
                // Enemy current HP and max HP (unitStats[126+slot]) both start from table field 3.
                unitStats[129 + c] = getTableEntry(ch, 3);
                unitStats[10 + c] = unitStats[129 + c];
                unitStats[143 + c] = 0;
                unitStats[108 + c] = 0;
                unitStats[66 + c] = getTableEntry(ch, 8);
                unitStats[73 + c] = getTableEntry(ch, 8);
                unitStats[94 + c] = -(getTableEntry(ch, 4) & 255);
                unitStats[178 + c] = 0;
                unitStats[101 + c] = extractSecondByte(getTableEntry(ch, 4)) & 15;
                if (unitStats[52 + c] > gameVars[9]) {
                    gameVars[9] = unitStats[52 + c];
                }
            }
        }
        startY = 8 + ((266 - (60 * (gameVars[8] - 1))) >> 1);
        for (int i = 3; i < 6; i++) {
            int key = unitStats[91 + i];
            unitStats[77 + i] = this.shortTable[i];
            unitStats[84 + i] = startY + (frameHeights[-key] >> 1);
            startY += 60;
        }
        // gameVars[9] starts at 1 and only grows to the highest field-49 value, so after ×16 it is
        // at least 16. The gauge divisions by it below and in drawBattleFrame therefore never
        // divide by zero.
        gameVars[9] = gameVars[9] * 16;
        for (int i = 0; i < 6; i++) {
            // Starting gauges are random and, with >>9, stay under half the scale for rolls below
            // 256.
            unitStats[112 + i] = (gameVars[9] * nextRandomByte()) >> 9;
        }
        try {
            // The palette variant is a random index into that stage's charData row, and a
            // one-entry row such as {-1} always gives variant 0.
            loadPaletteResource((int[]) null, getDataValue(32) - 1, nextRandomByte() % charData[getDataValue(32) - 1].length);
        } catch (IOException e) {
        }
        this.fadeTimer = 9;
        pushState(5);
    }

    /**
     * Returns an offset to add to a negative frame key, so it is negated to step forward. Row 0 is
     * the idle loop driven by directionBits. Other rows use frame, and any out-of-range frame
     * gives 0, the base pose.
     */
    private final int getTableValue(int row, int frame, boolean first) {
        int index;
        byte[][] table = first ? this.attackDamageTable : this.byteRows;
        if (row == 0) {
            index = this.directionBits % table[row].length;
        } else {
            index = frame;
        }
        if (index < 0 || index >= table[row].length) {
            return 0;
        }
        return -table[row][index];
    }

    private final void drawTurnOrder() {
        int x = 73;
        int unusedOffset = 0;
        setDrawColor(255);
        // Five turn-order icons, 18 px apart. The current one, gameVars[62], is widened to 22 px,
        // lowered by 2 and given a name box.
        for (int i = 0; i < 5; i++) {
            int step = 18;
            int yOff = 0;
            if (i == gameVars[62]) {
                step = 22;
                yOff = 2;
                fillRectBox(x - 4, 28, 44, 24, true);
                setDrawColor(-1);
                drawTextById(x, 30, dataChars2[getDataValue(49) + i]);
            }
            int tile = isHighLevel(15);
            drawColorBands(-(i + 1), 15, x, yOff + 2, 0, actionColors[tile]);
            x += step;
        }
    }

    private final void drawBattleFrame() {
        if (gameVars[7] > 0) {
            gameVars[7]--;
        }
        // gameVars[7] counts down, and odd values black out the screen. selectAttack sets 4,
        // giving two flashes.
        if ((gameVars[7] & 1) != 0) {
            fillRect(0, 0, 240, 320, 0);
        } else {
            int layer = 0;
            drawBackground(true, false, true);
        }
        for (int i = 0; i < 3; i++) {
            int s1 = 3 + i;
            // Enemies with zero HP are still drawn while their shake counter runs.
            if (unitStats[0 + s1] != 0 && (unitStats[7 + s1] > 0 || unitStats[105 + s1] > 0)) {
                int shift = 0;
                // The shake counter alternates the sprite one pixel right or left on odd and even
                // ticks.
                if (unitStats[105 + s1] > 0) {
                    shift = unitStats[105 + s1] & 1;
                    unitStats[105 + s1]--;
                    if (shift == 0) {
                        shift = -1;
                    }
                }
                int x = unitStats[77 + s1];
                int baseY = unitStats[84 + s1];
                int frame = unitStats[91 + s1];
                int pose = unitStats[175 + s1];
                int poseOffset = 0;
                if (unitStats[7 + s1] > 0) {
                    poseOffset = getTableValue(pose, gameVars[28], false);
                }
                int ty = baseY - frameHeights[-(frame + poseOffset)];
                int sheet = getFacingFrame(s1, true);
                drawColorBands(frame + poseOffset, sheet, x + shift, ty, 0, actionColors[isHighLevel(sheet)]);
                if (unitStats[7 + s1] > 0) {
                    ty -= 6;
                    int barX = x + ((frameWidths[-frame] - 24) >> 1);
                    // The acting unit, and units with unitStats[119+slot] set, show a full gauge.
                    if (s1 != gameVars[11] && unitStats[119 + s1] == 0) {
                        drawStatusBar(barX, ty, 28, 5, 24 * unitStats[112 + s1] / gameVars[9], -1, 12632256);
                    } else {
                        drawStatusBar(barX, ty, 28, 5, 24, -1, 12632256);
                    }
                    ty -= 6;
                    drawStatusBar(barX, ty, 28, 5, 24 * unitStats[7 + s1] / unitStats[126 + s1], 2944000, 1336321);
                }
                drawEffects(s1);
            }
        }
        fillRectBox(0, 256, 240, 47, true);
        for (int i = 0; i < getDataValue(10); i++) {
            int shift = 0;
            if (unitStats[105 + i] > 0) {
                shift = unitStats[105 + i] & 1;
                unitStats[105 + i]--;
                if (shift == 0) {
                    shift = -1;
                }
            }
            int x = unitStats[77 + i];
            int y = unitStats[84 + i];
            int pose = unitStats[175 + i];
            int frame = unitStats[91 + i];
            if (unitStats[7 + i] > 0) {
                // Only slot 0 uses attackDamageTable for poses; other slots use byteRows, matching
                // setActiveSkill.
                frame += getTableValue(pose, gameVars[28], i == 0);
            }
            byte height = frameHeights[-frame];
            int xOff = computeOffset(i, frameWidths[-frame], 0);
            int pct;
            int raise;
            if (i == gameVars[11]) {
                pct = 24;
                raise = 8;
            } else {
                pct = 24 * unitStats[112 + i] / gameVars[9];
                raise = 0;
            }
            drawUnitCard(x + shift + xOff, y - height, raise, i, frame);
            byte baseHeight = frameHeights[-unitStats[91 + i]];
            byte baseWidth = frameWidths[-unitStats[91 + i]];
            int baseXOff = computeOffset(i, baseWidth, 0);
            drawStatusBar(x + (baseXOff + ((baseWidth - 24) >> 1)), y - baseHeight - 6, 28, 5, pct, -1, 12632256);
            drawEffects(i);
        }
        updateEffects();
        drawStatusIcons();
        this.graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Writes player HP and field 14 back to the records. A unit at 0 HP is saved with 1, so it
     * leaves battle alive.
     */
    private void refreshUnitStats() {
        for (int i = 0; i < getDataValue(10); i++) {
            if (unitStats[7 + i] <= 0) {
                unitStats[7 + i] = 1;
            }
            setRecordEntry(readTableByteA(i), 0, unitStats[7 + i]);
            setRecordEntry(readTableByteA(i), 1, unitStats[14 + i]);
        }
    }

    /**
     * Slot 6 is scratch space: initTrack fills its block, and entries 27, 34, 41, 48 and 55 are
     * 21, 28, 35, 42 and 49 plus 6. Enemies instead take defense as half of the matching attack
     * table value.
     */
    private final void loadUnitStats(int unit) {
        int id = unitStats[0 + unit];
        if (unit < 3) {
            initTrack(6, id);
            unitStats[21 + unit] = unitStats[27];
            unitStats[28 + unit] = unitStats[34];
            unitStats[35 + unit] = unitStats[41];
            unitStats[42 + unit] = unitStats[48];
            unitStats[49 + unit] = unitStats[55];
        } else {
            unitStats[21 + unit] = getTableEntry(id, 5);
            unitStats[28 + unit] = getTableEntry(id, 5) >> 1;
            unitStats[35 + unit] = getTableEntry(id, 7);
            unitStats[42 + unit] = getTableEntry(id, 7) >> 1;
            unitStats[49 + unit] = getTableEntry(id, 6);
        }
    }

    /**
     * For a player target this picks the first living enemy. If all are down, gameVars[16] keeps
     * its previous value.
     */
    private void setMenuState(boolean enemy) {
        if (!enemy) {
            gameVars[15] = 3;
            for (int i = 3; i < 6; i++) {
                if (unitStats[7 + i] > 0) {
                    gameVars[16] = i;
                    break;
                }
            }
        } else {
            gameVars[15] = -2;
            gameVars[16] = -2;
        }
        pushState(8);
    }

    private void setSelectionState(boolean toAll) {
        if (toAll) {
            this.gameVars[16] = -1;
            this.gameVars[15] = -1;
        } else {
            this.gameVars[15] = 0;
            this.gameVars[16] = 0;
        }
        pushState(8);
    }

    private final void setActiveSkill(int skillId) {
        unitStats[175 + gameVars[11]] = skillId;
        // gameVars[28] is set to the pose row length, which is one past the last index, so
        // getTableValue returns 0 until the counter is moved into range.
        gameVars[28] = gameVars[11] == 0 ? this.attackDamageTable[skillId].length : this.byteRows[skillId].length;
    }
}
