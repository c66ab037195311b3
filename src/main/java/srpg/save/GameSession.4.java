package srpg.save;

import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameSession extends GameCanvas implements Runnable
{
	private final byte[][] charData;
	
	private final short[] shortTable;
	
	private final int[][][] spriteFrames;
	
	private final byte[] expThresholds;
	
	private final byte[][] dataBlocks;
	
	private final byte[][] stagePalettes;
	
	private final int[] drawOrder;
	
	boolean paused;
	
	private boolean needsRedraw;
	
	private boolean isBattleOver;
	
	private boolean autoMode;
	
	private boolean hasSave;
	
	private int[] flagOffsets;
	
	private Image[] spriteImages;
	
	private int[] unitStats;
	
	private Image[] cachedImages;
	
	private boolean[] cacheUsed;
	
	private int[] cacheKeysA;
	
	private int[] cacheKeysB;
	
	Image backImage;
	
	String statusText;
	
	private int[] triggers;
	
	private int cursorIndex;
	
	byte[] byteData;
	
	private int[][] grid;
	
	private int[] gameVars;
	
	private Graphics graphics;
	
	public int state;
	
	private int[] buffer16;
	
	private int cursorX;
	
	private int directionBits;
	
	private int command;
	
	private byte[] alphabet;
	
	private static byte currentTrack;
	
	public static int animTick;
	
	int countL;
	
	int cameraX2;
	
	int cursorX2;
	
	int cursorY2;
	
	int scrollX;
	
	int scrollY;
	
	int levelCounter;
	
	int mapRows;
	
	private int[][] actionCounters;
	
	private static Player[] musicPlayers;
	
	private char[] dataChars;
	
	private int[] drawOrder2;
	
	private int[] bgTileIndexA;
	
	private int[] bgTileIndexB;
	
	private int[] bgColorA;
	
	private int[] bgColorB;
	
	private int[][] animFrames;
	
	private int[][] actionColors;
	
	private int[] fgTileIds;
	
	private int[] bgTileIds;
	
	private byte[] flagBytes;
	
	private int mapHeight;
	
	private byte[] mapHeightCodes;
	
	private int[][] colorFrames;
	
	private boolean[] blockedTiles;
	
	private boolean[] active;
	
	private int[] countsA;
	
	private int[] bgShades;
	
	private int bonusCount;
	
	private int cameraX;
	
	private int cameraY;
	
	private byte[] eventScripts;
	
	private int dialogIndex;
	
	private byte[] bytes20;
	
	private short[] dialogSpeakers;
	
	private byte[] bytesW;
	
	private int[] unitHeights;
	
	private int[] unitWidths;
	
	private int[] listB;
	
	private int[] listC;
	
	private boolean interruptFlag;
	
	byte[] dataBytes;
	
	int[] dataInts;
	
	char[] textChars;
	
	private int stageLeadValue;
	
	private char[] dataChars2;
	
	private int triggerParam;
	
	private int[] dialogOffsets;
	
	private int stageTailValue;
	
	private char[] stringTable;
	
	private int stageExtraValue;
	
	private void playMusic(final byte track, final int loopCount, final int settingKey) {
        // Music plays only when the setting value is exactly 1.
        if (this.getDataValue(settingKey) != 1) {
            return;
        }
        try {
            if (track == GameSession.currentTrack) {
                // 400 is Player.STARTED. Asking for the track that is already playing does
                // nothing, and a stopped one is restarted.
                if (GameSession.musicPlayers[GameSession.currentTrack].getState() != 400) {
                    GameSession.musicPlayers[track].setLoopCount(loopCount);
                    GameSession.musicPlayers[track].start();
                }
            }
            else {
                // A playing track below 4 is not interrupted by a request for track 4 or above.
                if (GameSession.musicPlayers[GameSession.currentTrack].getState() == 400 && GameSession.currentTrack < 4 && track >= 4) {
                    return;
                }
                GameSession.musicPlayers[GameSession.currentTrack].deallocate();
                GameSession.musicPlayers[track].setLoopCount(loopCount);
                GameSession.musicPlayers[track].start();
                // currentTrack changes only after the new player has started. Any exception from
                // MMAPI is swallowed, and currentTrack is left as it was.
                GameSession.currentTrack = track;
            }
        }
        catch (Exception e) {
            return;
        }
    }
	
	private final boolean adjustHeightLevel() {
        final int record = this.readTableByteA(0);
        // Fields 9 and 10 are joined into one 32-bit value, with field 9 as the high half.
        final int level = this.findLevel(this.getRecordField(record, 9) << 16 | (this.getRecordField(record, 10) & 0xFFFF));
        byte cap = -1;
        for (int k = 2; k < this.expThresholds.length; k += 2) {
            // expThresholds alternates bound and cap: {b0, c0, b1, c1, b2, ...}, where cap c0
            // applies to levels in [b0, b1). With {0, 3, 10, 5, 20}, level 12 gives cap 5. If no
            // range matches, cap stays -1.
            if (this.expThresholds[k - 2] <= level && level < this.expThresholds[k]) {
                cap = this.expThresholds[k - 1];
                break;
            }
        }
        // Value 52 is only ever raised, never lowered. The return value reports whether it
        // changed.
        if (this.getDataValue(52) < cap) {
            this.setRecordChar(52, cap);
            return true;
        }
        return false;
    }
	
	public final void popState() {
        this.state = this.buffer16[this.cursorX];
        --this.cursorX;
    }
	
	private final void popStateUntil(final int target) {
        // The target must be on the stack. Each pass pops one level, and nothing stops the loop at
        // the bottom.
        while (this.state != target) {
            this.popState();
        }
    }
	
	private String getText(final int id) {
        if (id < 0) {
            // Strings are length-prefixed: the char at the offset is the length, and the text
            // follows it. Id 0, or a length of 0, yields null.
            final int offset = this.dialogOffsets[-id];
            if (this.stringTable[offset] > '\0') {
                return new String(this.stringTable, offset + 1, this.stringTable[offset]);
            }
        }
        else if (id > 0 && this.dataChars2[id] > '\0') {
            return new String(this.dataChars2, id + 1, this.dataChars2[id]);
        }
        return null;
    }
	
	private final void pushState(final int newState) {
        // buffer16 is a stack with cursorX as its top index. Push saves the current state before
        // replacing it, and popState restores it, so calls must pair up.
        ++this.cursorX;
        this.buffer16[this.cursorX] = this.state;
        this.state = newState;
        int counterSlot = -1;
        switch (newState) {
            case 7: {
                counterSlot = 4;
                break;
            }
            case 9:
            case 21:
            case 47: {
                counterSlot = 1;
                break;
            }
            case 10:
            case 22: {
                counterSlot = 2;
                break;
            }
            case 27: {
                this.gameVars[41] = 82;
                this.gameVars[42] = 212;
            }
            default: {
                counterSlot = -1;
                break;
            }
            case 32:
            case 44: {
                counterSlot = 3;
                break;
            }
            case 45: {
                counterSlot = 0;
                break;
            }
        }
        if (counterSlot >= 0) {
            this.actionCounters[counterSlot][1] = 0;
            this.actionCounters[counterSlot][0] = 0;
        }
    }
	
	// Packs characters into 5-bit alphabet codes, lower case and upper case alike.
	private final int packChars(final char[] chars, int offset, final int length) {
        int packed = 0;
        for (int n = 0; n < length; ++n) {
            int code = 0;
            char ch = chars[offset];
            if (ch >= 'A' && ch <= 'Z') {
                ch += (char)(97 - 65);
            }
            for (int k = 0; k < 32; ++k) {
                if (this.alphabet[k] == ch) {
                    code = k;
                    break;
                }
            }
            // Only 6 characters fit completely, since 6 × 5 = 30 bits. Characters not in alphabet
            // pack as code 0.
            packed |= (code & 0x1F) << n * 5;
            ++offset;
        }
        return packed;
    }
	
	private static short readShort(final InputStream stream) throws IOException {
        final int low = stream.read();
        final int high = stream.read();
        // Little-endian: the first byte read is the low byte.
        return (short)(low & 0xFF | high << 8 & 0xFF00);
    }
	
	private final void releaseImages() {
        if (this.cachedImages != null) {
            for (int k = 0; k < this.cachedImages.length; ++k) {
                this.cachedImages[k] = null;
            }
            // Entries are cleared before the arrays are dropped. System.gc only requests a
            // collection. Further calls do nothing until the cache is rebuilt.
            this.cachedImages = null;
            this.cacheKeysA = null;
            this.cacheKeysB = null;
            this.cacheUsed = null;
            System.gc();
        }
    }
	
	private final void loadMapHeader(final int offset) {
        // The header is a block count followed by (target, length) pairs. Chars from dataChars are
        // copied in sequence to each target, and the four stage values come right after the last
        // copied block.
        final char blockCount = this.dataChars2[offset];
        int pos = offset + 1;
        int source = 0;
        for (int n = 0; n < blockCount; ++n) {
            final char target = this.dataChars2[pos];
            final char length = this.dataChars2[pos + 1];
            for (int k = 0; k < length; ++k) {
                this.dataChars2[target + k] = this.dataChars[source];
                ++source;
            }
            pos += 2;
        }
        this.stageLeadValue = this.dataChars[source];
        this.stageExtraValue = this.dataChars[source + 1];
        this.triggerParam = this.dataChars[source + 2];
        this.stageTailValue = this.dataChars[source + 3];
        this.setRecordChar(34, 20);
        this.setRecordChar(32, 0);
        this.setRecordChar(10, 1);
        // Entering a stage clears all triggers and several per-stage record values.
        this.triggers = null;
        this.gameVars[63] = 0;
        this.interruptFlag = false;
        this.setRecordChar(30, 0);
        this.cursorIndex = 0;
        this.listB[1] = 0;
        this.listC[1] = 0;
        this.setRecordChar(52, 1);
        this.gameVars[5] = 0;
    }
	
	private final void loadUnits(final int offset) {
        final char count = this.dataChars2[offset];
        int pos = offset + 1;
        // Each unit record is 5 chars. Units are appended at dialogIndex, so index 0 is never
        // filled here.
        for (int n = 0; n < count; ++n) {
            final int unit = this.dialogIndex;
            final int kind = extractSecondByte(this.dataChars2[pos]);
            final byte[] widths = { 0, 16, 16, 32 };
            final byte[] heights = { 0, 16, 32, 16 };
            final byte sizeType = this.byteData[kind];
            // Size type 1 gives 16×16, 2 gives 16×32, 3 gives 32×16, and 0 gives no size.
            this.unitWidths[unit] = widths[sizeType];
            this.unitHeights[unit] = heights[sizeType];
            this.eventScripts[unit] = (byte)kind;
            this.grid[2][unit] = (short)(this.dataChars2[pos] & 0xFF);
            this.grid[3][unit] = (short)this.dataChars2[pos + 1];
            this.bytes20[unit] = (byte)(this.dataChars2[pos + 2] & 0xFF);
            this.grid[5][unit] = 0;
            this.grid[6][unit] = 0;
            this.setUnitAnim(unit, 0);
            this.setAnimFrame(unit, 0);
            this.grid[8][unit] = 1;
            this.grid[0][unit] = extractSecondByte(this.dataChars2[pos + 2]);
            // Tile coordinates are signed bytes scaled to pixels. A low byte of 3 puts listB at
            // 48.
            this.listB[unit] = (byte)this.dataChars2[pos + 3] << 4;
            this.listC[unit] = (byte)(this.dataChars2[pos + 3] >> 8) << 4;
            this.grid[9][unit] = this.getTileType(this.listB[unit], this.listC[unit] - 1);
            // A layer of 0 under the unit is treated as layer 1.
            if (this.grid[9][unit] == 0) {
                this.grid[9][unit] = 1;
            }
            this.grid[4][unit] = (this.dataChars2[pos + 4] & 0xFFFF);
            this.dialogSpeakers[unit] = 0;
            this.bytesW[unit] = 0;
            this.drawOrder2[unit] = unit;
            ++this.dialogIndex;
            pos += 5;
            // A saved position replaces unit 1's start only once; hasSave is then cleared.
            if (this.hasSave && unit == 1) {
                this.listB[1] = this.gameVars[36];
                this.listC[1] = this.gameVars[37];
                this.setRecordChar(37, 1);
                this.updateCamera();
                this.hasSave = false;
            }
        }
    }
	
	private final boolean checkTriggers() {
        boolean b = false;
        if (this.interruptFlag || this.getDataValue(30) != 0) {
            return false;
        }
        final int tileX = this.listB[1] >> 4;
        // listC is the unit's bottom edge, so the pixel row above it picks the tile. y = 32 gives
        // tile row 1.
        final int tileY = this.listC[1] - 1 >> 4;
        final byte owner = this.bytes20[1];
        // Each trigger is 7 ints: owner (0 means any), kind, x1, y1, x2, y2 as an inclusive tile
        // rectangle, and script id. The scan runs from the last trigger to the first, and the
        // first one that fires wins.
        for (int k = (this.gameVars[63] - 1) * 7; k >= 0; k -= 7) {
            if ((this.triggers[k + 0] == 0 || this.triggers[k + 0] == owner) && tileX >= this.triggers[k + 2] && tileX <= this.triggers[k + 4] && tileY >= this.triggers[k + 3] && tileY <= this.triggers[k + 5]) {
                boolean fire = true;
                // Kinds 1 and 2 mark record 2 as 5 and make the method return true whenever they
                // match. They fire only when the current command is 5.
                if (this.triggers[k + 1] == 1) {
                    this.setRecordChar(2, 5);
                    b = true;
                    if (this.command != 5) {
                        fire = false;
                    }
                }
                else if (this.triggers[k + 1] == 2) {
                    this.setRecordChar(2, 5);
                    b = true;
                    if (this.command != 5) {
                        fire = false;
                    }
                }
                if (fire) {
                    this.pushFrame(this.triggers[k + 6], 1, 0, this.triggerParam);
                    break;
                }
            }
        }
        return b;
    }
	
	private final void drawTileGrid(final int[] tiles, final int[] colors, final boolean backLayer) {
        // Fixed 16×16 grid of 16-pixel tiles, 256 cells in all.
        for (int row = 0; row < 16; ++row) {
            int cell = row * 16 + 0;
            for (int col = 0; col < 16; ++col) {
                final int tile = tiles[cell];
                if (!isSpecialChar(tile)) {
                    this.drawSprite(true, tile, cell, backLayer, col << 4, row << 4, colors[cell]);
                }
                ++cell;
            }
        }
    }
	
	private void updateEffect(final int unit, final int x, final int y) {
        final short[] scales = { 85, 170, 256 };
        final byte[] lifts = { 2, 6, 10 };
        final short speaker;
        if ((speaker = this.dialogSpeakers[unit]) != 0) {
            // The label rises 2, 6, then 10 pixels and stays at step 2.
            final byte step = this.bytesW[unit];
            this.drawTile(speaker, 15, x + 2, y - lifts[step], 0, this.actionColors[this.isHighLevel(15)]);
            if (step < 2) {
                ++this.bytesW[unit];
            }
        }
    }
	
	private final void renderScene(final boolean overlayOnly, final boolean drawUnits, boolean revealAll) {
        final int rowSpan = 256;
        final int viewHeight = 320;
        // When value 20 is 0, the whole screen is cleared and nothing else is drawn.
        if (this.getDataValue(20) == 0) {
            fillRect(0, 0, 240, 320, 0);
            return;
        }
        if (overlayOnly) {
            this.drawTileGrid(this.bgTileIndexA, this.bgColorA, false);
            this.drawTileGrid(this.bgTileIndexB, this.bgColorB, true);
            return;
        }
        this.graphics.translate(0, 0);
        this.graphics.setClip(0, 0, 240, viewHeight);
        // The banner countdown forces a full reveal on the frame it reaches zero.
        if (this.gameVars[68] > 0 && --this.gameVars[68] == 0) {
            revealAll = true;
        }
        // A camera at x = 37 gives tile column 2 and a 5-pixel shift left.
        final int tileCol = this.cameraX >> 4;
        int tileRow = this.cameraY >> 4;
        final int offsetX = -(this.cameraX & 0xF);
        final int offsetY = -(this.cameraY & 0xF);
        final int cellCount = this.bonusCount * this.mapHeight;
        this.graphics.getColor();
        setDrawColor(0);
        // One extra row, and 256 pixels across against a 240-pixel screen, cover the partial tiles
        // at the edges.
        for (int y = 0; y < viewHeight + 16; y += 16, ++tileRow) {
            for (int x = 0, cell = tileRow * this.bonusCount + tileCol; x < rowSpan; x += 16, ++cell) {
                // Cells outside the map are filled with colour 0.
                if (cell >= 0 && cell < cellCount) {
                    final int tile = this.fgTileIds[cell];
                    final boolean lit = (revealAll || this.blockedTiles[cell]);
                    if (!isSpecialChar(tile) && !this.drawSprite(lit, tile, cell, false, offsetX + x, offsetY + y, this.countsA[cell])) {
                        this.graphics.fillRect(x + offsetX, y + offsetY, 16, 16);
                    }
                }
                else {
                    this.graphics.fillRect(x + offsetX, y + offsetY, 16, 16);
                }
            }
        }
        // The draw order is front tiles, layer-1 units, back tiles, then layer-2 units, so layer-2
        // units appear above the back tile layer.
        if (drawUnits) {
            this.drawUnitsLayer(1);
        }
        int backRow = this.cameraY >> 4;
        for (int y = 0; y < viewHeight + 16; y += 16, ++backRow) {
            for (int x = 0, cell = backRow * this.bonusCount + tileCol; x < rowSpan; x += 16, ++cell) {
                if (cell >= 0 && cell < cellCount) {
                    final int tile = this.bgTileIds[cell];
                    final boolean lit = revealAll || this.active[cell];
                    if (!isSpecialChar(tile)) {
                        this.drawSprite(lit, tile, cell, true, offsetX + x, offsetY + y, this.bgShades[cell]);
                    }
                }
            }
        }
        if (drawUnits) {
            this.drawUnitsLayer(2);
        }
        this.graphics.translate(0, 0);
        this.graphics.setClip(0, 0, 240, 320);
        fillRect(0, 0, 240, 0, 0);
        fillRect(0, viewHeight, 240, 0, 0);
        // Colour bands along the top and bottom edges
        drawColorBands(0, -4, 240, 13408563, 10053120, 0);
        drawColorBands(0, 319, 240, 0, 10053120, 13408563);
        if (this.gameVars[68] > 0) {
            this.drawTitleBanner(this.getText(this.dataChars2[this.getDataValue(31) + (this.getDataValue(32) - 1) * 5 + 4]), 4);
        }
    }
	
	private final void drawUnitsLayer(final int layer) {
        if (layer == 1) {
            boolean swapped = true;
            int last = this.dialogIndex - 1;
            while (swapped) {
                swapped = false;
                // Bubble sort by bottom edge, so units lower on screen are drawn later and appear
                // in front. Slot 0 is excluded, and strict > keeps equal units in their order.
                // Layer 2 reuses the order sorted in the layer-1 pass.
                for (int k = 1; k < last; ++k) {
                    final int first = this.drawOrder2[k];
                    final int second = this.drawOrder2[k + 1];
                    if (this.listC[first] > this.listC[second]) {
                        swapped = true;
                        final int tmp = this.drawOrder2[k];
                        this.drawOrder2[k] = this.drawOrder2[k + 1];
                        this.drawOrder2[k + 1] = tmp;
                    }
                }
                --last;
            }
        }
        for (int k = 1; k < this.dialogIndex; ++k) {
            if (this.grid[9][this.drawOrder2[k]] == layer) {
                this.drawUnit(this.drawOrder2[k]);
            }
        }
    }
	
	private final void drawHud() {
        fillRectBox(0, 256, 240, 47, true);
    }
	
	private final byte getTileType(final int x, int y) {
        final int cell;
        // Out-of-map cells report type 1.
        if ((cell = (y >> 4) * this.bonusCount + (x >> 4)) < 0 || cell >= this.mapHeightCodes.length) {
            return 1;
        }
        y = this.mapHeightCodes[cell];
        return (byte)y;
    }
	
	private final int findCollidingUnit(final int unit, final int direction) {
        final int[] layers = this.grid[9];
        switch (direction) {
            case 1: {
                for (int other = 1; other < this.dialogIndex; ++other) {
                    // Stacked neighbours are detected by a fixed 24-pixel vertical step rather
                    // than by unitHeights. Returns 0 when no unit qualifies, because loops start
                    // at 1. Units with grid[8] of 0, or on another layer, are ignored.
                    if (other != unit && this.grid[8][other] != 0 && layers[other] == layers[unit] && this.listB[unit] < this.listB[other] + this.unitWidths[other] && this.listB[unit] + this.unitWidths[unit] > this.listB[other] && this.listC[unit] - 24 == this.listC[other]) {
                        return other;
                    }
                }
                break;
            }
            case 2: {
                for (int other = 1; other < this.dialogIndex; ++other) {
                    if (other != unit && this.grid[8][other] != 0 && layers[other] == layers[unit] && this.listB[unit] < this.listB[other] + this.unitWidths[other] && this.listB[unit] + this.unitWidths[unit] > this.listB[other] && this.listC[unit] == this.listC[other] - 24) {
                        return other;
                    }
                }
                break;
            }
            case 3: {
                for (int other = 1; other < this.dialogIndex; ++other) {
                    // Left or right contact means the edges touch exactly and the two units
                    // overlap vertically within 24 pixels.
                    if (other != unit && this.grid[8][other] != 0 && layers[other] == layers[unit] && this.listC[unit] - 24 < this.listC[other] && this.listC[unit] > this.listC[other] - 24 && this.listB[unit] == this.listB[other] + this.unitWidths[other]) {
                        return other;
                    }
                }
                break;
            }
            case 4: {
                for (int other = 1; other < this.dialogIndex; ++other) {
                    if (other != unit && this.grid[8][other] != 0 && layers[other] == layers[unit] && this.listC[unit] - 24 < this.listC[other] && this.listC[unit] > this.listC[other] - 24 && this.listB[unit] + this.unitWidths[unit] == this.listB[other]) {
                        return other;
                    }
                }
                break;
            }
        }
        return 0;
    }
	
	private final int getFacingFrame(final int slot, final boolean alternate) {
        final int[] masks = { 8, 4, 2, 1, 262144, 131072, 524288, 65536 };
        final int[] framesA = { 25, 24, 22, 23, 26, 27, 30, 16 };
        final int[] framesB = { 19, 18, 16, 17, 20, 21, 28, 29 };
        final int flags = this.unitStats[56 + slot];
        int frame = 0;
        // When mask bit 524288 is set, one fixed frame is used for every direction.
        if ((flags & masks[6]) == 0) {
            for (int k = 0; k < masks.length; ++k) {
                this.flagOffsets[k] = -1;
                if ((flags & masks[k]) != 0x0) {
                    this.flagOffsets[k] = (alternate ? framesA[k] : framesB[k]);
                }
            }
            final int picked;
            // Bits 0 to 4 of directionBits, divided by 4, select one of 8 directions. For example,
            // 0x0C gives index 3, which is mask 1 and frame 23 or 17. A direction with no flag
            // falls back to unitStats[98 + slot].
            if ((picked = this.flagOffsets[(this.directionBits & 0x1F) >> 2]) == -1) {
                return this.unitStats[98 + slot];
            }
            frame = picked;
        }
        else {
            frame = (alternate ? framesA[6] : framesB[6]);
        }
        return frame;
    }
	
	private final boolean isPassable(final int x, final int y, final int layer) {
        final int tileX = x >> 4;
        final int tileY = y >> 4;
        // Cells outside the map are never passable. Bit 0 of the tile's flag byte decides the
        // rest. Layer 1 checks fgTileIds, and any other layer checks bgTileIds.
        if (tileX < 0 || tileY < 0 || tileX >= this.bonusCount || tileY >= this.mapHeight) {
            return false;
        }
        if (layer == 1) {
            if ((this.flagBytes[this.fgTileIds[tileY * this.bonusCount + tileX]] & 0x1) != 0x0) {
                return true;
            }
        }
        else if ((this.flagBytes[this.bgTileIds[tileY * this.bonusCount + tileX]] & 0x1) != 0x0) {
            return true;
        }
        return false;
    }
	
	private final void loadTriggers(final int stage) {
        this.triggers = null;
        // Stage entries are 5 chars each, starting at value 31, and stage is 1-based. Slot +1
        // points to the trigger list; renderScene reads the title text id from slot +4.
        int pos = this.dataChars2[this.getDataValue(31) + (stage - 1) * 5 + 1];
        this.gameVars[63] = this.dataChars2[pos];
        ++pos;
        if (this.gameVars[63] > 0) {
            this.triggers = new int[this.gameVars[63] * 7];
            int base = 0;
            for (int k = 0; k < this.gameVars[63]; ++k) {
                // Each trigger is stored as 4 chars. Char 0 holds x1 (low byte) and y1, char 1
                // holds x2 and y2, char 2 holds owner (low byte) and kind, and char 3 holds the
                // script id.
                this.triggers[base + 0] = (this.dataChars2[pos + 2] & 0xFF);
                this.triggers[base + 2] = (this.dataChars2[pos] & 0xFF);
                this.triggers[base + 4] = (this.dataChars2[pos + 1] & 0xFF);
                this.triggers[base + 3] = extractSecondByte(this.dataChars2[pos]);
                this.triggers[base + 5] = extractSecondByte(this.dataChars2[pos + 1]);
                this.triggers[base + 6] = this.dataChars2[pos + 3];
                this.triggers[base + 1] = extractSecondByte(this.dataChars2[pos + 2]);
                base += 7;
                pos += 4;
            }
        }
    }
	
	private final void loadPaletteResource(final int[] tileOffsets, final int set, final int part) throws IOException {
        byte resourceId = 0;
        // -1 means this part has no overlay resource.
        if ((resourceId = this.charData[set][part]) == -1) {
            return;
        }
        final String path = new StringBuffer().append("/bm").append(resourceId).toString();
        final InputStream stream = this.getClass().getResourceAsStream(path);
        // Skips a 4-byte header.
        stream.read();
        stream.read();
        stream.read();
        stream.read();
        for (int k = 0; k < 256; ++k) {
            final int tile = stream.read() & 0xFF;
            this.bgTileIndexA[k] = tile;
            final int attr = stream.read() & 0xFF;
            if (tileOffsets != null) {
                // The low attribute nibble × 16 becomes the tile's offset, and the high nibble
                // selects a colour from drawOrder. For example, 0x23 gives offset 48 and colour
                // entry 2.
                tileOffsets[tile] = ((attr & 0xF) << 4);
            }
            this.bgColorA[k] = this.drawOrder[attr >> 4];
        }
        for (int k = 0; k < 256; ++k) {
            final int tile = stream.read() & 0xFF;
            this.bgTileIndexB[k] = tile;
            final int attr = stream.read() & 0xFF;
            if (tileOffsets != null) {
                tileOffsets[tile] = ((attr & 0xF) << 4);
            }
            this.bgColorB[k] = this.drawOrder[attr >> 4];
        }
        stream.close();
    }
	
	private final void loadMapData(final InputStream stream, final int set, final int[] tileOffsets) throws Exception {
        // When the set's first entry is -1, no overlay resource is loaded for the set.
        if (this.charData[set][0] != -1) {
            for (int k = 0; k < this.charData[set].length; ++k) {
                this.loadPaletteResource(tileOffsets, set, k);
            }
        }
        // The map header is width and height bytes, followed by two ignored bytes.
        this.bonusCount = (stream.read() & 0xFF);
        this.mapHeight = (stream.read() & 0xFF);
        stream.read();
        stream.read();
        for (int cell = 0; cell < this.bonusCount * this.mapHeight; ++cell) {
            final int tile = stream.read() & 0xFF;
            this.fgTileIds[cell] = tile;
            final int attr = stream.read() & 0xFF;
            tileOffsets[tile] = ((attr & 0xF) << 4);
            this.countsA[cell] = this.drawOrder[attr >> 4];
        }
        for (int cell = 0; cell < this.bonusCount * this.mapHeight; ++cell) {
            final int tile = stream.read() & 0xFF;
            this.bgTileIds[cell] = tile;
            final int attr = stream.read() & 0xFF;
            tileOffsets[tile] = ((attr & 0xF) << 4);
            this.bgShades[cell] = this.drawOrder[attr >> 4];
        }
        // Four 2-bit height codes are packed into each byte
        for (int cell = 0; cell < this.bonusCount * this.mapHeight; cell += 4) {
            int packed = (byte)stream.read();
            this.mapHeightCodes[cell] = (byte)(packed & 0x3);
            packed >>= 2;
            this.mapHeightCodes[cell + 1] = (byte)(packed & 0x3);
            packed >>= 2;
            this.mapHeightCodes[cell + 2] = (byte)(packed & 0x3);
            packed >>= 2;
            this.mapHeightCodes[cell + 3] = (byte)(packed & 0x3);
        }
    }
	
	private final void loadColorTables() throws Exception {
        final InputStream stream = this.getClass().getResourceAsStream("/p");
        for (int table = 0; table < 4; ++table) {
            for (int k = 0; k < 256; ++k) {
                final short rgb = (short)(readShort(stream) | 0xF000);
                // Each 16-bit little-endian entry holds 4-bit R, G and B. Each nibble becomes the
                // high half of an 8-bit channel, so 0x0F80 gives 0xFFF08000. The 0xF000 OR only
                // touches bits that are never read.
                this.colorFrames[table][k] = (0xFF000000 | (rgb >> 8 & 0xF) << 16 << 4 | (rgb >> 4 & 0xF) << 8 << 4 | (rgb & 0xF) << 4);
            }
        }
        for (int table = 0; table < 2; ++table) {
            for (int k = 0; k < 256; ++k) {
                final short rgb = (short)(readShort(stream) | 0xF000);
                this.animFrames[table][k] = (0xFF000000 | (rgb >> 8 & 0xF) << 16 << 4 | (rgb >> 4 & 0xF) << 8 << 4 | (rgb & 0xF) << 4);
            }
        }
        for (int table = 0; table < 2; ++table) {
            for (int k = 0; k < 256; ++k) {
                final short rgb = (short)(readShort(stream) | 0xF000);
                this.actionColors[table][k] = (0xFF000000 | (rgb >> 8 & 0xF) << 16 << 4 | (rgb >> 4 & 0xF) << 8 << 4 | (rgb & 0xF) << 4);
            }
        }
        stream.close();
    }
}
