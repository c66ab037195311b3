package srpg.save;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameSession extends GameCanvas implements Runnable {
    private final byte[][] byteTables;
    private final short[] shortTable;
    private final byte[][] byteRows;
    private final byte[][] attackDamageTable;
    private final int[][][] spriteFrames;

    boolean paused;

    private boolean isBattleOver;
    private boolean isRedrawNeeded;
    private boolean hasSave;

    private Image[] battleImages;
    private Image[] spriteImages;
    private int[] unitStats;
    private Image cursorImage;

    private Image[] cachedImages;
    private boolean[] cacheUsed;
    private int[] cacheKeysA;
    private int[] cacheKeysB;

    private Image barImage;
    Image backImage;

    private int[] effectSlots;
    String statusText;

    private int[] addressTable;
    short[][] levelData;
    int[][] intTable;

    byte[] byteData;
    short[][] altLevelData;
    int[][] altIntTable;
    private int[][] grid;

    private int[] gameVars;

    public int state;

    private int[] buffer16;

    private int fadeLevel;

    private int command;

    private byte[] alphabet;

    private Image[] iconImages;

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

    private int[] menuItems;
    private int[][] actionCounters;

    private static Player[] musicPlayers;

    private byte[] kinds;
    private short[] kindValues;

    private char[] dataChars;
    private int[] drawOrder2;
    private int[][] animFrames;
    private int[][] actionColors;
    private int[] fgTileIds;
    private int[] bgTileIds;
    private byte[] flagBytes;
    private byte[] mapHeightCodes;
    private int[][] colorFrames;
    private boolean[] blockedTiles;
    private boolean[] active;
    private int[] countsA;
    private int[] bgShades;
    private byte[] eventScripts;
    private int dialogIndex;
    private byte[] bytes20;
    private short[] dialogSpeakers;
    private byte[] bytesW;
    private int[][] animSequences;
    private int[] unitHeights;
    private int[][] actionQueues;
    private int[] unitWidths;
    private int[] listB;
    private int[] listC;
    private int[] choices;
    byte[] dataBytes;
    int[] dataInts;
    char[] textChars;
    private int trailerFirst;
    private int[] buffer48;
    private byte[] scriptBytes;
    private char[] dataChars2;
    private int trailerThird;
    private int trailerFourth;
    private int[] buffer128;
    private int trailerSecond;

    /**
     * Runs at start-up. dataChars2 must be read from "/s" before runScript and before the gather
     * of entry 23, which builds dataChars from it.
     */
    private final void loadGameData() throws Exception {
        setScene(0);
        this.gameVars[57] = -1;
        this.gameVars[66] = 24;
        this.effectSlots = new int[96];
        this.buffer16 = new int[16];
        this.colorFrames = new int[4][256];
        this.animFrames = new int[2][256];
        this.actionColors = new int[2][256];
        this.unitStats = new int[220];
        setScene(5);
        this.fgTileIds = new int[2252];
        this.bgTileIds = new int[2252];
        this.countsA = new int[2252];
        this.bgShades = new int[2252];
        this.blockedTiles = new boolean[2252];
        this.active = new boolean[2252];
        this.mapHeightCodes = new byte[2252];
        this.flagBytes = new byte[256];
        setScene(15);
        loadColorTables();
        loadResources();
        setScene(45);
        // "/r": entry count, row offsets, then per row a byte and pairs of packed shorts
        InputStream resourceStream = getClass().getResourceAsStream("/r");
        int numEntries = resourceStream.read() & 0xff;
        this.byteData = new byte[numEntries];
        int[] offsets = new int[numEntries + 1];
        for(int row = 0; row < numEntries; row++) {
            offsets[row] = readShort(resourceStream);
        }
        short total = readShort(resourceStream);
        offsets[numEntries] = total;

        // These outer arrays are sized by the total, but only the first numEntries rows are
        // filled.
        this.altLevelData = new short[total][];
        this.levelData = new short[total][];
        this.altIntTable = new int[total][];
        this.intTable = new int[total][];
        int[] shifts = {0, 5, 2, 7, 1, 5, 3, 4};
        for(int row = 0; row < numEntries; row++) {
            // Row lengths come from consecutive offsets, and the last offset is the total read
            // after them. A row of length 0 keeps null arrays.
            int rowLen = offsets[row+1] - offsets[row];
            byteData[row] = (byte)resourceStream.read();
            if(rowLen > 0) {
                altLevelData[row] = new short[rowLen];
                altIntTable[row] = new int[rowLen];
                levelData[row] = new short[rowLen];
                intTable[row] = new int[rowLen];
                for(int col = 0; col < rowLen; col++) {
                    // low 9 bits hold the value, top 4 bits index the shift table
                    int packed = readShort(resourceStream) & 0xffff;
                    this.altLevelData[row][col] = (short)(packed & 511);
                    // shifts has eight entries, so the top four bits of every packed short must be
                    // 0 to 7.
                    this.altIntTable[row][col] = shifts[packed >> 12];
                    packed = readShort(resourceStream) & 0xffff;
                    this.levelData[row][col] = (short)(packed & 511);
                    this.intTable[row][col] = shifts[packed >> 12];
                }
            }
        }
        int[] extra = new int[resourceStream.read()];
        for(int idx = 0; idx < extra.length; idx++) {
            extra[idx] = readShort(resourceStream);
        }
        int kindCount = resourceStream.read();
        kinds = new byte[kindCount];
        kindValues = new short[kindCount];
        for(int t = 0; t < kindCount; t++) {
            kinds[t] = (byte)resourceStream.read();
            // One byte per kind is read and discarded.
            resourceStream.read();
            kindValues[t] = readShort(resourceStream);
        }
        setScene(50);
        resourceStream.close();
        buffer48 = new int[48];
        buffer128 = new int[128];
        setScene(90);
        InputStream soundStream = getClass().getResourceAsStream("/s");
        int ch;
        // Both sections of "/s" start with an unsigned 16-bit count. A zero count leaves that
        // array null.
        if((ch = readShort(soundStream) & 0xffff) > 0) {
            scriptBytes = new byte[ch];
            for (int c = 0; c < ch; c = c + 1) {
                scriptBytes[c] = (byte)soundStream.read();
            }
        }
        if((ch = readShort(soundStream) & 0xffff) > 0) {
            dataChars2 = new char[ch];
            for(int c = 0; c < ch; c++) {
                dataChars2[c] = (char)readShort(soundStream);
            }
        }
        soundStream.close();
        listB = new int[20];
        listC = new int[20];
        actionQueues = new int[20][];
        for(int k = 0; k < 20; k++) {
            actionQueues[k] = new int[16];
        }
        for(int k = 0; k <= 10; k++) {
            // grid must already hold at least 11 rows. Only rows 0 to 10 get 20 ints here.
            grid[k] = new int[20];
        }
        unitWidths = new int[20];
        unitHeights = new int[20];
        animSequences = new int[20][];
        eventScripts = new byte[20];
        bytes20 = new byte[20];
        dialogSpeakers = new short[20];
        bytesW = new byte[20];
        drawOrder2 = new int[20];
        dialogIndex = 1;
        bytes20[0] = 1;
        grid[8][0] = 1;
        dataInts = new int[256];
        dataBytes = new byte[256];
        System.gc();
        setScene(95);
        runScript();
        // entry 23 lists (start, length) pairs of chars to gather into one table
        int offset = getDataValue(23);
        char entryCount = dataChars2[offset];
        offset += 1;
        int pos = offset;
        int len = 0;
        // The first pass only sums the lengths so dataChars can be sized before copying. With
        // pairs (10,3) and (40,2), dataChars gets 5 + 4 = 9 chars.
        for(int i = 0; i < entryCount; ++i) {
            len += dataChars2[pos + 1];
            pos += 2;
        }
        dataChars = new char[len + 4];
        int cursor = offset;
        int dstPos = 0;
        for(int j = 0; j < entryCount; ++j) {
            int srcStart = dataChars2[cursor] & 0xFFFF;
            char srcLen = dataChars2[cursor + 1];
            for(int k = 0; k < srcLen; ++k) {
                dataChars[dstPos] = dataChars2[srcStart + k];
                ++dstPos;
            }
            cursor += 2;
        }
        // The four extra slots reserved above take the trailer values right after the gathered
        // chars.
        dataChars[dstPos] = (char)trailerFirst;
        dataChars[dstPos + 1] = (char)trailerSecond;
        dataChars[dstPos + 2] = (char)trailerThird;
        dataChars[dstPos + 3] = (char)trailerFourth;
        addressTable = new int[100];
        for(int i1 = 2; i1 < addressTable.length; ++i1) {
            // Shift binds after the product, so each step adds (i1-1)^2 * 64 plus the previous
            // entry divided by i1. Entry 2 is 0 + 64 + 0 = 64, and entry 3 is 64 + 256 + 21 = 341.
            addressTable[i1] = addressTable[i1 - 1] + ((i1 - 1) * (i1 - 1) << 6) + addressTable[i1 - 1] / i1;
        }
        // This override comes after the loop, so entries 3 onward stay built on 64, not 149.
        addressTable[2] = 149;
        playMusic();
        setScene(100);
        loadTiles();
        loadIcons();
        isBattleOver = true;
        return;
    }

    private final void loadTiles() {
        this.battleImages = new Image[3];
        this.spriteImages = new Image[6];
        int i = 0;
        try {
            // One try covers every load, so the first image that fails leaves itself and all later
            // images, including cursorImage and barImage, null.
            while (i < this.battleImages.length) {
                this.battleImages[i] = Image.createImage(new StringBuffer().append("/bah").append(i).append(".png").toString());
                i++;
            }
            // Index 0 of spriteImages is never loaded.
            for (int i2 = 1; i2 < this.spriteImages.length; i2++) {
                this.spriteImages[i2] = Image.createImage(new StringBuffer().append("/b").append(i2).append(".png").toString());
            }
            this.cursorImage = Image.createImage("/bah.png");
            this.barImage = Image.createImage("/bam.png");
        } catch (IOException e) {
        }
    }

    private final void loadIcons() {
        this.iconImages = new Image[5];
        int i = 0;
        try {
            while (i < 5) {
                // Files are numbered from 1, so iconImages[0] comes from "/i1.png". A failure
                // stops the remaining loads.
                this.iconImages[i] = Image.createImage(new StringBuffer().append("/i").append(i + 1).append(".png").toString());
                i++;
            }
        } catch (IOException e) {
        }
    }

    private final void playMusic() {
        // The players are static, so they are created once and reused by later sessions. A player
        // that fails to load stays null.
        if (musicPlayers != null) {
            return;
        }
        musicPlayers = new Player[6];
        for (int i = 0; i < 6; i++) {
            try {
                musicPlayers[i] = Manager.createPlayer(getClass().getResourceAsStream(new StringBuffer().append("/s").append(i).append(".mid").toString()), "audio/midi");
                musicPlayers[i].realize();
                setScene(95 + i);
            } catch (Exception e) {
            }
        }
    }

    private final void ensureCache() {
        if (this.cachedImages == null) {
            // Created only on first use, with 64 slots, each with two keys and a used flag.
            this.cachedImages = new Image[64];
            this.cacheKeysA = new int[64];
            this.cacheKeysB = new int[64];
            this.cacheUsed = new boolean[64];
        }
    }

    // Unpacks 5-bit codes from value into chars via the alphabet table.
    private void writeChars(int value, char[] chars, int pos, int count) {
        for(int i = 0; i < count; ++i) {
            // Shift binds tighter than the mask, so char i comes from bits 5i to 5i+4 of value.
            // alphabet needs at least 32 entries, and a 32-bit value holds six full codes.
            chars[pos] = (char)alphabet[value >>> (i * 5) & 31];
            ++pos;
        }
    }

    /**
     * These group tests use half-open ranges that touch but never overlap: 1-2, 3-4, 5-6, 7-9,
     * 10-12 and 13-15.
     */
    private static boolean isGroupThree(int code) {
        return code >= 3 && code < 5;
    }

    private static boolean isGroupFour(int code) {
        return code >= 5 && code < 7;
    }

    private static boolean isGroupTwo(int code) {
        return code >= 1 && code < 3;
    }

    private static boolean isGroupEleven(int code) {
        return code >= 10 && code < 13;
    }

    private static boolean isGroupFourteen(int code) {
        return code >= 13 && code < 16;
    }

    private static boolean isGroupEight(int code) {
        return code >= 7 && code < 10;
    }

    private static boolean isSpecialChar(int code) {
        return code == 126 || code == 127 || code == 254 || code == 255;
    }

    private void addItem(int itemId, int amount) {
        int slot = 0;
        // Item id 0 marks an empty slot, so it is never stored.
        if(itemId == 0) {
            return;
        }
        int quantity = 0;
        for(slot = 0; slot < 120; ++slot) {
            int entry = readTableByteB(slot);
            if(entry == 0) {
                quantity = amount;
                break;
            }
            if((entry & 0xff) == itemId) {
                quantity = extractSecondByte(entry) + amount;
                break;
            }
        }
        // Quantity is capped at 99, so 95 held plus 10 added stores 99. The item id sits in the
        // low byte and the quantity from bit 8 up.
        quantity = quantity > 99 ? 99 : quantity;
        this.setRecordField(slot, itemId | quantity << 8);
    }

    private boolean consumeItem(int itemId, int amount, boolean check) {
        for(int slot = 0; slot < 120; ++slot) {
            int entry = readTableByteB(slot);
            if((entry & 0xff) == itemId) {
                int count = extractSecondByte(entry);
                // Only the first slot holding the item is considered. If it holds too few, the
                // result is false without searching further. With check set, nothing is changed.
                if(amount <= count && count > 0) {
                    if(check) {
                        return true;
                    }
                    int r = count - amount;
                    if(r <= 0) {
                        setRecordField(slot, 0);
                        int shift = slot;
                        // Removing an entry shifts each following entry down one slot until an
                        // empty one is reached. This keeps occupied slots contiguous, which
                        // addItem relies on when it stops at the first empty slot.
                        while(shift < 119) {
                            int nextEntry = readTableByteB(shift + 1);
                            if((nextEntry & 0xff) == 0) {
                                setRecordField(shift, 0);
                                return true;
                            }
                            setRecordField(shift, nextEntry);
                            ++shift;
                        }
                        return true;
                    }
                    setRecordField(slot, itemId | r << 8);
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    // Maps soft keys, game keys and keypad digits to action codes.
    private static int mapKeyToAction(int key) {
        // Keypad digits use their ASCII codes: 50, 56, 52 and 54 give 1 to 4, 53 gives 5 and 42
        // (star) gives 8. Unlisted keys give 0.
        switch(key) {
            case -11:
            case -7:
            case 22:
                return 6;
            case -6:
            case -5:
            case 21:
            case 23:
            case 53:
                return 5;
            case -4:
            case 5:
            case 54:
                return 4;
            case -3:
            case 2:
            case 52:
                return 3;
            case -2:
            case 6:
            case 56:
                return 2;
            case -1:
            case 1:
            case 50:
                return 1;
            case 42:
                return 8;
            default:
                return 0;
        }
    }

    protected final void keyPressed(int key) {
        fadeLevel = GameSession.mapKeyToAction(key);
        GameSession.animTick = fadeLevel;
        // The sound plays only for actions 1 to 4 and only when state is not 0.
        if (state != 0 && GameSession.animTick >= 1 && GameSession.animTick <= 4) {
            playSound((byte)4, 1, 6);
        }
    }

    protected final void keyReleased(int key) {
        int action = GameSession.mapKeyToAction(key);
        // Keys that map to action 0 never set the redraw flag.
        if (action != 0) {
            isRedrawNeeded = true;
        }
    }

    /**
     * Reads record 1 of "s_mask" and never creates the store. Fields must be read in the exact
     * order and widths they were written: int, short, byte, two shorts, the grouped chars, then
     * one short. Any exception closes the store and returns false.
     */
    private final boolean loadSaveData(int offset) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("s_mask", false);
            byte[] data = store.getRecord(1);
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            gameVars[5] = dis.readInt();
            setRecordChar(34, dis.readShort());
            setRecordChar(32, 0);
            setRecordChar(10, dis.readByte());
            // hasSave is set before the remaining reads, so a later failure still leaves it true,
            // along with the fields already restored.
            hasSave = true;
            gameVars[36] = dis.readShort();
            gameVars[37] = dis.readShort();
            // offset points at a group count followed by (start, length) pairs, the same layout
            // loadGameData gathers for entry 23.
            char groupCount = dataChars2[offset];
            ++offset;
            for(int g = 0; g < groupCount; ++g) {
                int start = dataChars2[offset] & 0xffff;
                char len = dataChars2[offset + 1];
                for(int c = 0; c < len; ++c) {
                    dataChars2[start + c] = (char)dis.readShort();
                }
                offset += 2;
            }
            setRecordChar(52, dis.readShort());
            dis.close();
            bais.close();
            store.closeRecordStore();
            return true;
        }
        catch(Exception e) {
            if(store != null) {
                try {
                    store.closeRecordStore();
                }
                catch(Exception exception) {}
            }
            return false;
        }
    }

    private void markReachable(int unit) {
        int moveMask = readUnitValue(unit, 9) << 16;
        int ep = moveMask | readUnitValue(unit, 10) & 0xFFFF;
        // The bound and findLevel(ep) are evaluated again on every pass, though neither depends on
        // slot.
        for(int slot = 0; slot < dataChars2[readUnitValue(unit, 11)]; ++slot) {
            int batk = readTableByteAt(unit, slot);
            int fm = findLevel(ep);
            // A slot is cut down to its low byte only when extractSecondByte gives a value from 1
            // up to the level found for ep.
            if(extractSecondByte(batk) > 0 && extractSecondByte(batk) <= fm) {
                setRecordSlot(unit, slot, batk & 0xFF);
            }
        }
    }

    private void buildList(int unit, int group) {
        char[] groupFilter = new char[]{161, 168, 0, 0};
        char[] flagMask = new char[]{256, 768, 1280, 1280};
        int flags = 0;
        // Groups 2 and 3 have no flag source. A zero flags value turns off the test on bits 4 to
        // 7.
        if(groupFilter[group] != 0) {
            flags = unitStats[groupFilter[group] + unit];
        }
        int mask = flagMask[group];
        // slot 0 of the list stays empty
        int count = 1;
        for(int i = 0; i < 120; ++i) {
            int idx = readTableByteB(i) & 0xFF;
            int it = getShortValue(idx, 2);
            // This filter must match the one in the second pass exactly, or menuItems ends up
            // larger than the entries written into it.
            if((it & 0x8000) != 0 || (it & 0xF00) != mask || flags != 0 && (it & 0xF0 & flags) == 0) continue;
            ++count;
        }
        menuItems = new int[count];
        int menuIdx = 1;
        for(int i = 0; i < 120; ++i) {
            int idx = readTableByteB(i) & 0xFF;
            int it = getShortValue(idx, 2);
            if((it & 0x8000) != 0 || (it & 0xF00) != mask || flags != 0 && (it & 0xF0 & flags) == 0) continue;
            menuItems[menuIdx] = idx;
            ++menuIdx;
        }
    }

    /**
     * Draws one frame of menu type 0 to 4 and applies this.command to the cursor state kept in
     * actionCounters[menu]. It returns the cursor index on confirm, -1 when nothing was chosen or
     * the entry is not selectable, and -2 on command 6.
     */
    private final int runMenu(int menu, int start) {
        int count = 0;
        int width = 228;
        int x0 = 4;
        int y0 = 28;
        int height = 0;
        int headerY = 1;
        boolean clickedGood = false;
        int[] lc = actionCounters[menu];
        int cIdx = lc[0];
        int headerHeight = 272;
        int visibleRows = 13;
        int drawQuad = 24;
        switch(menu) {
            case 0: {
                count = dataChars2[start++];
                break;
            }
            case 1: {
                count = 120;
                break;
            }
            case 2: {
                y0 = 67;
                drawQuad = 67;
                headerHeight = 231;
                visibleRows = 11;
                start = readUnitValue(start, 11);
                count = dataChars2[start];
                ++start;
                break;
            }
            case 3: {
                width = 0;
                for(int i = 0; i < dataChars2[start]; ++i) {
                    int w;
                    if((w = 18 * dataChars2[dataChars2[start + i + 1]]) <= width) continue;
                    width = w;
                }
                count = dataChars2[start++];
                // Up to 13 entries fit without a scroll gauge. headerY 0 turns the gauge off and
                // narrows the box border from 14 to 8.
                if(count <= 13) {
                    visibleRows = count;
                    headerY = 0;
                }
                headerHeight = visibleRows * 20;
                // Subtraction binds before the shift, so this centres the box: a width of 90 gives
                // x0 = 75.
                x0 = 240 - width >> 1;
                y0 = 320 - headerHeight >> 1;
                this.fillRectBox(x0 - 4, y0 - 4, width + (headerY != 0 ? 14 : 8), headerHeight + 8, true);
                break;
            }
            case 4: {
                width = 165;
                x0 = 4;
                y0 = 145;
                drawQuad = 143;
                count = this.menuItems.length;
                visibleRows = 7;
                headerHeight = 140;
                if(count <= 7) {
                    headerY = 0;
                }
                this.fillRectBox(0, 142, 174, 161, true);
            }
        }
        // lc[0] is the cursor row and lc[1] the first visible row, and the window moves just
        // enough to contain the cursor. With cIdx 15 and 13 rows, a top of 2 becomes 3, showing
        // rows 3 to 15.
        if(lc[1] <= cIdx - visibleRows) {
            lc[1] = cIdx - visibleRows + 1;
        } else if(lc[1] > cIdx) {
            lc[1] = cIdx;
        }
        // The top is then kept between 0 and count - visibleRows.
        if(lc[1] <= 0) {
            lc[1] = 0;
        } else if(lc[1] > count - visibleRows) {
            lc[1] = count - visibleRows;
        }
        this.setCursorPos(1, menu == 3 ? 0 : 2);
        this.drawStatusIcons();
        int i = 0;
        while(i < visibleRows) {
            int idx;
            if((idx = lc[1] + i) >= count) {
                // A cursor past the last entry counts as not selectable, just like a row drawn
                // with colour 12632256.
                if(cIdx >= count) {
                    clickedGood = true;
                }
                break;
            }
            if(idx == cIdx) {
                this.drawTabHeader(x0, y0, width);
            }
            char itemId = this.dataChars2[start + idx];
            int detail1 = 0;
            int detail2 = 0;
            this.setDrawColor(-1);
            // rows left through "break drawRow" are neither drawn nor advance y0
            drawRow: {
                switch(menu) {
                    case 1: {
                        if(itemId == 0) break drawRow;
                        int flags = getShortValue(itemId & 0xFF, 2);
                        if(this.state == 47) {
                            int qty;
                            if((qty = getShortValue(itemId & 0xFF, 1) & 0xFFFF) == 0) {
                                this.setDrawColor(12632256);
                                if(idx == cIdx) {
                                    clickedGood = true;
                                }
                            }
                            if(qty > 0) {
                                this.drawShadowedText(192, y0, Integer.toString(qty >> 1));
                            }
                        } else if((flags & 0x8000) == 0) {
                            this.setDrawColor(12632256);
                            if(idx == cIdx) {
                                clickedGood = true;
                            }
                        } else if(this.state == 9 && (flags & 0x4000) != 0) {
                            this.setDrawColor(12632256);
                            if(idx == cIdx) {
                                clickedGood = true;
                            }
                        }
                        if(idx == cIdx) {
                            this.gameVars[4] = GameSession.extractSecondByte(itemId);
                        }
                        detail1 = getShortValue(itemId & 0xFF, 0);
                        this.drawShadowedText(224, y0, Integer.toString(itemId >> 8));
                        detail2 = getShortValue(itemId & 0xFF, 6);
                        break;
                    }
                    case 2: {
                        // Entries with a non-zero high byte are neither drawn nor advance y0, but
                        // they still block selection while the cursor is on them.
                        if((itemId & 0xFF00) != 0) {
                            if(idx == cIdx) {
                                clickedGood = true;
                            }
                            break drawRow;
                        }
                        detail1 = readRecordShort(itemId, 0);
                        detail2 = readRecordShort(itemId, 5);
                        int cond = readRecordShort(itemId, 1);
                        int flags = readRecordShort(itemId, 2);
                        int unitIdx = this.gameVars[11];
                        if(this.unitStats[14 + unitIdx] < cond) {
                            this.setDrawColor(12632256);
                            if(idx == cIdx) {
                                clickedGood = true;
                            }
                        } else if(!(this.state != 10 ? true : (flags & 0x4000) == 0)) {
                            this.setDrawColor(12632256);
                            if(idx == cIdx) {
                                clickedGood = true;
                            }
                        }
                        this.drawShadowedText(224, y0, Integer.toString(cond));
                        break;
                    }
                    case 0: {
                        detail1 = getShortValue(itemId, 0);
                        detail2 = getShortValue(itemId, 6);
                        int cost = getShortValue(itemId, 1) & 0xFFFF;
                        if(cost > this.gameVars[5] || this.choices[idx] >= 99) {
                            this.setDrawColor(12632256);
                            if(idx == cIdx) {
                                clickedGood = true;
                            }
                        }
                        this.drawShadowedText(192, y0, Integer.toString(cost));
                        this.drawShadowedText(224, y0, Integer.toString(this.choices[idx]));
                        break;
                    }
                    case 3: {
                        detail1 = itemId;
                        break;
                    }
                    case 4: {
                        if(idx == 0) {
                            detail1 = (char)this.dataChars2[this.getDataValue(7)];
                            break;
                        }
                        detail1 = getShortValue(this.menuItems[idx], 0);
                        detail2 = getShortValue(this.menuItems[idx], 6);
                        if(this.gameVars[33] != 0 && this.gameVars[33] != 1) break;
                        int unitIdx = this.gameVars[33];
                        int unitIdx0 = this.gameVars[49];
                        int unitStart = this.readTableByteA(unitIdx0);
                        int unitOff = this.readUnitValue(unitStart, 12 + unitIdx);
                        int want = getShortValue(unitOff, 3);
                        int got = getShortValue(this.menuItems[idx], 3);
                        if(want > got) {
                            this.setDrawColor(0xFF0000);
                            break;
                        }
                        if(want >= got) break;
                        this.setDrawColor(65280);
                        break;
                    }
                }
                this.drawTextById(x0, y0, detail1);
                if(idx == cIdx) {
                    this.drawMessage(detail2);
                }
                y0 += 20;
            }
            ++i;
        }
        if(headerY != 0) {
            this.drawGauge(x0 + width, drawQuad, headerHeight, count, visibleRows, lc[1]);
        }
        if(menu == 0 || this.state == 9) {
            int delta = 0;
            // The money box moves to y 20 once the cursor row's bottom plus 8 reaches the window
            // height. It moves to 279 when the row starts within 28 pixels of the top, and
            // otherwise keeps its last position. With 13 rows (260 pixels), a cursor 12 rows down
            // gives 268 and moves the box.
            if((delta = lc[0] - lc[1]) * 20 + 20 + 8 >= visibleRows * 20) {
                this.gameVars[66] = 20;
            } else if(delta * 20 < 28) {
                this.gameVars[66] = 279;
            }
            this.drawMoneyBox(131, this.gameVars[66]);
        }
        // Commands 1 and 2 move one row, and 3 and 4 move a page of visibleRows. All of them clamp
        // the cursor to 0..count-1.
        if(this.command == 1) {
            --lc[0];
            if(lc[0] < 0) {
                lc[0] = 0;
            }
        } else if(this.command == 2) {
            ++lc[0];
            if(lc[0] >= count) {
                lc[0] = count - 1;
            }
        } else if(this.command == 3) {
            lc[0] -= visibleRows;
            if(lc[0] < 0) {
                lc[0] = 0;
            }
        } else if(this.command == 4) {
            lc[0] += visibleRows;
            if(lc[0] >= count) {
                lc[0] = count - 1;
            }
        } else if(this.command == 5) {
            if(clickedGood) {
                return -1;
            }
            return cIdx;
        }
        if(this.command == 6) {
            return -2;
        }
        return -1;
    }

    /**
     * Per-unit stats sit at fixed bases in unitStats plus the unit index: current values at 7 and
     * 14, their maximums at 126 and 133.
     */
    private boolean applyEffect(int unit, int code, int amount) {
        int ep;
        boolean applied = false;
        // Only codes with bits 8 to 11 equal to 1 act. Such a code returns true even when its low
        // nibble is neither 1 nor 2.
        if((code & 0xF00) == 256) {
            applied = true;
            ep = unitStats[0 + unit];
            if((code & 0xF) == 1) {
                int hp = unitStats[7 + unit];
                // At the maximum, nothing is written and the result is false.
                if(hp == unitStats[126 + unit]) {
                    return false;
                }
                // amount is a share of the maximum in 256ths, so 64 with a maximum of 200 restores
                // 50. The result is then capped at the maximum.
                hp += amount * unitStats[126 + unit] >> 8;
                if(hp > unitStats[126 + unit]) {
                    hp = unitStats[126 + unit];
                }
                this.setRecordEntry(ep, 0, hp);
                unitStats[7 + unit] = hp;
            } else if((code & 0xF) == 2) {
                int mp = unitStats[14 + unit];
                if(mp == unitStats[133 + unit]) {
                    return false;
                }
                mp += amount * unitStats[133 + unit] >> 8;
                if(mp > unitStats[133 + unit]) {
                    mp = unitStats[133 + unit];
                }
                this.setRecordEntry(ep, 1, mp);
                unitStats[14 + unit] = mp;
            }
        }
        return applied;
    }
}
