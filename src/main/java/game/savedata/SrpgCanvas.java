/*
 * Runs a small tile-map role-playing game on a 176×208 full-screen canvas. A game thread (run)
 * loads every resource, then repaints about twenty times a second. On each repaint, paint
 * dispatches on the state field, a screen state machine whose history is kept in stateStack
 * through pushState and popState. Exploration is driven by a bytecode interpreter (runScript and
 * execOp) that reads scriptCode and reads and writes the shared char table dataTable. That table
 * also holds unit records, the inventory, strings and settings, found through readGameData offsets
 * that start at gameVars[65]. Battles keep per-slot figures in unitStats in groups of seven slots,
 * and progress is stored either in a record store or as base-32 text codes.
 */
package game.savedata;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * paint and the key callbacks are synchronized on this canvas, so a key press cannot change
 * heldAction or lastKey while a frame is being painted.
 */
public final class SrpgCanvas extends FullCanvas implements Runnable {
    /**
     * Indexed by stage - 1; run only checks whether a stage's first entry is -1, to choose
     * background music 2 or 3.
     */
    private final byte[][] overlayResources;
    /**
     * One x position per battle slot 0..5; initBattle copies it into unitStats[77 + slot].
     */
    private final short[] battleSlotX;
    /**
     * Pose rows for party slot 0. Row 0 idles on frameTick; rows 1..3 are played once by state 42,
     * whose countdown in gameVars[28] starts at the row length set by prepareAction.
     */
    private final byte[][] firstSlotPoses;
    private final byte[][] otherSlotPoses;
    /**
     * Frame sequences indexed by action and then by direction - 1. Action 0 is used when idle, 1
     * while stepping and 2 by behaviour 6; each entry is a frame index into the class's baseTiles
     * row.
     */
    private final int[][][] spriteFrames;
    private final byte[] rankThresholds;
    private final byte[][] stageTileSets;
    private final byte[][] stagePalettes;
    private final int[] tileTransforms;
    /**
     * Set per stage by loadStage; when false, drawMapTile draws tile ids as stored and leaves the
     * animation counters alone.
     */
    boolean animatedTiles;
    /**
     * Side result of getUnitFrame: true while a status frame is shown, which tells the drawTile
     * call that follows to use paletteA. It is only valid right after that call.
     */
    private boolean hasOverride;
    /**
     * Forces paintScene to redraw every visible cell on the next map frame instead of only the
     * dirty ones.
     */
    private boolean needsRedraw;
    private boolean running;
    private boolean keyWasReleased;
    /**
     * Set by runQueuedAction when unit 1 takes a step and cleared at the start of each map frame;
     * the random encounter op only rolls while it is true.
     */
    private boolean playerMoved;
    /**
     * True when updateCamera changed cameraX or cameraY this frame; state 3 then repaints the
     * whole map.
     */
    private boolean cameraMoved;
    /**
     * Requested by run after a stage load. updateCamera consumes it once to centre the view on the
     * camera target and force a full redraw.
     */
    private boolean recentreCamera;
    /**
     * Turned on by equipment whose effect nibble is 8 and reset by initBattle before the party
     * stats load; it lets drawTargetCursor show an enemy's element icon.
     */
    private boolean showEnemyStatus;
    /**
     * Set by loadGame so that the next loadUnits call places unit 1 at the saved position kept in
     * gameVars[36] and gameVars[37].
     */
    private boolean resumePending;
    private Image[] battleImages;
    private int[] facingFrames;
    private Image[] statusIcons;
    private int[] unitStats;
    private int[] dropItemIds;
    private int[] dropItemCounts;
    private Image hpLabelImage;
    private Image mpLabelImage;
    private Image backBuffer;
    Image background;
    Image cursorImage;
    /**
     * Static flag written by stopSound: true only when it stopped a player that was playing.
     * showNotify therefore resumes sound only when hiding interrupted it.
     */
    private static boolean initialized;
    /**
     * Music index chosen when a stage loads (2 or 3). It is replayed after battles and, now and
     * then, by run while on the map or in dialogue.
     */
    private byte bgmId;
    private DirectGraphics directGraphics;
    /**
     * True only during flushFrame's forced repaint, so paint draws the loading bar instead of the
     * current state.
     */
    private boolean loading;
    /**
     * Twelve slots of eight ints. Slot u holds the main effect of battle unit u and slot u + 6 its
     * overlay layer; drawEffects draws the two together.
     */
    private int[] effectSlots;
    String statusText;
    /**
     * expTable[level] is the total experience needed to reach that level. initGame builds it once,
     * and index 1 stays 0.
     */
    private int[] expTable;
    /**
     * Seven ints per zone, in the order loadEvents fills them; gameVars[63] holds the zone count.
     */
    private int[] eventZones;
    private final Font font;
    private int expOverride;
    private String textScreenTitle;
    /**
     * Per unit class, indexed by frame. baseTiles and baseTransforms give the main 24-pixel tile
     * and its DirectGraphics manipulation; partTiles and partTransforms give the second tile drawn
     * for class sizes 2 and 3.
     */
    short[][] baseTiles;
    int[][] baseTransforms;
    /**
     * Size code per unit class as read from /r; loadUnits and drawActor interpret the values 1, 2
     * and 3.
     */
    byte[] classSizes;
    short[][] partTiles;
    int[][] partTransforms;
    /**
     * Eleven per-map-unit rows indexed [row][unit]: 0 behaviour bits, 1 current frame, 2 palette
     * code, 4 event script, 5 queue head, 6 queue length, 7 sequence index, 8 shown and blocking
     * when non-zero, 9 terrain layer, 10 current action.
     */
    private int[][] unitAttributes;
    /**
     * Shared values addressed by index throughout the class, for example [5] money, [11] the
     * acting battle slot, [57] a pending stage and [65] the base of the game data block read by
     * readGameData.
     */
    private int[] gameVars;
    private Graphics graphics;
    /**
     * Marquee step for drawMessage; each call moves the text 4 pixels to the left.
     */
    private int messageScroll;
    /**
     * Battle intro countdown for state 5, started at 9 by initBattle.
     */
    private int fadeTimer;
    private byte[] spritePixels;
    private byte[] spriteHeights;
    private int[] spriteOffsets;
    private byte[] spriteWidths;
    private byte[] spriteFlags;
    /**
     * Current screen state dispatched by paint. runMenu and startNextTurn also read it to change
     * their behaviour.
     */
    public int state;
    /**
     * History of states for pushState and popState, with 16 entries. Index 0 is never written,
     * because pushState increments the top before storing.
     */
    private int[] stateStack;
    private int stateStackTop;
    /**
     * Incremented once per loop in run and cleared by hideNotify. It drives idle poses, status
     * frame cycling, arrow bobbing and animation that runs every second frame.
     */
    private int frameTick;
    private byte[] tilePixels;
    /**
     * Action of the key currently held. It is cleared only once a mapped key release has been
     * seen, so holding a direction keeps unit 1 walking.
     */
    private int heldAction;
    private Image splashImage;
    // Menu action: 1=up, 2=down, 3=page up, 4=page down, 5=select, 6=back
    private int actionMode;
    private byte[] alphabet;    // base-32 alphabet
    private Random random;
    /**
     * Upload screen that receives the short save code in state 55; while it is shown the state is
     * 54 and run only yields.
     */
    private SaveMenu menu;
    private Image[] bitmapIcons;
    /**
     * Cache of decoded 24×24 tiles with 128 entries, two per hash of the id's low six bits;
     * drawTile allocates it on first use.
     */
    private short[][] spriteCache;
    private boolean[] cacheValid;
    private int[] cachedTileIds;
    private int[] cachedPaletteOffsets;
    /**
     * Index of the player started last. Music uses 0..3 and sound effects use 4 and 5.
     */
    private static byte currentSound;
    /**
     * Static mapped action of the latest key press. paint copies it into actionMode and clears it
     * at the end of every frame.
     */
    public static int lastKey;
    /**
     * Set while a level-up is applied, so that state 52 can show the new-skill banner once the
     * points are assigned.
     */
    private boolean learnedNewSkill;
    /**
     * Points spent on each of the five rows in state 52.
     */
    private int[] pointAllocation;
    /**
     * Each animated tile group has one phase and one tick counter shared by every cell of that
     * group. The tick advances on every drawMapTile call for such a tile, so the cycle speed
     * depends on how many of those tiles are drawn per frame.
     */
    int animPhase3To4;
    int animTick3To4;
    int animPhase5To6;
    int animTick5To6;
    int animPhase1To2;
    int animTick1To2;
    int animPhase10To12;
    int animTick10To12;
    int animPhase13To15;
    int animTick13To15;
    int animPhase7To9;
    int animTick7To9;
    /**
     * Item ids offered by the equipment menu. Index 0 stays 0 and stands for the fixed first row,
     * which removes the item.
     */
    private int[] menuItems;
    /**
     * One cursor per runMenu type 0..4: [0] is the selected index and [1] the first visible row.
     */
    private int[][] menuCursors;
    /**
     * Text of the timed banner shown by state 41.
     */
    private String messageText;
    /**
     * Set by canMove for unit 1 when it may slide up to half a tile sideways to fit a gap.
     */
    private int alignOffsetX;
    private int alignOffsetY;
    private static Player[] sounds;
    /**
     * Percentage shown by the loading bar.
     */
    private int loadProgress;
    /**
     * Raw bytes of /r1, /r2 and so on; stageMapFiles and stageMapOffsets locate each stage inside
     * them.
     */
    private byte[][] mapFiles;
    private byte[] stageMapFiles;
    private short[] stageMapOffsets;
    /**
     * Copy of the starting contents of the dataTable ranges listed at game data entry 23, followed
     * by four script registers. resetStage copies it back to start a new game.
     */
    private char[] textChars;
    /**
     * Order in which map units are drawn. sortAndDrawUnits keeps it sorted by y, and entry 0 stays
     * fixed.
     */
    private int[] unitDrawOrder;
    /**
     * Alternate battle palette, used while getUnitFrame reports a status frame.
     */
    private short[] paletteA;
    /**
     * Two palette banks for map units, portraits and effects; getPaletteBank picks bank 1 for
     * palette groups above 15.
     */
    private short[][] spritePalettes;
    /**
     * Main palette for interface sprites, battle units and digits.
     */
    private short[] palette;
    /**
     * Tile id per map cell for the lower and upper map layers; ids above 128 come from the upper
     * tile set.
     */
    private int[] layer1TileIds;
    private int[] layer2TileIds;
    /**
     * Attribute byte per tile id; bit 0 marks the tile as passable for canPass.
     */
    private byte[] tileAttributes;
    private int mapHeight;
    /**
     * Two-bit terrain layer per map cell, which gives units their layer.
     */
    private byte[] heightCodes;
    /**
     * Four map palette banks; stagePalettes picks one for each tile set.
     */
    private short[][] paletteBank;
    /**
     * Cells to redraw on the next map frame, one array per layer. markActorTiles and animated
     * tiles set them, and clearTileFlags clears them.
     */
    private boolean[] layer1Dirty;
    private boolean[] layer2Dirty;
    private int[] layer1Transforms;
    private int[] layer2Transforms;
    private int mapWidth;
    /**
     * Top-left corner of the view, in map pixels.
     */
    private int cameraX;
    private int cameraY;
    /**
     * Class index per map unit into classSizes and the tile tables.
     */
    private byte[] unitKinds;
    /**
     * Number of map units in use. Unit 0 is the camera focus copy, and loadUnits adds real units
     * from index 1 on.
     */
    private int unitCount;
    /**
     * 1 up, 2 down, 3 left, 4 right, as canMove and updateActor use them.
     */
    private byte[] unitDirections;
    /**
     * Overhead icon per unit as a negated sprite id (0 for none), with its growth step 0..2 in
     * labelSteps.
     */
    private short[] unitLabels;
    private byte[] labelSteps;
    /**
     * Current frame sequence per unit, one of the spriteFrames rows.
     */
    private int[][] animSequences;
    private int[] unitHeights;
    /**
     * Per-unit ring of four queued commands, four ints each: ticks left, command and two
     * arguments.
     */
    private int[][] actionQueues;
    private int[] unitWidths;
    /**
     * Map pixel position per unit. x is the left edge and y the bottom edge, since drawActor draws
     * the 24-pixel tile above it.
     */
    private int[] unitX;
    private int[] unitY;
    /**
     * Decoded 16×16 ARGB 4444 pixels per tile id, for the lower and the upper tile set; null for
     * tiles the map does not use.
     */
    private short[][] lowerTiles;
    private short[][] upperTiles;
    /**
     * Set while an event script started by checkEventZones or a talk action runs, so that no
     * second event starts; cleared when that call returns.
     */
    private boolean eventsDisabled;
    /**
     * Owned count per row of the current shop list, used to grey out rows at 99.
     */
    private int[] choices;
    /**
     * Colours picked by digit in text colour codes and titles; index 1 is white.
     */
    private final int[] textColors;
    /**
     * Per laid-out line: its length and its start index into layoutChars, filled in by layoutText.
     */
    byte[] lineLengths;
    int[] lineStarts;
    char[] layoutChars;
    /**
     * Script VM registers. framePointer indexes callStack in steps of 4, scriptPc indexes
     * scriptCode, stackTop indexes scriptStack, and argCount is the argument count for the next
     * call.
     */
    private int framePointer;
    private int[] callStack;
    private byte[] scriptCode;
    private char[] dataTable;
    private int scriptPc;
    private int[] stringOffsets;
    private int stackTop;
    private char[] stringTable;
    private int[] scriptStack;
    private int argCount;
    private boolean suspendResult;

    /**
     * Builds the fixed tables and the save menu. The large resources are loaded later by initGame,
     * on the game thread.
     */
    SrpgCanvas() {
        random = new Random();
        // writeBase32Chars maps each 5-bit digit through this table, and readPackedBits searches
        // it to turn a character back into its digit.
        alphabet = new byte[]{49, 97, 50, 115, 51, 109, 100, 52, 102, 98, 53, 103, 54, 104, 121, 116, 114, 101, 119, 113, 106, 55, 107, 56, 108, 57, 112, 105, 122, 110, 117, 118};
        // 71 shared values. Index 65 starts at 0, so readGameData reads from the start of
        // dataTable until script op 7 sets it.
        gameVars = new int[71];
        menuCursors = new int[5][2];
        rankThresholds = new byte[]{1, 1, 3, 2, 5, 2, 6, 4, 10, 5, 17, 6, 20, 7};
        // pose rows for party slots 1 and 2 and enemies, then for party slot 0
        byte[][] rows = new byte[4][];
        rows[0] = new byte[]{0, 0, 0, 0};
        rows[1] = new byte[]{0, 0, 2, 3};
        rows[2] = new byte[]{0, 0, 2, 3};
        rows[3] = new byte[]{0, 0, 2, 3};
        otherSlotPoses = rows;
        rows = new byte[4][];
        rows[0] = new byte[]{0, 0, 0, 0};
        rows[1] = new byte[]{2, 3, 4, 5, 5, 3};
        rows[2] = new byte[]{2, 3, 4, 5, 5, 3};
        rows[3] = new byte[]{2, 3, 4, 5, 5, 3};
        firstSlotPoses = rows;
        facingFrames = new int[8];
        // DirectGraphics manipulations: none, flip x, flip y, both, then the rotations
        tileTransforms = new int[]{0, 8192, 16384, 24576, 16474, 270, 90, 16654};
        overlayResources = new byte[][]{new byte[]{-1}, new byte[]{0, 1, 4, 5, 6}, new byte[]{0, 1, 4, 5, 6}, new byte[]{-1}, new byte[]{-1}, new byte[]{-1}, new byte[]{-1}, new byte[]{-1}, new byte[]{-1}, new byte[]{-1}, new byte[]{-1}, new byte[]{-1}, new byte[]{-1}, new byte[]{-1}, new byte[]{-1}, new byte[]{0, 1, 4, 5, 6}, new byte[]{2, 3, 7, 8, 9}, new byte[]{0, 1, 4, 5, 6}, new byte[]{-1}, new byte[]{-1}, new byte[]{-1}, new byte[]{-1}, new byte[]{2, 3, 7, 8, 9}};
        stageTileSets = new byte[][]{new byte[]{0, 2, 0}, new byte[]{0, 1, 1}, new byte[]{0, 1, 1}, new byte[]{0, 1, 1}, new byte[]{0, 1, 1}, new byte[]{0, 1, 1}, new byte[]{0, 1, 1}, new byte[]{0, 2, 0}, new byte[]{0, 2, 0}, new byte[]{0, 2, 0}, new byte[]{0, 2, 0}, new byte[]{0, 2, 0}, new byte[]{0, 1, 1}, new byte[]{0, 2, 0}, new byte[]{0, 2, 0}, new byte[]{0, 1, 1}, new byte[]{0, 3, 0}, new byte[]{0, 1, 1}, new byte[]{0, 2, 0}, new byte[]{0, 2, 0}, new byte[]{0, 2, 0}, new byte[]{0, 2, 0}, new byte[]{0, 3, 1}, new byte[]{0, 1, 1}};
        stagePalettes = new byte[][]{new byte[]{0, 2}, new byte[]{0, 1}, new byte[]{0, 1}, new byte[]{0, 1}, new byte[]{0, 1}, new byte[]{0, 1}, new byte[]{0, 1}, new byte[]{0, 2}, new byte[]{0, 2}, new byte[]{0, 2}, new byte[]{0, 2}, new byte[]{0, 2}, new byte[]{0, 1}, new byte[]{0, 2}, new byte[]{0, 2}, new byte[]{0, 1}, new byte[]{0, 3}, new byte[]{0, 1}, new byte[]{0, 2}, new byte[]{0, 2}, new byte[]{0, 2}, new byte[]{0, 2}, new byte[]{0, 3}, new byte[]{0, 1}};
        unitAttributes = new int[11][];
        spriteFrames = new int[][][]{
                new int[][]{new int[]{1}, new int[]{0}, new int[]{2}, new int[]{3}},
                new int[][]{new int[]{1, 6, 1, 7}, new int[]{0, 4, 0, 5}, new int[]{2, 8, 2, 9}, new int[]{3, 10, 3, 11}},
                new int[][]{new int[]{1, 6, 1, 7}, new int[]{0, 4, 0, 5}, new int[]{2, 8, 2, 9}, new int[]{3, 10, 3, 11}}};
        textColors = new int[]{0, -1, 16711680, 65280, 255};
        // battle x by slot: party at the right edge (drawn left of x), enemies at the left
        battleSlotX = new short[]{160, 128, 160, 16, 48, 16};
        // Monospaced, plain, small system font; its widths drive text layout and menu sizes.
        font = Font.getFont(32, 0, 8);
        // Built with the application's Display, so it can show its own screen over this canvas.
        menu = new SaveMenu(this, Display.getDisplay(MIDletApp.instance));
        try {
            // Border and corner strip used by drawCorner; a load failure is ignored here.
            cursorImage = Image.createImage("/f.png");
        }
        catch (IOException _ex) {
        }
    }

    /**
     * Sets up a battle. It loads the party into slots 0..2 and up to three enemies into slots 3..5
     * from dataTable[stage] to dataTable[stage + 2], places them, seeds the turn gauges and starts
     * the intro in state 5. An enemy id of 0 leaves its slot empty.
     */
    private final void initBattle(int stage) {
        // Party size as stored in game data entry 10.
        int partySize = readGameData(10);
        // gameVars[9] tracks the highest speed seen. It starts at 1, so the gauge scale is never
        // 0.
        gameVars[9] = 1;
        // slots 0..2 are the party, 3..5 the enemies and 6 is scratch
        for (int i = 0; i < unitStats.length; i++) {
            unitStats[i] = 0;
        }
        // Effects left over from the previous battle are dropped.
        clearEffects();
        showEnemyStatus = false;
        for (int i = 0; i < partySize; i++) {
            // getPlayerSlot(i) is the unit record of the i-th member.
            loadPartyStats(i, getPlayerSlot(i));
            if (unitStats[49 + i] > gameVars[9]) {
                gameVars[9] = unitStats[49 + i];
            }
        }
        // rows 36 pixels apart, centred on y 86 between the command names and the cards
        int y = 8 + (156 - 36 * (partySize - 1) >> 1);
        for (int i = 0; i < partySize; i++) {
            unitStats[77 + i] = battleSlotX[i];
            // unitStats[91 + i] holds a negated sprite id, so it is negated again to index
            // spriteHeights. With three members the base y is 50, 86 and 122, and half the sprite
            // height is added to give the foot line.
            unitStats[84 + i] = y + (spriteHeights[-unitStats[91 + i]] >> 1);
            y += 36;
        }
        // Number of enemies still alive. startHitEffect lowers it, and state 19 declares victory
        // when it reaches 0.
        gameVars[8] = 0;
        for (int c = 0; c < 3; c++) {
            int enemy = dataTable[stage + c];
            if (enemy != 0) {
                gameVars[8]++;
                // The id must be stored before loadUnit runs, because loadUnit reads it from
                // unitStats[unit].
                unitStats[3 + c] = enemy;
                loadUnit(3 + c);
                // Enemy maximum HP goes into group 18 and current HP into group 1, both at slot 3
                // + c.
                unitStats[129 + c] = getEnemyInfo(enemy, 3);
                unitStats[10 + c] = unitStats[129 + c];
                // Clears group 20 (equipment bits) and the shake counter for this slot.
                unitStats[143 + c] = 0;
                unitStats[108 + c] = 0;
                // Field 8 supplies both the attack element and the defence element.
                unitStats[66 + c] = getEnemyInfo(enemy, 8);
                unitStats[73 + c] = getEnemyInfo(enemy, 8);
                // The low byte of field 4 is the sprite id, kept negated like the party's; the low
                // nibble of its high byte becomes the base colour offset.
                unitStats[94 + c] = -(getEnemyInfo(enemy, 4) & 0xff);
                unitStats[178 + c] = 0;
                unitStats[101 + c] = (getHighByte(getEnemyInfo(enemy, 4)) & 0xf) << 4;
                // unitStats[52 + c] is the enemy speed that loadUnit just filled in.
                if (unitStats[52 + c] > gameVars[9]) {
                    gameVars[9] = unitStats[52 + c];
                }
            }
        }
        // Enemy rows are centred on the live enemy count, so two enemies sit at 68 and 104.
        y = 8 + (156 - 36 * (gameVars[8] - 1) >> 1);
        for (int i = 3; i < 6; i++) {
            unitStats[77 + i] = battleSlotX[i];
            unitStats[84 + i] = y + (spriteHeights[-unitStats[91 + i]] >> 1);
            y += 36;
        }
        // gauge scale: 16 times the highest speed, at least 16
        gameVars[9] *= 16;
        for (int i = 0; i < 6; i++) {
            // Starting gauges are random and below half the scale. With a top speed of 10 the
            // scale is 160, and a roll of 128 gives 160 * 128 >> 9 = 40.
            unitStats[112 + i] = gameVars[9] * nextRandomByte() >> 9;
        }
        // State 5 counts fadeTimer down and then switches to state 12, which starts the battle
        // music and pushes the battle hub, state 19.
        fadeTimer = 9;
        pushState(5);
    }

    /**
     * Called from state 19 while nobody acts. When no unit is ready, it adds each living unit's
     * speed to its gauge; a gauge that reaches the scale in gameVars[9] wraps and marks the unit
     * ready. The ready unit with the largest leftover gauge then becomes gameVars[11], gets its
     * action state, and takes any damage over time.
     */
    private final void startNextTurn() {
        // -1 means there is no acting unit and no pose countdown until they are set below.
        gameVars[11] = -1;
        gameVars[28] = -1;
        // gameVars[10] counts the ready flags in unitStats[119..124]
        if (gameVars[10] <= 0) {
            for (int i = 0; i < 6; i++) {
                if (unitStats[7 + i] > 0) {
                    // Example: scale 192, gauge 185 and speed 12 give 197, which wraps to 5 and
                    // marks the unit ready.
                    unitStats[112 + i] += unitStats[49 + i];
                    if (unitStats[112 + i] >= gameVars[9]) {
                        unitStats[112 + i] -= gameVars[9];
                        unitStats[119 + i] = 1;
                        gameVars[10]++;
                    }
                }
            }
            if (gameVars[10] <= 0) {
                // Nobody is ready yet; the next frame advances the gauges again.
                return;
            }
        }
        int best = -1;
        for (int i = 0; i < 6; i++) {
            // The comparison is strict, so on equal gauges the lower slot index acts first.
            if (unitStats[119 + i] != 0 && unitStats[7 + i] > 0 && unitStats[112 + i] > best) {
                gameVars[11] = i;
                best = unitStats[112 + i];
            }
        }
        if (gameVars[11] >= 0) {
            int unit = gameVars[11];
            gameVars[10]--;
            unitStats[119 + unit] = 0;
            // Party units go to state 14, which checks their status before opening the command
            // menu.
            if (unit < 3) {
                gameVars[62] = 0;
                pushState(14);
            } else if ((unitStats[56 + unit] & 3) != 0) {
                if ((unitStats[56 + unit] & 2) != 0 && nextRandomByte() < 76) {
                    unitStats[56 + unit] &= -3;
                    pushState(15);
                }
            } else {
                pushState(15);
            }
            // status bits 2 and 3 cost a sixteenth or an eighth of the maximum HP
            if ((unitStats[56 + unit] & 12) != 0) {
                int hp = unitStats[7 + unit];
                int damage;
                if ((unitStats[56 + unit] & 4) != 0) {
                    // With bit 2, a roll below 76 of 256 skips the damage for this turn, while the
                    // action state pushed above stays.
                    if (nextRandomByte() < 76) {
                        return;
                    }
                    damage = unitStats[126 + unit] >> 4;
                } else {
                    damage = unitStats[126 + unit] >> 3;
                }
                // The damage number floats up from above the unit's head, on the side given by
                // offsetForSide.
                byte height = spriteHeights[-unitStats[91 + unit]];
                int xOffset = offsetForSide(unit, spriteWidths[-unitStats[91 + unit]], 12);
                setEffectSlot(unit, 1, unitStats[77 + unit] + xOffset, unitStats[84 + unit] - height, 0, -2, 8, -damage);
                int left = hp - damage;
                if (left <= 0) {
                    left = 0;
                    // A unit that dies here must not act, so the state pushed above is removed
                    // before the hit state 20 goes on.
                    if (state == 14 || state == 15)
                        popState();
                    gameVars[14] = startHitEffect(2, unit);
                } else {
                    gameVars[14] = startHitEffect(1, unit);
                }
                pushState(20);
                // HP is written after the effect is set up; state 20 only waits out the delay in
                // gameVars[14].
                unitStats[7 + unit] = left;
            }
        } else {
            // No ready flag belongs to a living unit, so gameVars[11] stayed -1; the count is
            // reset and the gauges advance on the next frame.
            gameVars[10] = 0;
        }
    }

    /**
     * Enemy turn for slot gameVars[11]. It tries the enemy's two skill entries against a single
     * roll and otherwise attacks a random living party member. The stack ends with state 42 on
     * top, so the pose plays before the action state beneath it runs.
     */
    private final void chooseAction() {
        // one roll for both skill entries: low byte skill id, high byte threshold
        int roll = nextRandomByte();
        // For slots 3..5, unitStats[0 + slot] holds the enemy id.
        int enemy = unitStats[0 + gameVars[11]];
        for (int i = 0; i < 2; i++) {
            int entry = getEnemyInfo(enemy, 10 + i);
            int skill = entry & 0xff;
            // A skill fires when the roll is below its threshold, and entry 10 is tried first.
            // With thresholds 64 and 128 and a roll of 100, only entry 11 fires.
            if (roll < getHighByte(entry)) {
                int flags = getSkillInfo(skill, 2);
                int pose;
                // Flag 0x1000 targets a whole side and 0x2000 the party side. -1 stands for all
                // party slots and -2 for all enemy slots, as in chooseAllyTarget and
                // chooseEnemyTarget.
                if ((flags & 0x1000) != 0) {
                    if ((flags & 0x2000) != 0) {
                        gameVars[16] = -1;
                        gameVars[15] = -1;
                        // Pose 3 is used against the opposing side and pose 2 toward the unit's
                        // own side, matching the choice state 8 makes for party actions.
                        pose = 3;
                    } else {
                        gameVars[16] = -2;
                        gameVars[15] = -2;
                        pose = 2;
                    }
                } else {
                    int target;
                    if ((flags & 0x2000) != 0) {
                        target = randomPartyUnit();
                        pose = 3;
                    } else {
                        target = randomEnemyUnit();
                        pose = 2;
                    }
                    gameVars[16] = target;
                }
                gameVars[18] = skill;
                // Two black flashes come before the skill; state 43 then waits gameVars[29] frames
                // and switches to state 25.
                gameVars[7] = 4;
                gameVars[29] = 4;
                pushState(43);
                prepareAction(pose);
                pushState(42);
                return;
            }
        }
        // Plain attack: state 18 resolves it after pose row 1 has played.
        gameVars[16] = randomPartyUnit();
        pushState(18);
        prepareAction(1);
        pushState(42);
    }

    // a random living enemy slot 3..5, or -1
    private final int randomEnemyUnit() {
        int max = -9999;
        int slot = -1;
        for (int i = 0; i < 3; i++) {
            if (unitStats[10 + i] > 0) {
                // Each living enemy draws a byte and the highest draw wins; on equal draws the
                // earlier slot keeps the win.
                int r = nextRandomByte();
                if (r > max) {
                    slot = 3 + i;
                    max = r;
                }
            }
        }
        return slot;
    }

    // a random living party slot, or -1
    private final int randomPartyUnit() {
        int max = -9999;
        int slot = -1;
        for (int i = 0; i < readGameData(10); i++) {
            // Only living members take part in the draw.
            if (unitStats[7 + i] > 0) {
                int r = nextRandomByte();
                if (r > max) {
                    slot = i;
                    max = r;
                }
            }
        }
        return slot;
    }

    /**
     * Opens target selection (state 8) on the enemy side. A single target starts at the first
     * living enemy, and gameVars[15] = 3 lets state 8 move the cursor within slots 3..5. With no
     * living enemy, gameVars[16] keeps its previous value.
     */
    private final void chooseEnemyTarget(boolean all) {
        if (!all) {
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

    /**
     * Same for the party side. A single target starts at slot 0 whatever its HP, and gameVars[15]
     * = 0 keeps the cursor within slots 0..2.
     */
    private final void chooseAllyTarget(boolean all) {
        if (all) {
            gameVars[16] = -1;
            gameVars[15] = -1;
        } else {
            gameVars[15] = 0;
            gameVars[16] = 0;
        }
        pushState(8);
    }

    /**
     * Starts the pose row for the acting unit; drawBattlefield reads unitStats[175 + slot], and
     * state 42 counts gameVars[28] down to play it.
     */
    private final void prepareAction(int pose) {
        unitStats[175 + gameVars[11]] = pose;
        // the countdown starts one past the last pose frame
        gameVars[28] = gameVars[11] == 0 ? firstSlotPoses[pose].length : otherSlotPoses[pose].length;
    }

    // returns 0 on a miss, 1 on a hit and 2 when HP reaches 0
    private int attackUnit(int power, int element, int accuracy, int attacker, int defender, boolean magic) {
        // scale is 128 plus a signed element modifier, so 128 is neutral. It scales both the hit
        // chance and the damage: a modifier of -64 halves both, and +64 multiplies both by one and
        // a half.
        int scale = 128 + getElementModifier(element, unitStats[70 + defender]);
        // defending lowers the hit chance to 204/256 and halves the damage
        if ((unitStats[56 + defender] & 0x10000) != 0) {
            accuracy = accuracy * 204 >> 8;
        }
        byte height = spriteHeights[-unitStats[91 + defender]];
        byte width = spriteWidths[-unitStats[91 + defender]];
        int xOffset = offsetForSide(defender, width, 12);
        // Hit test: with accuracy 255 and a neutral element the threshold is 255, so only a roll
        // of 255 misses.
        if (nextRandomByte() < accuracy * scale >> 7) {
            // Magic reads groups 5 and 6 (35, 42) and physical attacks read groups 3 and 4 (21,
            // 28); power is added to the attacker's value.
            int attack = (magic ? unitStats[35 + attacker] : unitStats[21 + attacker]) + power;
            int diff = attack - (magic ? unitStats[42 + defender] : unitStats[28 + defender]);
            // Example: attack 50, defence 20 and a neutral scale give 30 before the random factor.
            int value = diff * scale >> 7;
            if ((unitStats[56 + defender] & 0x10000) != 0) {
                value >>= 1;
            }
            // +-6 %, and never less than 5
            int damage = value * (256 + ((byte) nextRandomByte() >> 3)) >> 8;
            if (damage <= 0) {
                damage = (nextRandomByte() & 3) + 5;
            }
            setEffectSlot(defender, 1, unitStats[77 + defender] + xOffset, unitStats[84 + defender] - height, 0, -2, 8, -damage);
            if (!magic) {
                // Physical hits also start the impact overlay in the unit's second effect slot.
                addOverlayEffect(defender, unitStats[77 + defender] + offsetForSide(defender, width, 0), unitStats[84 + defender]);
            }
            unitStats[7 + defender] -= damage;
            if (unitStats[7 + defender] <= 0) {
                unitStats[7 + defender] = 0;
                return 2;
            }
            // A hit the unit survives clears status bit 0.
            if ((unitStats[56 + defender] & 1) != 0) {
                unitStats[56 + defender] &= ~1;
            }
            return 1;
        }
        setEffectSlot(defender, 1, unitStats[77 + defender] + xOffset, unitStats[84 + defender] - height, 0, -2, 8, 0);
        return 0;
    }

    // the cure effect: attack, defence and speed back to the base values
    private final void loadUnit(int unit) {
        int id = unitStats[0 + unit];
        if (unit < 3) {
            // Party stats are rebuilt in scratch slot 6, and only the five base groups are copied,
            // so HP, MP and status keep their current values.
            loadPartyStats(6, id);
            unitStats[21 + unit] = unitStats[27];
            unitStats[28 + unit] = unitStats[34];
            unitStats[35 + unit] = unitStats[41];
            unitStats[42 + unit] = unitStats[48];
            unitStats[49 + unit] = unitStats[55];
        } else {
            // For enemies, defence is half the attack field and magic defence half the magic
            // field.
            unitStats[21 + unit] = getEnemyInfo(id, 5);
            unitStats[28 + unit] = getEnemyInfo(id, 5) >> 1;
            unitStats[35 + unit] = getEnemyInfo(id, 7);
            unitStats[42 + unit] = getEnemyInfo(id, 7) >> 1;
            unitStats[49 + unit] = getEnemyInfo(id, 6);
        }
    }

    // party HP and MP back to the records; a unit at 0 HP leaves with 1
    private void endBattle() {
        for (int i = 0; i < readGameData(10); i++) {
            if (unitStats[7 + i] <= 0) {
                unitStats[7 + i] = 1;
            }
            // Fields 0 and 1 of the unit record hold the current HP and MP carried between
            // battles.
            setUnitField(getPlayerSlot(i), 0, unitStats[7 + i]);
            setUnitField(getPlayerSlot(i), 1, unitStats[14 + i]);
        }
    }

    // target cursor left of a unit, and the element icon over an enemy
    private void drawTargetCursor(int unit) {
        byte height = spriteHeights[-unitStats[91 + unit]];
        byte width = spriteWidths[-unitStats[91 + unit]];
        // The cursor sits 8 pixels above the middle of the sprite; the icon is the enemy's group 9
        // value, its attack element.
        int y = unitStats[84 + unit] - (height >> 1) - 8;
        drawSpriteAt(unitStats[77 + unit] + offsetForSide(unit, width, -12), y);
        if (showEnemyStatus && unit >= 3) {
            int icon = unitStats[63 + unit];
            if (icon != 0) {
                graphics.drawImage(statusIcons[icon], unitStats[77 + unit] + width + offsetForSide(unit, width, 6), y, 0);
            }
        }
    }

    private final void drawCommandMenu() {
        int x = 41;
        // five icons 18 pixels apart; the chosen one gets 22 and its name below
        for (int i = 0; i < 5; i++) {
            int step = 18;
            int y = 0;
            if (i == gameVars[62]) {
                step = 22;
                y = 2;
                fillArea(x - 4, 28, 44, 24, true);
                setDrawColor(-1);
                // Command names are read from the list at game data entry 49, one per command.
                drawEncodedText(x, 30, dataTable[readGameData(49) + i]);
            }
            // Command icons are sprites 1..5, drawn with palette offset 240.
            drawTile(-(i + 1), 240, x, y + 2, 0, 256, palette);
            x += step;
        }
    }

    /**
     * Draws a whole battle frame: the map backdrop or a black flash, enemies with their HP and
     * gauge bars, the party cards and sprites, and all effects. Each call also ticks the flash
     * counter, the shake counters and the effects.
     */
    private final void drawBattlefield() {
        if (gameVars[7] > 0) {
            gameVars[7]--;
        }
        // odd counts black out the screen: a skill flashes twice
        if ((gameVars[7] & 1) != 0) {
            fillRectColor(0, 0, 176, 208, 0);
        } else {
            // The background is the map scene without units.
            paintScene(false, false, true);
        }
        for (int i = 3; i < 6; i++) {
            // a defeated enemy stays while it shakes
            if (unitStats[0 + i] != 0 && (unitStats[7 + i] > 0 || unitStats[105 + i] > 0)) {
                int shift = 0;
                if (unitStats[105 + i] > 0) {
                    // The counter's parity alternates the offset between +1 and -1 pixel, which
                    // makes the sprite shake.
                    shift = unitStats[105 + i] & 1;
                    unitStats[105 + i]--;
                    if (shift == 0) {
                        shift = -1;
                    }
                }
                int x = unitStats[77 + i];
                int frame = unitStats[91 + i];
                int pose = 0;
                if (unitStats[7 + i] > 0) {
                    // Living enemies add their pose offset; a dead enemy that is still shaking
                    // keeps its base frame.
                    pose = getPoseOffset(unitStats[175 + i], gameVars[28], false);
                }
                int y = unitStats[84 + i] - spriteHeights[-(frame + pose)];
                // getUnitFrame sets hasOverride, which the drawTile call on the next line reads to
                // choose paletteA.
                int colour = getUnitFrame(i, true);
                drawTile(frame + pose, colour, x + shift, y, 0, 256, hasOverride ? paletteA : palette);
                if (unitStats[7 + i] > 0) {
                    y -= 6;
                    int barX = x + (spriteWidths[-frame] - 24 >> 1);
                    if (i != gameVars[11] && unitStats[119 + i] == 0) {
                        // Gauge bar: 24 pixels at full scale, and drawn full while the enemy is
                        // acting or ready.
                        drawStatusBar(barX, y, 28, 5, 24 * unitStats[112 + i] / gameVars[9], -1, 12632256);
                    } else {
                        drawStatusBar(barX, y, 28, 5, 24, -1, 12632256);
                    }
                    y -= 6;
                    // The HP bar sits above it, scaled against the maximum in group 18.
                    drawStatusBar(barX, y, 28, 5, 24 * unitStats[7 + i] / unitStats[126 + i], 2944000, 1336321);
                }
                drawEffects(i);
            }
        }
        // Party panel strip along the bottom, behind the cards.
        fillArea(0, 144, 176, 47, true);
        for (int i = 0; i < readGameData(10); i++) {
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
            int frame = unitStats[91 + i];
            if (unitStats[7 + i] > 0) {
                // slot 0 takes its poses from firstSlotPoses, the others from otherSlotPoses
                frame += getPoseOffset(unitStats[175 + i], gameVars[28], i == 0);
            }
            int gauge;
            int raise;
            // The acting member shows a full gauge and has its card raised by 8 pixels.
            if (i == gameVars[11]) {
                gauge = 24;
                raise = 8;
            } else {
                gauge = 24 * unitStats[112 + i] / gameVars[9];
                raise = 0;
            }
            drawUnitCard(x + shift + offsetForSide(i, spriteWidths[-frame], 0), y - spriteHeights[-frame], raise, i, frame);
            int base = -unitStats[91 + i];
            // The gauge above a party sprite uses the base frame, so it does not move with the
            // poses.
            drawStatusBar(x + offsetForSide(i, spriteWidths[base], 0) + (spriteWidths[base] - 24 >> 1), y - spriteHeights[base] - 6, 28, 5, gauge, -1, 12632256);
            drawEffects(i);
        }
        // Effects advance only after every unit has been drawn for this frame.
        advanceEffects();
        drawStatusIcons();
        graphics.setClip(0, 0, 176, 208);
    }

    // party card at the bottom: name, face, HP and MP bars, then the unit itself
    private final void drawUnitCard(int spriteX, int spriteY, int raise, int slot, int frame) {
        // Cards are 58 pixels apart by slot. The bars are 32 pixels at full, so 30 of 120 HP gives
        // 8 pixels.
        int x = 58 * slot;
        int y = 145 - raise;
        int colour = getUnitFrame(slot, false);
        fillArea(x, y, 59, 46, true);
        drawEncodedText(x + 25, y + 4, getUnitField(unitStats[0 + slot], 2));
        graphics.drawImage(battleImages[slot], x + 7, y + 4, 0);
        drawStatusBar(x + 15, y + 23, 36, 5, unitStats[7 + slot] * 32 / unitStats[126 + slot], 2944000, 1336321);
        graphics.drawImage(hpLabelImage, x + 7, y + 23, 0);
        drawStatusBar(x + 15, y + 31, 36, 5, unitStats[14 + slot] * 32 / unitStats[133 + slot], 58607, 26740);
        graphics.drawImage(mpLabelImage, x + 7, y + 31, 0);
        drawTile(frame, colour, spriteX, spriteY, 0, 256, hasOverride ? paletteA : palette);
    }

    // length is in pixels, up to width - 4
    private final void drawStatusBar(int x, int y, int width, int height, int length, int fillColor, int latentColor) {
        // Draws three one-pixel rows: a grey track across the full width, the latent colour above
        // and below the filled part, and the fill colour in the middle; the last segment marks the
        // end of the track.
        y += height >> 1;
        width -= 4;
        graphics.setColor(72, 72, 72);
        drawLineSegment(x, y, x + width, y);
        y--;
        setDrawColor(latentColor);
        drawLineSegment(x, y, x + length, y);
        y += 2;
        drawLineSegment(x, y, x + length, y);
        y--;
        setDrawColor(fillColor);
        drawLineSegment(x, y, x + length, y);
        drawLineSegment(x + width, y - 1, x + width, y + 1);
    }

    // frame keys are negative, so the offset is negated; row 0 idles on the clock
    private final int getPoseOffset(int row, int frame, boolean first) {
        byte[][] table = first ? firstSlotPoses : otherSlotPoses;
        int index = row == 0 ? frameTick % table[row].length : frame;
        // gameVars[28] is -1 when no pose is playing, which falls outside the row and returns 0,
        // the base frame.
        if (index < 0 || index >= table[row].length) {
            return 0;
        }
        return -table[row][index];
    }

    /**
     * Applies one effect code to a battle unit. Bits 8..11 choose the kind, the low nibble a stat,
     * status or element, and bits 4..7 a chance. The result feeds startHitEffect: 0 gives a short
     * wait, 1 a hit and 2 a defeat.
     */
    private int computeEffect(int unit, int effectCode, int value) {
        switch (effectCode & 0xf00) {
            case 0x100:
                int statBase = 0;
                boolean fromMaximum = false;

                // Nibbles 1..7 select groups 1..7: current HP, current MP, attack, defence, magic,
                // magic defence and speed.
                switch (effectCode & 15) {
                    case 1:
                        statBase = 7;
                        fromMaximum = true;
                        break;

                    case 2:
                        statBase = 14;
                        fromMaximum = true;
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
                }
                // Any other nibble does nothing.
                if (statBase == 0) {
                    return 0;
                }
                if (fromMaximum) {
                    // value is a fraction of the maximum in 1/256 units
                    if (statBase == 7) {
                        // Example: maximum 200 and value 64 restore 50. A negative value drains
                        // instead and can report a defeat.
                        value = unitStats[126 + unit] * value >> 8;
                        unitStats[7 + unit] += value;
                        if (unitStats[7 + unit] > unitStats[126 + unit]) {
                            unitStats[7 + unit] = unitStats[126 + unit];
                        } else if (unitStats[7 + unit] <= 0) {
                            unitStats[7 + unit] = 0;
                            // Return 2 reports that the first stat reached zero; startHitEffect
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
                    int yOffset = spriteHeights[-unitStats[91 + unit]];
                    int xOffset = offsetForSide(unit, spriteWidths[-unitStats[91 + unit]], 12);
                    setEffectSlot(unit, 1, unitStats[77 + unit] + xOffset, unitStats[84 + unit] - yOffset, 0, -2, 8, value);
                    return 0;
                }
                // Other stats change by value/256 of themselves: attack 40 with value 64 becomes
                // 50, with -128 it becomes 20, and it never drops below 1.
                unitStats[statBase + unit] += unitStats[statBase + unit] * value >> 8;
                if (unitStats[statBase + unit] <= 0) {
                    unitStats[statBase + unit] = 1;
                }
                // Bits 0x40000 and 0x20000 mark a raised or lowered stat; getUnitFrame shows them
                // as status frames.
                if (value > 0) {
                    unitStats[56 + unit] |= 0x40000;
                } else {
                    unitStats[56 + unit] |= 0x20000;
                }
                return 1;

            case 0x200:
                // The chance is ((code & 0xF0) + 15)/256. Code 0x203 passes only on rolls up to
                // 15, and 0x2F3 always passes.
                if ((effectCode & 240) + 15 < nextRandomByte()) {
                    return 0;
                }
                // The low nibble is ORed into the status bits.
                unitStats[56 + unit] |= effectCode & 15;
                return 1;

            case 0x300:
                if ((effectCode & 240) + 15 < nextRandomByte()) {
                    return 0;
                }
                // Nibble 1 clears status bits 0..3; any other nibble restores the base stats
                // through loadUnit.
                if ((effectCode & 15) == 1) {
                    unitStats[56 + unit] &= ~15;
                } else {
                    loadUnit(unit);
                }
                return 0;

            case 0x400:
                // Magic damage with full accuracy. The element is the low nibble, and the value is
                // negated to give the power.
                return attackUnit(-((short)value), effectCode & 15, 255, gameVars[11], unit, true);

            case 0x500:
                if (unitStats[7 + unit] == 0) {
                    // Only a unit at zero is restored, and the defeat bit set by startHitEffect is
                    // cleared.
                    unitStats[7 + unit] = unitStats[126 + unit] * value >> 8;
                    unitStats[56 + unit] &= ~0x80000;
                }
                return 0;
        }
        return 0;
    }

    /**
     * Turns an outcome (0 miss, 1 hit, 2 defeat) into the number of frames state 20 waits,
     * starting the matching shake. A defeat also marks the unit with 0x80000, drops a pending
     * ready flag so that gameVars[10] still equals the number of ready flags, and lowers the live
     * enemy count for slots 3..5.
     */
    private final int startHitEffect(int status, int unit) {
        if (status == 0) {
            return 4;
        }
        if (status == 1) {
            unitStats[105 + unit] = 6;
            return 6;
        }
        if (status == 2) {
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
    private String exportShortSaveCode(int score) {
        // Only the low 30 bits of the score are kept, matching the mask used when it is read back.
        int value = score & 0x3fffffff;
        // 4 seed digits, four units of 5 × 2 + 6 digits, 6 digits for the value, 4 for the
        // checksum and 2 random ones: 80 characters in all.
        char chars[] = new char[80];
        int seed = random.nextInt() & 0xfffff;
        // The key depends on the random seed, so the same game state gives a different code each
        // time.
        int key = seed ^ 0xe3456;
        byte fieldArray[] = { 3, 4, 5, 6, 7 };
        writeBase32Chars(seed, chars, 0, 4);
        int position = 4;
        int checksum = seed;
        for (int unit = 0; unit < 4; unit++) {
            for (int fieldIndex = 0; fieldIndex < fieldArray.length; fieldIndex++) {
                int field = getUnitField(unit, fieldArray[fieldIndex]);
                checksum += field << 5;
                // Each field keeps only 10 bits, so values above 1023 lose their high bits.
                writeBase32Chars((field ^ key) & 0x3ff, chars, position, 2);
                position += 2;
            }

            int exp = (getUnitField(unit, 9) & 0xffff) << 16 | getUnitField(unit, 10) & 0xffff;
            checksum += exp;
            // Shift binds tighter than XOR, so the experience is XORed with key << 4.
            writeBase32Chars(exp ^ key << 4, chars, position, 6);
            position += 6;
        }
        checksum += value;
        writeBase32Chars(value ^ key << 5, chars, position, 6);
        position += 6;
        // Only the low 20 bits of the running sum are stored.
        writeBase32Chars((checksum ^ key) & 0xfffff, chars, position, 4);
        position += 4;
        writeBase32Chars(random.nextInt(), chars, position, 2);
        return new String(chars);
    }

    // Full code: seed, unit fields (except 2 and 11), turn order table, two counters, checksum, random tail
    public final String exportSaveCode() {
        // 4 + 4 units × 14 fields × 4 + 120 × 4 + 6 + 6 + 4 + 2 = 726 characters.
        char chars[] = new char[726];
        try {
            int seed = random.nextInt() & 0xfffff;
            int key = seed ^ 0x6543e;
            writeBase32Chars(seed, chars, 0, 4);
            int position = 4;
            int checksum = seed;
            for (int unit = 0; unit < 4; unit++) {
                for (int fieldIndex = 0; fieldIndex < 16; fieldIndex++) {
                    // Fields 2 and 11 are skipped; importSaveCode skips the same two.
                    if (fieldIndex == 11 || fieldIndex == 2) {
                        continue;
                    }
                    int field = getUnitField(unit, fieldIndex);
                    checksum += field << 5;
                    // Fields keep 16 bits, while the checksum adds the full sign-extended value
                    // shifted left by 5.
                    writeBase32Chars((field ^ key) & 0xffff, chars, position, 4);
                    position += 4;
                }

            }

            for (int index = 0; index < 120; index++) {
                int inventoryEntry = getInventoryEntry(index);
                checksum += inventoryEntry;
                writeBase32Chars((inventoryEntry ^ key) & 0xffff, chars, position, 4);
                position += 4;
            }

            // gameVars[5] is the money and game data entry 52 the rank.
            checksum += gameVars[5];
            writeBase32Chars(gameVars[5] ^ key << 5, chars, position, 6);
            position += 6;
            checksum += readGameData(52);
            writeBase32Chars(readGameData(52) ^ key << 5, chars, position, 6);
            position += 6;
            writeBase32Chars((checksum ^ key) & 0xfffff, chars, position, 4);
            position += 4;
            writeBase32Chars(random.nextInt(), chars, position, 2);
        }
        catch (Exception _ex) {
            // Any failure gives null rather than a partial code.
            return null;
        }
        return new String(chars);
    }

    /**
     * Reads the layout that exportSaveCode writes, storing each value as soon as it is read and
     * recomputing the checksum. It returns true only when the stored 20-bit checksum matches.
     * Upper-case letters are accepted, because readPackedBits folds them to lower case.
     */
    public final boolean importSaveCode(String saveCode) {
        try {
            char chars[] = saveCode.toCharArray();
            int seed = readPackedBits(chars, 0, 4);
            int key = seed ^ 0x6543e;
            int position = 4;
            int checksum = seed;
            for (int unit = 0; unit < 4; unit++) {
                for (int fieldIndex = 0; fieldIndex < 16; fieldIndex++) {
                    if (fieldIndex == 11 || fieldIndex == 2) {
                        continue;
                    }
                    int field = (readPackedBits(chars, position, 4) ^ key) & 0xffff;
                    setUnitField(unit, fieldIndex, field);
                    checksum += field << 5;
                    position += 4;
                }

                // Skills whose level is already reached are unlocked once the unit's experience
                // fields are in place.
                learnSkillsUpToLevel(unit);
            }

            for (int index = 0; index < 120; index++) {
                int inventoryEntry = (readPackedBits(chars, position, 4) ^ key) & 0xffff;
                setInventoryEntry(index, inventoryEntry);
                checksum += inventoryEntry;
                position += 4;
            }

            gameVars[5] = (readPackedBits(chars, position, 6) ^ key << 5) & 0x3fffffff;
            checksum += gameVars[5];
            position += 6;
            int entry = (readPackedBits(chars, position, 6) ^ key << 5) & 0x3fffffff;
            writeGameData(52, entry);
            checksum += entry;
            position += 6;
            // The key fits in 20 bits, like the four digits read here, so this compares against
            // the low 20 bits of the sum.
            if ((readPackedBits(chars, position, 4) ^ key) != (checksum & 0xfffff)) {
                return false;
            }
            // Sets flag 0 of the flag table that testFlag and script ops 13 and 14 use.
            dataTable[readGameData(36)] |= 1;
            return true;
        }
        catch (Exception _ex) {
            return false;
        }
    }

    /**
     * Reads a short code from exportShortSaveCode: five 10-bit fields and the experience of each
     * unit, then the value, which goes into gameVars[5]. Field 3 also sets field 0 and field 4
     * sets field 1, so current HP and MP start full.
     */
    public final boolean importOldSaveCode(String saveCode) {
        try {
            char chars[] = saveCode.toCharArray();
            int seed = readPackedBits(chars, 0, 4);
            int key = seed ^ 0xe3456;
            byte fieldArray[] = { 3, 4, 5, 6, 7 };
            int position = 4;
            int checksum = seed;
            for (int unit = 0; unit < 4; unit++) {
                for (int f = 0; f < fieldArray.length; f++) {
                    int field = (readPackedBits(chars, position, 2) ^ key) & 0x3ff;
                    checksum += field << 5;
                    setUnitField(unit, fieldArray[f], field);
                    if (fieldArray[f] == 3) {
                        setUnitField(unit, 0, field);
                    } else if (fieldArray[f] == 4) {
                        setUnitField(unit, 1, field);
                    }
                    position += 2;
                }

                int exp = (readPackedBits(chars, position, 6) ^ key << 4) & 0x3fffffff;
                checksum += exp;
                // Experience splits back into field 9 (high half) and field 10 (low half).
                setUnitField(unit, 9, 0xffff & exp >> 16);
                setUnitField(unit, 10, exp & 0xffff);
                position += 6;
                learnSkillsUpToLevel(unit);
            }

            gameVars[5] = (readPackedBits(chars, position, 6) ^ key << 5) & 0x3fffffff;
            checksum += gameVars[5];
            position += 6;
            if ((readPackedBits(chars, position, 4) ^ key) != (checksum & 0xfffff)) {
                return false;
            }
            dataTable[readGameData(36)] |= 1;
            return true;
        }
        catch (Exception _ex) {
            return false;
        }
    }

    /**
     * Busy-waits for the given number of milliseconds, yielding the thread on each pass.
     */
    private static void delay(int millis) {
        long startTime = System.currentTimeMillis();
        while (System.currentTimeMillis() - startTime < millis) {
            Thread.yield();
        }
    }

    /**
     * Draws one 16×16 map tile when redraw is set and returns whether the cell has a tile at all.
     * Ids 0 and 128 return false, so paintScene can fill the cell black. Animated lower-set tiles
     * force a redraw and take their current phase.
     */
    private final boolean drawMapTile(boolean redraw, int tile, int cell, boolean transparent, int x, int y, int transform) {
        if (tile == 0 || tile == 128) {
            return false;
        }
        short tiles[][] = lowerTiles;
        // 0 and 128 mean no sprite; above 128 the same index is taken from upperTiles.
        if (tile > 128) {
            tiles = upperTiles;
            tile -= 128;
        }
        if (animatedTiles && tiles == lowerTiles) {
            if (isAnimatedTile7To9(tile)) {
                redraw = true;
                // The upper layer over this cell is marked, so it is drawn again on top of the
                // changed tile.
                layer2Dirty[cell] = true;
                // Example: tile 8 at phase 2 gives 10, which wraps to 7 inside the 7..9 group;
                // this group advances every second call.
                if ((++animTick7To9 & 1) == 0 && ++animPhase7To9 >= 3) {
                    animPhase7To9 = 0;
                }
                if ((tile += animPhase7To9) >= 10) {
                    tile -= 3;
                }
            } else if (isAnimatedTile10To12(tile)) {
                redraw = true;
                layer2Dirty[cell] = true;
                if ((++animTick10To12 & 1) == 0 && ++animPhase10To12 >= 3) {
                    animPhase10To12 = 0;
                }
                if ((tile += animPhase10To12) >= 13) {
                    tile -= 3;
                }
            } else if (isAnimatedTile13To15(tile)) {
                redraw = true;
                layer2Dirty[cell] = true;
                if ((++animTick13To15 & 1) == 0 && ++animPhase13To15 >= 3) {
                    animPhase13To15 = 0;
                }
                if ((tile += animPhase13To15) >= 16) {
                    tile -= 3;
                }
            } else if (isAnimatedTile1To2(tile)) {
                redraw = true;
                // The 1..2 group advances every 16 calls, 3..4 every third call and 5..6 every
                // fourth.
                if ((++animTick1To2 & 0xf) == 0 && ++animPhase1To2 >= 2) {
                    animPhase1To2 = 0;
                }
                if ((tile += animPhase1To2) >= 3) {
                    tile -= 2;
                }
            } else if (isAnimatedTile3To4(tile)) {
                redraw = true;
                if (++animTick3To4 % 3 == 0 && ++animPhase3To4 >= 2) {
                    animPhase3To4 = 0;
                }
                if ((tile += animPhase3To4) >= 5) {
                    tile -= 2;
                }
            } else if (isAnimatedTile5To6(tile)) {
                redraw = true;
                if ((++animTick5To6 & 3) == 0 && ++animPhase5To6 >= 2) {
                    animPhase5To6 = 0;
                }
                if ((tile += animPhase5To6) >= 7) {
                    tile -= 2;
                }
            }
        }
        if (redraw) {
            // Every tile is 16 × 16 with a scan length of 16.
            directGraphics.drawPixels(tiles[tile], transparent, 0, 16, x, y, 16, 16, transform, DirectGraphics.TYPE_USHORT_4444_ARGB);
        }
        return true;
    }

    /**
     * Draws a right-aligned column of numbers 16 pixels apart, ending at x.
     */
    private final void drawNumbers(int x, int y, int values[]) {
        for (int k = 0; k < values.length; k++) {
            drawShadowedText(x, y, Integer.toString(values[k]));
            y += 16;
        }
    }

    private final void drawTextById(int x, int y, int textId) {
        drawShadowedText(x, y, getString(textId));
    }

    // right-aligned text with a one-pixel shadow
    private final void drawShadowedText(int x, int y, String text) {
        if (text != null) {
            int savedColor = graphics.getColor();
            x -= font.stringWidth(text);
            graphics.setColor(0);
            graphics.drawString(text, x + 1, y + 1, 0);
            graphics.setColor(savedColor);
            graphics.drawString(text, x, y, 0);
        }
    }

    private final void drawLineSegment(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    /**
     * Game data entry 53 plus the rank in entry 52 selects the title string.
     */
    private final void drawTitle(int x, int y) {
        int k = readGameData(53);
        k += readGameData(52);
        String title = getString(dataTable[k]);
        if (title != null) {
            graphics.setColor(0);
            // From index 3 on the string is the text; the character at index 2 must be a decimal
            // digit indexing textColors.
            graphics.drawString(title.substring(3), x + 1, y + 1, 0);
            k = Integer.parseInt(title.substring(2, 3));
            graphics.setColor(textColors[k]);
            graphics.drawString(title.substring(3), x, y, 0);
        }
    }

    /**
     * Draws string textId (see getString) left-aligned, with a shadow.
     */
    private final void drawEncodedText(int x, int y, int textId) {
        String text = getString(textId);
        drawTextShadow(text, x, y);
    }

    private final void drawTextShadow(String text, int x, int y) {
        if (text != null) {
            int savedColor = graphics.getColor();
            graphics.setColor(0);
            graphics.drawString(text, x + 1, y + 1, 0);
            graphics.setColor(savedColor);
            graphics.drawString(text, x, y, 0);
        }
    }

    /**
     * dataTable[listOffset] holds a count, and the chars after it are string ids, drawn 16 pixels
     * apart.
     */
    private final void drawTextList(int x, int y, int listOffset) {
        for (int index = 0; index < dataTable[listOffset]; index++) {
            int textId = dataTable[listOffset + index + 1];
            drawEncodedText(x, y, textId);
            y += 16;
        }
    }

    /**
     * Covers each 8×8 cell with a centred black square of side 2i. i runs 0..4, so 4 blacks out
     * the screen and 2 gives 4-pixel squares inset by 2.
     */
    private void drawFadeOverlay(int i) {
        graphics.setClip(0, 0, 176, 208);
        i = (i * 8) / 4;
        int inset = 8 - i >> 1;
        for (int y = 0; y < 208; y += 8) {
            for (int x = 0; x < 176; x += 8) {
                fillRectColor(x + inset, y + inset, i, i, 0);
            }

        }

    }

    /**
     * Top bar of the party menu: five entries 34 pixels apart from the list at entry 48, with the
     * one at gameVars[60] highlighted.
     */
    private void drawMenuBar(boolean showEntries) {
        if (showEntries) {
            int x = 7;
            for (int j = 0; j < 5; j++) {
                if (j == gameVars[60]) {
                    setDrawColor(16748544);
                } else {
                    setDrawColor(-1);
                }
                int listOffset = readGameData(48);
                drawEncodedText(x, 3, dataTable[listOffset + j + 1]);
                x += 34;
            }

        }
        drawWindowFrame(0, 0, 176, 21);
    }

    /**
     * Party list with portraits and stats, 54 pixels per member. The marker shows the member at
     * gameVars[49], or every member when gameVars[50] selects all of them.
     */
    private void drawUnitSelector(boolean showCursor) {
        int y = 26;
        for (int member = 0; member < readGameData(10); member++) {
            drawPortrait(getPlayerSlot(member), 13, y, 44, 50);
            y += 54;
        }

        y = 26;
        for (int row = 0; row < readGameData(10); row++) {
            drawUnitStats(row, 64, y, 0, 0, 0, 0, false);
            if (showCursor) {
                int markerY = row * 54 + 45;
                if (gameVars[50] == 0) {
                    if (row == gameVars[49]) {
                        drawSpriteAt(2, markerY);
                    }
                } else {
                    drawSpriteAt(2, markerY);
                }
            }
            y += 54;
        }

        drawWindowFrame(0, 20, 176, 171);
    }

    // each slot holds 8 ints: type, x, y, dx, dy, remaining frames, frame index, value
    private void setEffectSlot(int slot, int type, int x, int y, int velocityX, int velocityY, int lifetime, int value) {
        slot *= 8;
        // A slot that is still in use keeps its effect, and the new one is dropped.
        if (effectSlots[slot + 0] == 0) {
            effectSlots[slot + 0] = type;
            effectSlots[slot + 1] = x;
            effectSlots[slot + 2] = y;
            effectSlots[slot + 3] = velocityX;
            effectSlots[slot + 4] = velocityY;
            effectSlots[slot + 5] = lifetime;
            effectSlots[slot + 6] = 0;
            effectSlots[slot + 7] = value;
        }
    }

    /**
     * Starts attribute entry effect in the unit's effect slot and returns its lifetime, so the
     * caller can wait for it.
     */
    private int startEffectAnimation(int effect, int unit) {
        int baseX;
        int widthOffset;
        int baseY;
        if ((effect & 0x8000) != 0) {
            // flag bit: position from the attribute offsets alone, not from the unit
            effect &= ~0x8000;
            baseX = 0;
            widthOffset = 0;
            baseY = 0;
        } else {
            baseX = unitStats[77 + unit];
            // Only party units shift by their width, because they are anchored at the right edge.
            widthOffset = offsetForSide(unit, unit < 3 ? spriteWidths[-unitStats[91 + unit]] : 0, 0);
            baseY = unitStats[84 + unit];
        }
        setEffectSlot(unit, getEffectAttribute(effect, 0), baseX + getEffectAttribute(effect, 2) + widthOffset, baseY + getEffectAttribute(effect, 3), getEffectAttribute(effect, 4), getEffectAttribute(effect, 5), getEffectAttribute(effect, 1), 0);
        return getEffectAttribute(effect, 1);
    }

    /**
     * Types 0 and 1 have no animation list (1 is a floating number), so they return themselves;
     * other types read the frame count from the low byte of their list's first char.
     */
    private int getAnimFrameCount(int effect) {
        if (effect <= 1) {
            return effect;
        }
        int animation = getEffectAttribute(effect, 0);
        int animList = readGameData(40);
        return dataTable[dataTable[animList + animation]] & 0xff;
    }

    private final int getEffectAttribute(int effect, int byteIndex) {
        // Each entry is 3 chars = 6 bytes; odd byteIndex takes the high byte. Bytes are sign-extended,
        // so 0xff reads as -1.
        int index = readGameData(16);
        index += effect * 3 + (byteIndex >> 1);
        char c = dataTable[index];
        int value = c;
        if ((byteIndex & 1) == 0) {
            value &= 0xff;
        } else {
            value = getHighByte(value);
        }
        return (byte) value;
    }

    // second effect layer of the unit, built from attribute entry 10
    private void addOverlayEffect(int unit, int x, int y) {
        setEffectSlot(unit + 3 + 3, getEffectAttribute(10, 0), x + getEffectAttribute(10, 2), y + getEffectAttribute(10, 3), getEffectAttribute(10, 4), getEffectAttribute(10, 5), getEffectAttribute(10, 1), 0);
    }

    /**
     * Draws both effect layers of a unit. Type 1 is a damage or heal number; other types play a
     * frame from their animation list, with a colour offset taken from the list head's high byte.
     */
    private void drawEffects(int unit) {
        for (int j = 0; j < 2; j++) {
            int base = (unit + j * 6) * 8;
            int type = effectSlots[base + 0];
            if (type == 1) {
                drawNumber(effectSlots[base + 1], effectSlots[base + 2], effectSlots[base + 7]);
            } else if (type != 0) {
                char animBase = dataTable[readGameData(40) + getEffectAttribute(type, 0)];
                char frame = dataTable[animBase + 1 + effectSlots[base + 6]];
                byte height = spriteHeights[frame];
                // Sprites in the right half of the 176-pixel screen are mirrored.
                int flip = effectSlots[base + 1] > 88 ? DirectGraphics.FLIP_HORIZONTAL : 0;
                drawTile(-frame, getHighByte(dataTable[animBase]) << 4, effectSlots[base + 1], effectSlots[base + 2] - height, flip, 256, spritePalettes[1]);
            }
        }

    }

    /**
     * Only the type field is cleared, which is the only field setEffectSlot, drawEffects and
     * advanceEffects test for a free slot.
     */
    private final void clearEffects() {
        for (int i = 0; i < 96; i += 8) {
            effectSlots[i + 0] = 0;
        }

    }

    /**
     * Moves every live effect by its velocity, loops its frame index, and frees it once its
     * lifetime goes below 0, so a lifetime of 8 lasts 9 frames.
     */
    private void advanceEffects() {
        for (int i = 0; i < 96; i += 8) {
            int type = effectSlots[i + 0];
            if (type > 0) {
                effectSlots[i + 1] += effectSlots[i + 3];
                effectSlots[i + 2] += effectSlots[i + 4];
                int k = effectSlots[i + 6] + 1;
                if (k >= getAnimFrameCount(type)) {
                    k = 0;
                }
                effectSlots[i + 6] = k;
                k = effectSlots[i + 5] - 1;
                if (k < 0) {
                    effectSlots[i + 0] = 0;
                } else {
                    effectSlots[i + 5] = k;
                }
            }
        }

    }

    /**
     * Enemy records are 13 chars. Fields read in this class: 0 money, 1 experience, 3 HP, 4 sprite
     * and colour, 5 attack, 6 speed, 7 magic, 8 element, 9 drop item and chance, 10 and 11 skills,
     * 12 drop count range.
     */
    private int getEnemyInfo(int enemy, int field) {
        int index = readGameData(14);
        index += enemy * 13 + field;
        return dataTable[index];
    }

    private final void fillRectColor(int x, int y, int width, int height, int color) {
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
    }

    private boolean testFlag(int base, int flag) {
        // 16 flags per char: flag 19 is bit 3 of the entry after base.
        int index = base + (flag >> 4);
        return (dataTable[index] & 1 << (flag & 0xf)) != 0;
    }

    /**
     * Party units (0..2) are anchored at their right edge, so their width is subtracted; enemies
     * are anchored at the left edge. A party sprite 32 wide with offset 12 gives -20.
     */
    private static int offsetForSide(int unit, int width, int offset) {
        if (unit >= 3) {
            width = 0;
        }
        return offset + -width;
    }

    private static int getPaletteBank(int paletteGroup) {
        if (paletteGroup > 15) {
            return 1;
        }
        return 0;
    }

    private final int lookupExp(int offset) {
        int leader = getPlayerSlot(0);
        int high = getUnitField(leader, 9) << 16;
        int low = getUnitField(leader, 10) & 0xffff;
        int exp = high | low;
        int level = findLevelIndex(exp);
        // With offset 1 this is the experience still needed for the next level.
        return expTable[level + offset] - exp;
    }

    /**
     * Six defence elements per attack element. The value is a signed byte, which attackUnit adds
     * to 128.
     */
    private int getElementModifier(int attackElement, int defenceElement) {
        int index = readGameData(24);
        index += attackElement * 6 + defenceElement;
        return (byte) dataTable[index];
    }

    private final int readGameData(int entry) {
        // gameVars[65] is the base offset of this data block in dataTable.
        int index = gameVars[65];
        index += entry;
        return dataTable[index];
    }

    /**
     * Item records are 7 chars: 0 name, 1 price, 2 kind and flags, 3 amount, 4 battle animation, 5
     * secondary effect, 6 description, as used in this class. Values come back sign-extended.
     */
    private int getItemField(int item, int field) {
        int index = readGameData(9);
        index += item * 7 + field;
        return (short) dataTable[index];
    }

    /**
     * Returns the first j whose threshold exp has not reached, minus 1, so an experience of 0
     * gives level 1.
     */
    private int findLevelIndex(int exp) {
        for (int j = 2; j <= 100; j++) {
            if (exp < expTable[j]) {
                return j - 1;
            }
        }

        return 99;
    }

    /**
     * Unit records as read in loadPartyStats: 0 HP, 1 MP, 2 name, 3 max HP, 4 max MP, 5..7 base
     * stats, 8 class bits, 9 and 10 experience high and low, 11 skill list offset, 12..15
     * equipment, 16 sprite and colour. Values are sign-extended.
     */
    private int getUnitField(int record, int field) {
        int index = readGameData(8);
        index += record * 17 + field;
        return (short) dataTable[index];
    }

    private int nextRandomByte() {
        return random.nextInt() & 0xff;
    }

    /**
     * The member list is at game data entry 11, and its length is in entry 10.
     */
    private int getPlayerSlot(int member) {
        int index = readGameData(11);
        index += member;
        return dataTable[index];
    }

    /**
     * Inventory of 120 chars: low byte item id, high byte count. Used entries are packed at the
     * front, and 0 ends the list.
     */
    private int getInventoryEntry(int slot) {
        int index = readGameData(17);
        index += slot;
        return dataTable[index];
    }

    /**
     * Stops at the first empty entry, relying on the packed order.
     */
    private int getItemCount(int itemId) {
        int entry;
        for (int k = 0; k < 120 && (entry = getInventoryEntry(k)) != 0; k++) {
            if ((entry & 0xff) == itemId) {
                return getHighByte(entry);
            }
        }
        return 0;
    }

    /**
     * Field 11 points at the unit's skill list: a count, then one char per skill with the id in
     * the low byte and, until the skill is learned, the learning level in the high byte.
     */
    private int getSkillEntry(int record, int skill) {
        int index = getUnitField(record, 11);
        index = index + skill + 1;
        return dataTable[index];
    }

    private static int getHighByte(int value) {
        return (value >> 8) & 0xff;
    }

    private void drawBackdrop(int x, int y) {
        graphics.drawImage(background, x, y, 0);
    }

    /**
     * Draws the three-colour border with 8-pixel corners taken from cursorImage. drawCorner
     * narrows the clip, so the caller's clip is saved first and restored at the end; the colour is
     * left white.
     */
    private final void drawWindowFrame(int x, int y, int width, int height) {
        int clip[] = new int[4];
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        clip[0] = clipX;
        clip[1] = clipY;
        clip[2] = clipWidth;
        clip[3] = clipHeight;
        setDrawColor(13408563);
        drawLineSegment(x + 8, y, (x + width) - 8, y);
        drawLineSegment(x + 8, (y + height) - 1, (x + width) - 8, (y + height) - 1);
        drawLineSegment(x, y + 8, x, (y + height) - 8);
        drawLineSegment((x + width) - 1, y + 8, (x + width) - 1, (y + height) - 8);
        setDrawColor(10053120);
        drawLineSegment(x + 8, y + 1, (x + width) - 8, y + 1);
        drawLineSegment(x + 8, (y + height) - 2, (x + width) - 8, (y + height) - 2);
        drawLineSegment(x + 1, y + 8, x + 1, (y + height) - 8);
        drawLineSegment((x + width) - 2, y + 8, (x + width) - 2, (y + height) - 8);
        setDrawColor(0);
        drawLineSegment(x + 8, y + 2, (x + width) - 8, y + 2);
        drawLineSegment(x + 8, (y + height) - 3, (x + width) - 8, (y + height) - 3);
        drawLineSegment(x + 2, y + 8, x + 2, (y + height) - 8);
        drawLineSegment((x + width) - 3, y + 8, (x + width) - 3, (y + height) - 8);
        drawCorner(x, y, 0);
        drawCorner((x + width) - 8, y, 8);
        drawCorner(x, (y + height) - 8, 24);
        drawCorner((x + width) - 8, (y + height) - 8, 16);
        graphics.setColor(-1);
        graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
    }

	private final void drawCorner(final int x, final int y, final int cellOffset) {
		// The 8x8 clip shows one frame of the cursor strip, and cellOffset shifts the strip left to select
		// it.
		graphics.setClip(x, y, 8, 8);
		graphics.drawImage(cursorImage, x - cellOffset, y, 0);
	}

	/**
	 * Draws the soft-key icons from game data entries 2 and 3 (see setSoftKeyIcons) in the bottom
	 * corners; 0 shows none and n uses bitmapIcons[n - 1]. States 3 and 28 skip the bottom strip,
	 * so the map stays visible.
	 */
	private final void drawStatusIcons() {
		if (state != 3 && state != 28) {
			fillArea(0, 190, 176, 18, true);
		}
		setDrawColor(-1);
		int icon;
		if ((icon = readGameData(2)) > 0) {
			graphics.drawImage(bitmapIcons[icon - 1], 4, 205 - bitmapIcons[icon - 1].getHeight(), 0);
		}
		if ((icon = readGameData(3)) > 0) {
			graphics.drawImage(bitmapIcons[icon - 1], 172 - bitmapIcons[icon - 1].getWidth(), 205 - bitmapIcons[icon - 1].getHeight(), 0);
		}
	}

	/**
	 * Sprite 6 is the pointer used for cursors and markers.
	 */
	private void drawSpriteAt(final int x, final int y) {
		drawTile(-6, 240, x, y, 0, 256, palette);
	}

	/**
	 * Scrolls text through a 104-pixel window along the bottom, 4 pixels per call, starting at x
	 * 140. A text 80 pixels wide restarts on the 47th call, once its end passes x 36.
	 */
	private final void drawMessage(final int textId) {
		String text;
		if ((text = getString(textId)) == null) {
			return;
		}
		graphics.setClip(36, 192, 104, 16);
		drawTextShadow(text, 140 - (messageScroll << 2), 192);
		++messageScroll;
		if (140 - (messageScroll << 2) + font.stringWidth(text) < 36) {
			messageScroll = 0;
		}
		graphics.setClip(0, 0, 176, 208);
	}

	/**
	 * Four equipment rows 16 pixels apart, with the slot name on the left and the item name
	 * right-aligned. An empty slot shows the text from entry 7, and gameVars[33] marks the chosen
	 * row.
	 */
	private final void drawEquipRows(final int record, final int x, int y, final int frameX, final int frameY, final int frameWidth, final int frameHeight, final boolean drawFrame) {
		for (int i = 0; i < 4; ++i) {
			if (gameVars[33] == i) {
				drawRowHighlight(frameX, y - 2, frameWidth);
			}
			final int itemId = getUnitField(record, 12 + i);
			drawEncodedText(x, y, dataTable[readGameData(47) + i]);
			if (itemId == 0) {
				drawTextById(frameX + frameWidth - 8, y, dataTable[readGameData(7)]);
			} else {
				drawTextById(frameX + frameWidth - 8, y, getItemField(itemId, 0));
			}
			y += 16;
		}
		if (drawFrame) {
			drawWindowFrame(frameX, frameY, frameWidth, frameHeight);
		}
	}

	/**
	 * Labels from entry 45, with five values: attack and defence of battle slot gameVars[49],
	 * record field 5, speed, and record field 7.
	 */
	private final void drawStatBlock(final int record, int x, final int y, final int frameX, final int frameY, final int frameWidth, final int frameHeight, final boolean drawFrame) {
		drawTextList(x, y, readGameData(45));
		x = frameX + frameWidth - 8;
		final int[] array = new int[5];
		final int n8 = 0;
		final int n9 = 21;
		final int n10 = gameVars[49];
		final int[] array2 = array;
		array[n8] = unitStats[n9 + n10];
		final byte b2 = 28;
		final int n11 = gameVars[49];
		final int[] array3 = array2;
		array2[1] = unitStats[b2 + n11];
		array3[2] = getUnitField(record, 5);
		final byte b3 = 49;
		final int n12 = gameVars[49];
		final int[] array4 = array3;
		array3[3] = unitStats[b3 + n12];
		array4[4] = getUnitField(record, 7);
		drawNumbers(x, y, array4);
		if (drawFrame) {
			drawWindowFrame(frameX, frameY, frameWidth, frameHeight);
		}
	}

	/**
	 * Fills a panel in the fixed panel colour, optionally framed.
	 */
	private final void fillArea(final int x, final int y, final int width, final int height, final boolean drawFrame) {
		setDrawColor(736104);
		graphics.fillRect(x, y, width, height);
		if (drawFrame) {
			drawWindowFrame(x, y, width, height);
		}
	}

	/**
	 * Full-height panel above the bottom soft-key strip, with the background image at 22, 38.
	 */
	private void showDialog(final String title) {
		drawTitledPanel(0, 0, 176, 191, title);
		drawBackdrop(22, 38);
	}

	/**
	 * Portraits are sprites 58 and up, by record. Records 1 and 2 use palette groups 3 and 4 and
	 * all others group 0; the clip keeps the portrait inside its box.
	 */
	private final void drawPortrait(final int record, final int x, final int y, final int width, final int height) {
		graphics.setClip(x, y, width, height);
		int paletteGroup = 0;
		switch (record) {
			case 0: {
				paletteGroup = 0;
				break;
			}
			case 1: {
				paletteGroup = 3;
				break;
			}
			case 2: {
				paletteGroup = 4;
				break;
			}
		}
		drawTile(-(record + 1 + 57), (paletteGroup & 0xF) << 4, x, y, 0, 256, spritePalettes[getPaletteBank(paletteGroup)]);
		drawWindowFrame(x, y, width, height);
		graphics.setClip(0, 0, 176, 208);
	}

	/**
	 * Name of party member member, then level, HP and MP from battle slot member, in rows 16
	 * pixels apart.
	 */
	private final void drawUnitStats(final int member, final int x, int y, final int frameX, final int frameY, final int frameWidth, final int frameHeight, final boolean drawFrame) {
		drawEncodedText(x, y, getUnitField(getPlayerSlot(member), 2));
		setDrawColor(55512);
		drawTextShadow("\u7b49\u7ea7", x + 48, y);
		setDrawColor(-1);
		drawShadowedText(x + 48 + 48, y, Integer.toString(unitStats[147 + member]));
		y += 16;
		setDrawColor(55512);
		drawTextShadow("\u751f\u547d", x, y);
		setDrawColor(-1);
		drawTextShadow(Integer.toString(unitStats[7 + member]), x + 48, y);
		drawTextShadow("/", x + 48 + 24, y);
		drawTextShadow(Integer.toString(unitStats[126 + member]), x + 48 + 32, y);
		y += 16;
		setDrawColor(55512);
		drawTextShadow("\u6cd5\u672f", x, y);
		setDrawColor(-1);
		drawTextShadow(Integer.toString(unitStats[14 + member]), x + 48, y);
		drawTextShadow("/", x + 48 + 24, y);
		drawTextShadow(Integer.toString(unitStats[133 + member]), x + 48 + 32, y);
		if (drawFrame) {
			drawWindowFrame(frameX, frameY, frameWidth, frameHeight);
		}
	}

	private void drawDividers(final int x, final int y, final int width, final int topColor, final int middleColor, final int bottomColor) {
		setDrawColor(topColor);
		drawLineSegment(x, y + 1, x + width - 1, y + 1);
		setDrawColor(middleColor);
		drawLineSegment(x, y + 2, x + width - 1, y + 2);
		setDrawColor(bottomColor);
		drawLineSegment(x, y + 3, x + width - 1, y + 3);
	}

	/**
	 * Centred framed text; a negative y places it at 92.
	 */
	private void drawBanner(final String text, int y) {
		if (text == null) {
			return;
		}
		if (y < 0) {
			y = 92;
		}
		final int stringWidth = font.stringWidth(text);
		fillArea(168 - stringWidth >> 1, y, stringWidth + 8, 24, true);
		setDrawColor(-1);
		drawTextShadow(text, 176 - stringWidth >> 1, y + 4);
	}

	/**
	 * Money box on the right, with the value right-aligned at x 172.
	 */
	private void drawMoneyLine(final int x, final int y) {
		fillArea(80, y, 96, 24, true);
		setDrawColor(-1);
		drawTextShadow("\u94b1", 84, y + 4);
		drawShadowedText(172, y + 4, Integer.toString(gameVars[5]));
	}

	/**
	 * Battle number. Digits are sprites 7..16 for 0..9, drawn 6 pixels apart, with palette offset
	 * 176 for damage (negative) and 160 for healing; 0 draws the zero sprite once in offset 32.
	 */
	private void drawNumber(final int x, final int y, final int value) {
		int magnitude = value;
		int paletteOffset = 0;
		int digitX = x;
		if (value < 0) {
			magnitude = -value;
			paletteOffset = 176;
		} else if (value > 0) {
			paletteOffset = 160;
		} else {
			drawTile(-7, 32, x, y, 0, 256, palette);
		}
		// digit sprites are stored in reverse order, lowest digit first
		final byte[] digits = new byte[8];
		int digitCount = 0;
		for (int remaining = magnitude; remaining != 0; ++digitCount, remaining /= 10) {
			digits[digitCount] = (byte) (-7 - remaining % 10);
		}
		// Example: 125 stores 5, 2, 1 and draws 1, 2, 5 from left to right.
		for (int i = digitCount - 1; i >= 0; --i) {
			drawTile(digits[i], paletteOffset, digitX, y, 0, 256, palette);
			digitX += 6;
		}
	}

	/**
	 * Shows the loading bar at loadProgress percent by forcing a synchronous repaint, then waits
	 * briefly; at 100 the full bar is held for 400 ms.
	 */
	private void flushFrame(final int loadProgress) {
		loading = true;
		this.loadProgress = loadProgress;
		repaint();
		serviceRepaints();
		loading = false;
		if (loadProgress == 100) {
			delay(400);
			return;
		}
		delay(10);
	}

	/**
	 * Draws no thumb when everything fits. Example: 30 items, 10 visible, top row 10 and height
	 * 160 give a 53-pixel thumb placed 53 pixels down.
	 */
	private final void drawScrollBar(final int x, int y, final int height, final int total, final int visible, final int first) {
		fillRectColor(x, y, 2, height, 10526880);
		if (visible < total && first >= 0 && first < total) {
			y = y + first * height / total;
			int thumbHeight;
			if (first + visible >= total) {
				thumbHeight = (total - first) * height / total;
			} else {
				thumbHeight = height * visible / total;
			}
			fillRectColor(x - 1, y, 4, thumbHeight, -1);
		}
	}

	/**
	 * Orange bar 14 pixels high with a line under it; the previous colour is restored afterwards.
	 */
	private void drawRowHighlight(final int x, final int y, final int width) {
		final int color = graphics.getColor();
		fillRectColor(x, y, width + 1, 14, 16740864);
		drawLineSegment(x, y + 14, x + width, y + 14);
		setDrawColor(color);
	}

	/**
	 * Loads the logo on first use. splashImage is shared with the splash states, which clear it
	 * when they finish.
	 */
	private void drawTitleScreen() {
		fillRectColor(0, 0, 176, 208, 0);
		if (splashImage == null) {
			try {
				splashImage = Image.createImage("/logo-1.png");
			} catch (final IOException ex) {
			}
		}
		graphics.drawImage(splashImage, 176 - splashImage.getWidth() >> 1, 50, 0);
	}

	/**
	 * With a title, a 21-pixel title bar is framed, and the body frame overlaps it by one pixel.
	 */
	private void drawTitledPanel(final int x, final int y, final int width, final int height, final String title) {
		fillArea(x, y, width, height, false);
		if (title != null) {
			setDrawColor(16748544);
			drawTextShadow(title, x + (width - font.stringWidth(title) >> 1), y + 4);
			drawWindowFrame(x, y, width, 21);
			drawWindowFrame(x, y + 21 - 1, width, height + 1 - 21);
			return;
		}
		drawWindowFrame(x, y, width, height);
	}

	/**
	 * Triangles for directions 0 up, 1 down, 2 left and 3 right within a 7-pixel box. On two of
	 * every four frames the arrow bobs one pixel toward the direction it points.
	 */
	private final void drawArrow(final int x, final int y, final int direction) {
		final byte[][] array;
		final byte[][] array2 = (array = new byte[][] {
			{
				3,
				0,
				0,
				3,
				6,
				3
			},
			{
				3,
				6,
				0,
				3,
				6,
				3
			},
			{
				0,
				3,
				3,
				0,
				3,
				6
			},
			{
				6,
				3,
				3,
				0,
				3,
				6
			}
		});
		int arrowX = x;
		int arrowY = y;
		final byte[][] bobOffsets = {
			{
				0,
				-1
			},
			{
				0,
				1
			},
			{
				-1,
				0
			},
			{
				1,
				0
			}
		};
		if ((frameTick & 0x3) < 2) {
			arrowX += bobOffsets[direction][0];
			arrowY += bobOffsets[direction][1];
		}
		directGraphics.fillTriangle(arrowX + array[direction][0], arrowY + array2[direction][1], arrowX + array2[direction][2], arrowY + array2[direction][3], arrowX + array2[direction][4], arrowY + array2[direction][5], -1);
	}

	/**
	 * Stored in game data, where drawStatusIcons reads them and checkEventZones writes the right
	 * icon.
	 */
	private final void setSoftKeyIcons(final int leftIcon, final int rightIcon) {
		writeGameData(2, leftIcon);
		writeGameData(3, rightIcon);
	}

	/**
	 * Counters reset whenever the canvas is hidden. Unless state is 0, 11 or 54, the state 11
	 * is pushed and menuCursors[3][0] is cleared.
	 */
	public final void hideNotify() {
		actionMode = (heldAction = 0);
		frameTick = 0;
		if (state != 0) {
			stopSound(currentSound);
			if (state != 11 && state != 54) {
				pushState(11);
				menuCursors[3][0] = 0;
			}
		}
		needsRedraw = true;
	}

	/*
	 * Negative ids draw a sprite from the sprite sheet, positive ids a 24x24 tile.
	 * Both are stored as 4-bit palette indices, two pixels per byte; tiles are
	 * cached per id and palette offset in two slots per hash.
	 */
	private final void drawTile(final int id, final int paletteOffset, final int x, final int y, final int transform, final int scale, final short[] colors) {
		if (id == 0) {
			return;
		}
		if (id < 0) {
			final int spriteId = -id;
			int width = spriteWidths[spriteId];
			int height = spriteHeights[spriteId];
			final byte[] spriteBytes = spritePixels;
			int offset = spriteOffsets[spriteId];
			final byte flags = spriteFlags[spriteId];
			short[] pixels = new short[width * height];
			int pixel = 0;
			// Each byte holds two pixels, low nibble first. Nibble 0 is left as 0, which is fully
			// transparent in the 4444 ARGB format; other nibbles index the palette from offset paletteOffset.
			for (int remaining = (width * height >> 1) - 1; remaining >= 0; --remaining) {
				final byte packed;
				final int lowNibble;
				if ((lowNibble = ((packed = spriteBytes[offset]) & 0xF)) != 0) {
					pixels[pixel] = colors[lowNibble + paletteOffset];
				}
				++pixel;
				final int highNibble;
				if ((highNibble = (packed & 0xF0) >> 4) != 0) {
					pixels[pixel] = colors[highNibble + paletteOffset];
				}
				++pixel;
				++offset;
			}
			// scale is the scale in 1/256 units, so 256 draws at full size. With scale=128 a 16x16
			// sprite becomes 8x8, and the step 65536/128=512 samples every second source pixel.
			if (scale != 256) {
				final int scaledWidth = width * scale >> 8;
				final int scaledHeight = height * scale >> 8;
				final int step = 65536 / scale;
				int target = 0;
				final short[] source = pixels;
				final short[] scaled = new short[scaledWidth * scaledHeight];
				for (int i = 0; i < scaledHeight; ++i) {
					for (int j = 0; j < scaledWidth; ++j) {
						scaled[target++] = source[(i * step >> 8) * width + (j * step >> 8)];
					}
				}
				pixels = scaled;
				width = scaledWidth;
				height = scaledHeight;
			}
			// Flag bit 0 adds a mirrored copy to the right of x, so the sprite appears twice as
			// wide.
			if ((flags & 0x1) != 0x0) {
				directGraphics.drawPixels(pixels, true, 0, width, x + width, y, width, height, DirectGraphics.FLIP_HORIZONTAL, DirectGraphics.TYPE_USHORT_4444_ARGB);
			}
			// Sprites lying wholly off screen are skipped.
			if (x >= -width && y >= -height && x < 176 && y < 208) {
				directGraphics.drawPixels(pixels, true, 0, width, x, y, width, height, transform, DirectGraphics.TYPE_USHORT_4444_ARGB);
			}
			return;
		}
		int width = 0;
		int height = 0;
		final byte[] tileBytes = tilePixels;
		// 24×24 tiles at 4 bits per pixel take 288 bytes each.
		int offset = id * 24 * 24 / 2;
		int pixel = 0;
		if (spriteCache == null) {
			spriteCache = new short[128][];
			cachedTileIds = new int[128];
			cachedPaletteOffsets = new int[128];
			cacheValid = new boolean[128];
		}
		// Two cache entries per hash, and a hit in either is reused. On a miss the pair
		// alternates: a valid first entry is invalidated and the second one filled, and the next
		// miss refills the first.
		int cacheSlot = (id & 0x3F) << 1;
		short[] tileImage;
		if (cachedTileIds[cacheSlot] == id && cachedPaletteOffsets[cacheSlot] == paletteOffset) {
			tileImage = spriteCache[cacheSlot];
		} else if (cachedTileIds[cacheSlot + 1] != id || cachedPaletteOffsets[cacheSlot + 1] != paletteOffset) {
			final short[] decoded = new short[576];
			if (cacheValid[cacheSlot]) {
				cacheValid[cacheSlot] = false;
				++cacheSlot;
			}
			cacheValid[cacheSlot] = true;
			while (pixel < decoded.length) {
				final byte tilePacked;
				final int tileLowNibble;
				if ((tileLowNibble = ((tilePacked = tileBytes[offset]) & 0xF)) != 0) {
					decoded[pixel] = colors[tileLowNibble + paletteOffset];
				}
				++pixel;
				final int tileHighNibble;
				if ((tileHighNibble = (tilePacked & 0xF0) >> 4) != 0) {
					decoded[pixel] = colors[tileHighNibble + paletteOffset];
				}
				++pixel;
				++offset;
			}
			cachedTileIds[cacheSlot] = id;
			cachedPaletteOffsets[cacheSlot] = paletteOffset;
			spriteCache[cacheSlot] = decoded;
			tileImage = decoded;
		} else {
			tileImage = spriteCache[cacheSlot + 1];
		}
		if (x >= -24 && y >= -24 && x < 176 && y < 208) {
			directGraphics.drawPixels(tileImage, true, 0, 24, x, y, 24, 24, transform, DirectGraphics.TYPE_USHORT_4444_ARGB);
		}
	}

	private final void loadTiles() throws Exception {
		InputStream inputStream;
		// The first byte is the tile count, at 288 bytes per tile (24*24/2). The data is stored
		// from offset 288, so tile id 1 starts at 288. With a count of 0, tilePixels stays null.
		final int tileBytes = ((inputStream = getClass().getResourceAsStream("/i")).read() & 0xFF) * 288;
		inputStream.read();
		if (tileBytes > 0) {
			tilePixels = new byte[tileBytes + 288];
			for (int i = 0; i < tileBytes; ++i) {
				tilePixels[i + 288] = (byte) inputStream.read();
			}
		}
		flushFrame(25);
		inputStream.close();
		flushFrame(30);
		// /e holds a count byte (entries 1..count, index 0 unused), the total pixel byte size as
		// two shorts, low then high, and then width, height, flags and packed pixels for each
		// sprite.
		final int entryCount = (inputStream = getClass().getResourceAsStream("/e")).read() + 1;
		final short sizeLow = readShort(inputStream);
		final short sizeHigh = readShort(inputStream);
		int totalSize;
		if ((totalSize = ((sizeHigh & 0xFFFF) << 16 | (sizeLow & 0xFFFF))) < 0) {
			totalSize += 65536;
		}
		spritePixels = new byte[totalSize];
		spriteOffsets = new int[entryCount];
		spriteWidths = new byte[entryCount];
		spriteHeights = new byte[entryCount];
		spriteFlags = new byte[entryCount];
		int offset = 0;
		for (int j = 1; j < entryCount; ++j) {
			spriteOffsets[j] = offset;
			spriteWidths[j] = (byte) inputStream.read();
			spriteHeights[j] = (byte) inputStream.read();
			spriteFlags[j] = (byte) inputStream.read();
			// Each sprite takes width*height/2 bytes, packed back to back; spriteOffsets records where
			// each one starts.
			for (int k = (spriteWidths[j] * spriteHeights[j] >> 1) - 1; k >= 0; --k) {
				spritePixels[offset] = (byte) inputStream.read();
				++offset;
			}
		}
		inputStream.close();
		flushFrame(40);
	}

	/**
	 * Loads everything on the game thread while the loading bar advances: buffers, palettes and
	 * sprites, unit classes and map files from /r, then script code and dataTable from /s. It then
	 * runs the script until its first suspension, snapshots the starting data for resetStage,
	 * builds expTable and loads sounds and images. running is set last, so run's loop starts only
	 * after all of this.
	 */
	private final void initGame() throws Exception {
		flushFrame(0);
		// -1 means no stage load is pending.
		gameVars[57] = -1;
		// Starting y of the money box in menus.
		gameVars[66] = 24;
		effectSlots = new int[96];
		stateStack = new int[16];
		paletteBank = new short[4][256];
		spritePalettes = new short[2][256];
		palette = new short[256];
		paletteA = new short[256];
		unitStats = new int[220];
		flushFrame(5);
		background = Image.createImage("/bg.png");
		// 2252 cells per map layer, the largest map these arrays can hold.
		layer1TileIds = new int[2252];
		layer2TileIds = new int[2252];
		layer1Transforms = new int[2252];
		layer2Transforms = new int[2252];
		layer1Dirty = new boolean[2252];
		layer2Dirty = new boolean[2252];
		heightCodes = new byte[2252];
		tileAttributes = new byte[256];
		flushFrame(15);
		// Palettes must be read before any tile or sprite is decoded.
		loadTileGraphics();
		loadTiles();
		flushFrame(45);
		InputStream inputStream;
		final int typeCount = (inputStream = getClass().getResourceAsStream("/r")).read() & 0xFF;
		classSizes = new byte[typeCount];
		final int[] frameStarts = new int[typeCount + 1];
		for (int i = 0; i < typeCount; ++i) {
			frameStarts[i] = readShort(inputStream);
		}
		final short totalFrames = readShort(inputStream);
		frameStarts[typeCount] = totalFrames;
		partTiles = new short[totalFrames][];
		baseTiles = new short[totalFrames][];
		partTransforms = new int[totalFrames][];
		baseTransforms = new int[totalFrames][];
		final int[] manipulations = { 0, 270, 8192, 16654, 16384, 270, 24576, 16474 };
		// The group j entries run from array[j] to array[j+1]. Each entry is two shorts: the low 9
		// bits are an index, and the top 4 bits pick one of the eight manipulations values, so those bits
		// must stay below 8.
		for (int j = 0; j < typeCount; ++j) {
			final int typeFrames = frameStarts[j + 1] - frameStarts[j];
			classSizes[j] = (byte) inputStream.read();
			if (typeFrames > 0) {
				partTiles[j] = new short[typeFrames];
				partTransforms[j] = new int[typeFrames];
				baseTiles[j] = new short[typeFrames];
				baseTransforms[j] = new int[typeFrames];
				for (int k = 0; k < typeFrames; ++k) {
					final int partWord = readShort(inputStream) & 0xFFFF;
					partTiles[j][k] = (short) (partWord & 0x1FF);
					partTransforms[j][k] = manipulations[partWord >> 12];
					final int baseWord = readShort(inputStream) & 0xFFFF;
					baseTiles[j][k] = (short) (baseWord & 0x1FF);
					baseTransforms[j][k] = manipulations[baseWord >> 12];
				}
			}
		}
		// Next come the byte sizes of the /r1.. files, one short each, and then, per stage, its
		// file number, a skipped byte and its byte offset.
		final int[] blockFileSizes = new int[inputStream.read()];
		for (int l = 0; l < blockFileSizes.length; ++l) {
			blockFileSizes[l] = readShort(inputStream);
		}
		final int stageCount = inputStream.read();
		stageMapFiles = new byte[stageCount];
		stageMapOffsets = new short[stageCount];
		for (int stage = 0; stage < stageCount; ++stage) {
			stageMapFiles[stage] = (byte) inputStream.read();
			inputStream.read();
			stageMapOffsets[stage] = readShort(inputStream);
		}
		flushFrame(50);
		inputStream.close();
		mapFiles = new byte[blockFileSizes.length][];
		// Battle files are named /r1 onward, with sizes from blockFileSizes. Progress goes up 5 per file,
		// from 55.
		for (int file = 1; file <= blockFileSizes.length; ++file) {
			flushFrame(50 + file * 5);
			final InputStream resourceAsStream = getClass().getResourceAsStream("/r" + file);
			mapFiles[file - 1] = new byte[blockFileSizes[file - 1]];
			new DataInputStream(resourceAsStream).readFully(mapFiles[file - 1]);
			resourceAsStream.close();
		}
		callStack = new int[48];
		scriptStack = new int[128];
		flushFrame(90);
		// /s holds the script length and bytes, then the dataTable length and its chars, all
		// little-endian.
		final int scriptLength = readShort(inputStream = getClass().getResourceAsStream("/s")) & 0xFFFF;
		if (scriptLength > 0) {
			scriptCode = new byte[scriptLength];
			for (int codeIndex = 0; codeIndex < scriptLength; ++codeIndex) {
				scriptCode[codeIndex] = (byte) inputStream.read();
			}
		}
		final int tableLength;
		if ((tableLength = readShort(inputStream) & 0xFFFF) > 0) {
			dataTable = new char[tableLength];
			for (int tableIndex = 0; tableIndex < tableLength; ++tableIndex) {
				dataTable[tableIndex] = (char) readShort(inputStream);
			}
		}
		inputStream.close();
		unitX = new int[20];
		unitY = new int[20];
		actionQueues = new int[20][];
		for (int unit = 0; unit < 20; ++unit) {
			actionQueues[unit] = new int[16];
		}
		for (int attribute = 0; attribute <= 10; ++attribute) {
			unitAttributes[attribute] = new int[20];
		}
		unitWidths = new int[20];
		unitHeights = new int[20];
		animSequences = new int[20][];
		unitKinds = new byte[20];
		unitDirections = new byte[20];
		unitLabels = new short[20];
		labelSteps = new byte[20];
		unitDrawOrder = new int[20];
		// Unit 0 is the camera focus; real units are added from index 1.
		unitCount = 1;
		unitDirections[0] = 1;
		unitAttributes[8][0] = 1;
		lineStarts = new int[256];
		lineLengths = new byte[256];
		System.gc();
		flushFrame(95);
		// readGameData below reads relative to gameVars[65], which script op 7 can set during this
		// run.
		runScript();
		// the text table lists (offset, length) pairs; join those segments into one buffer
		int firstSegment = readGameData(23);
		final char segmentCount = dataTable[firstSegment];
		firstSegment++;
		int sizeEntry = firstSegment;
		int totalLength = 0;
		for (int sizeIndex = 0; sizeIndex < segmentCount; ++sizeIndex) {
			totalLength += dataTable[sizeEntry + 1];
			sizeEntry += 2;
		}
		textChars = new char[totalLength + 4];
		int segmentEntry = firstSegment;
		int written = 0;
		for (int segmentIndex = 0; segmentIndex < segmentCount; ++segmentIndex) {
			final int segmentStart = dataTable[segmentEntry] & 0xFFFF;
			final char segmentLength = dataTable[segmentEntry + 1];
			for (int charIndex = 0; charIndex < segmentLength; ++charIndex) {
				textChars[written] = dataTable[segmentStart + charIndex];
				++written;
			}
			segmentEntry += 2;
		}
		// The four script registers left by the first run are stored after the text, so resetStage
		// can restart the script from this point.
		textChars[written] = (char) framePointer;
		textChars[written + 1] = (char) argCount;
		textChars[written + 2] = (char) scriptPc;
		textChars[written + 3] = (char) stackTop;
		expTable = new int[100];
		for (int level = 2; level < expTable.length; ++level) {
			// Example: expTable[2] is 64 while the loop runs and becomes 149 only afterwards, so
			// expTable[3] = 64 + 4*64 + 64/3 = 341.
			expTable[level] = expTable[level - 1] + (level - 1) * (level - 1) * 64 + expTable[level - 1] / level;
		}
		expTable[2] = 149;
		initMidiPlayers();
		flushFrame(100);
		loadBattleImages();
		loadIconImages();
		running = true;
	}

	/**
	 * An IOException ends loading, leaving the remaining images null.
	 */
	private final void loadBattleImages() {
		battleImages = new Image[3];
		statusIcons = new Image[6];
		try {
			for (int i = 0; i < battleImages.length; ++i) {
				battleImages[i] = Image.createImage("/bah" + i + ".png");
			}
			for (int j = 1; j < statusIcons.length; ++j) {
				statusIcons[j] = Image.createImage("/b" + j + ".png");
			}
			hpLabelImage = Image.createImage("/bah.png");
			mpLabelImage = Image.createImage("/bam.png");
		} catch (final IOException ex) {
		}
	}

	private final void loadIconImages() {
		bitmapIcons = new Image[5];
		try {
			for (int i = 0; i < 5; ++i) {
				bitmapIcons[i] = Image.createImage("/i" + (i + 1) + ".png");
			}
		} catch (final IOException ex) {
		}
	}

    // =================================================================
    // SOUND
    // =================================================================
    private final void initMidiPlayers() {
        // sounds is static, so the six players are created once and shared by every
        // instance.
        if (sounds != null) {
            return;
        }
        sounds = new Player[6];
        for (int i = 0; i < 6; i++) {
            try {
                sounds[i] = Manager.createPlayer(getClass().getResourceAsStream("/s" + i + ".mid"),
                        "audio/midi");
                // A player that fails to load stays null, and playSound's catch covers calls on
                // it.
                sounds[i].realize();
                sounds[i].prefetch();
                flushFrame(95 + i);
            } catch (Exception e) {}
        }
    }

    // =================================================================
    // SAVE CODE DIGITS
    // =================================================================
    private void writeBase32Chars(int value, char[] chars, int position, int digitCount) {
        // Writes digitCount digits starting at chars[position], lowest 5 bits first; >>> keeps sign
        // bits out. value=33 with digitCount=2 writes alphabet[1] twice, and seven digits cover all
        // 32 bits.
        for (int i = 0; i < digitCount; i++) {
            chars[position++] = (char) alphabet[(value >>> (5 * i)) & 31];
        }
    }

    // =================================================================
    // ANIMATED TILE GROUPS
    // =================================================================
    private static boolean isAnimatedTile3To4(int tile) {
        return tile >= 3 && tile < 5;
    }

    private static boolean isAnimatedTile5To6(int tile) {
        return tile >= 5 && tile < 7;
    }

    private static boolean isAnimatedTile1To2(int tile) {
        return tile >= 1 && tile < 3;
    }

    private static boolean isAnimatedTile10To12(int tile) {
        return tile >= 10 && tile < 13;
    }

    private static boolean isAnimatedTile13To15(int tile) {
        return tile >= 13 && tile < 16;
    }

    private static boolean isAnimatedTile7To9(int tile) {
        return tile >= 7 && tile < 10;
    }

    /**
     * Ids 126, 127, 254 and 255 are never drawn; readTileSet fixes their passability (126 and 254
     * passable).
     */
    private static boolean isInvisibleTile(int tile) {
        return tile == 126 || tile == 127 || tile == 254 || tile == 255;
    }

    // =================================================================
    // ITEM INVENTORY
    // =================================================================
    private void addItem(int itemId, int quantity) {
        // Adds to the entry with the same id, or else to the first empty entry, keeping the list
        // packed; counts stop at 99. Item 0 is ignored.
        if (itemId == 0) return;
        int slot = 0, newCount = 0;
        for (; slot < 120; slot++) {
            int entry = getInventoryEntry(slot);
            if (entry == 0) {
                newCount = quantity;
                break;
            }
            if ((entry & 255) == itemId) {
                newCount = getHighByte(entry) + quantity;
                break;
            }
        }
        if (newCount > 99) newCount = 99;
        setInventoryEntry(slot, itemId | newCount << 8);
    }

    /**
     * Removes quantity of the item whose low byte equals itemId. It returns false when that item is
     * absent, has no count, or holds fewer than quantity; with checkOnly it only runs the test.
     */
    private boolean useItem(int itemId, int quantity, boolean checkOnly) {
        for (int i = 0; i < 120; i++) {
            int entry = getInventoryEntry(i);
            if ((entry & 255) != itemId) continue;
            int count = getHighByte(entry);
            if (quantity > count || count <= 0) return false;
            if (checkOnly) return true;
            count -= quantity;
            if (count <= 0) {
                setInventoryEntry(i, 0);
                // Shift the following entries down to close the gap
                int j = i;
                while (j < 119) {
                    int next = getInventoryEntry(j + 1);
                    if ((next & 255) == 0) {
                        setInventoryEntry(j, 0);
                        return true;
                    }
                    setInventoryEntry(j, next);
                    j++;
                }
                return true;
            }
            setInventoryEntry(i, itemId | count << 8);
            return true;
        }
        return false;
    }

    // =================================================================
    // CONTROL
    // =================================================================
    private static int keyToAction(int keyCode) {
        // Maps raw key codes to action codes
        switch (keyCode) {
            // Negative codes are the FullCanvas arrow, select and soft keys. 50, 56, 52, 54 and 53
            // are the keypad digits 2, 8, 4, 6 and 5, and 42 is the star key, which script op 2
            // turns into the party menu.
            case -1:
            case 50:
                return 1;
            case -2:
            case 56:
                return 2;
            case -3:
            case 52:
                return 3;
            case -4:
            case 54:
                return 4;
            case -5:
            case -6:
            case 23:
            case 53:
                return 5;
            case -7:
                return 6;
            case 42:
                return 8;
            default:
                return 0;
        }
    }

    /**
     * Runs on the event thread. paint reads lastKey once, while heldAction keeps the held
     * direction for walking.
     */
    protected final synchronized void keyPressed(int keyCode) {
        heldAction = keyToAction(keyCode);
        lastKey = heldAction;
        // Feedback sound for directional keys
        if (state != 0 && (lastKey >= 1 && lastKey <= 4)) {
            playSound((byte) 4, 1, 6);
        }
    }

    protected final synchronized void keyReleased(int keyCode) {
        // Only mapped keys set keyWasReleased, and it is not cleared here.
        if (keyToAction(keyCode) != 0) {
            keyWasReleased = true;
        }
    }

    // =================================================================
    // DATA STORE / LOADING
    // =================================================================
    private final boolean loadGame(int saveInfoBase) {
        // Reads record 1 in the order saveGame writes it: money, stage, party size, the player's x
        // and y, the dataTable ranges listed at saveInfoBase, and then the rank. A missing store
        // or a short record returns false.
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("s_mask", false);
            byte[] data = rs.getRecord(1);
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            gameVars[5] = dis.readInt();
            writeGameData(34, dis.readShort());
            writeGameData(32, 0);
            writeGameData(10, dis.readByte());
            // loadUnits consumes this flag to put unit 1 at the saved position.
            resumePending = true;

            gameVars[36] = dis.readShort();
            gameVars[37] = dis.readShort();

            // Table of (start, length) ranges of the text table restored from the record
            int count = dataTable[saveInfoBase];
            saveInfoBase++;
            for (int i = 0; i < count; i++) {
                int startAddr = dataTable[saveInfoBase] & 0xFFFF;
                int len = dataTable[saveInfoBase + 1];
                for (int j = 0; j < len; j++) {
                    dataTable[startAddr + j] = (char) dis.readShort();
                }
                saveInfoBase += 2;
            }
            writeGameData(52, dis.readShort());
            dis.close();
            bais.close();
            rs.closeRecordStore();
            return true;
        } catch (Exception e) {
            if (rs != null) try {
                rs.closeRecordStore();
            } catch (Exception ignored) {
            }
            return false;
        }
    }

    // =================================================================
    // SKILL LEVELS
    // =================================================================
    private void learnSkillsUpToLevel(int record) {
        int exp;
        // Field 9 goes into the high 16 bits and the low 16 bits of field 10 into the low half,
        // forming one argument for findLevelIndex.
        exp = ((getUnitField(record, 9) << 16) | (getUnitField(record, 10) & 65535));
        for (int i = 0; i < dataTable[getUnitField(record, 11)]; i++) {
            int skillInfo = getSkillEntry(record, i);
            int level = findLevelIndex(exp);
            // A skill is unlocked by clearing its high byte, which leaves only the id.
            if (getHighByte(skillInfo) > 0 && getHighByte(skillInfo) <= level) {
                setSkillEntry(record, i, skillInfo & 255);
            }
        }
    }

    // =================================================================
    // MENUS — UI SELECTION DIALOGS
    // =================================================================
    /**
     * Build a menu listing filtered by category.
     */
    private void prepareEquipList(int member, int equipSlot) {
        // Slot 0 takes kind 0x100, slot 1 kind 0x300, and slots 2 and 3 kind 0x500, read from bits
        // 8..11 of item field 2.
        int[] slotKinds = {256, 768, 1280, 1280};
        int[] classBitsBase = {161, 168, 0, 0};
        // A zero mask turns off the ability test. Otherwise the unit must share a bit in bits 4..7
        // with unitStats[161 or 168 + member].
        int classBits = classBitsBase[equipSlot] != 0 ? unitStats[classBitsBase[equipSlot] + member] : 0;
        int filter = slotKinds[equipSlot];
        // Counting starts at 1 because menuItems[0] is reserved for the fixed first row of the
        // type 4 menu.
        int count = 1;
        for (int i = 0; i < 120; i++) {
            int itemId = getInventoryEntry(i) & 255;
            int itemFlags = getItemField(itemId, 2);
            // Items with bit 15 set never appear in this list.
            if ((itemFlags & 32768) != 0) continue;
            if ((itemFlags & 3840) != filter) continue;
            if (classBits != 0 && ((itemFlags & 240) & classBits) == 0) continue;
            count++;
        }

        menuItems = new int[count];
        int j = 1;
        // This pass must use the same three tests as the counting pass, or menuItems is overrun
        // or left with zero entries.
        for (int i = 0; i < 120; i++) {
            int itemId = getInventoryEntry(i) & 255;
            int itemFlags = getItemField(itemId, 2);
            if ((itemFlags & 32768) != 0) continue;
            if ((itemFlags & 3840) != filter) continue;
            if (classBits != 0 && ((itemFlags & 240) & classBits) == 0) continue;
            menuItems[j++] = itemId;
        }
    }

    /**
     * Run the scrollable menu loop. Returns -1 to continue, -2 for
     * back/cancel, or the selected index.
     */
    private final int runMenu(int type, int menuId) {
        // Draws one frame of a list and applies this frame's action to its cursor in
        // menuCursors[type]. The selection and window changes take effect on the next paint, while
        // select and back return at once.
        int itemCount = 0;
        int menuWidth = 164;
        int menuX = 4;
        int rowY = 28;
        int itemHeight = 16;
        int showScrollBar = 1;
        boolean greyedOut = false;
        int[] cursor = menuCursors[type];
        int selectedIdx = cursor[0];
        int listHeight = 160;
        int visibleRows = 10;
        int scrollBarY = 24;
        // Types: 0 shop list, 1 inventory, 2 skill list of a unit record, 3 centred text menu, 4
        // equipment list from menuItems. For types 0, 2 and 3, menuId ends up pointing at the
        // first entry after a count.
        switch (type) {
            case 0:
                itemCount = dataTable[menuId++];
                break;
            case 1:
                itemCount = 120;
                break;
            case 2:
                rowY = 67;
                scrollBarY = 67;
                listHeight = 119;
                visibleRows = 7;
                menuId = getUnitField(menuId, 11);
                itemCount = dataTable[menuId];
                menuId++;
                break;
            case 3:
                menuWidth = 0;
                for (int i = 0; i < dataTable[menuId]; i++) {
                    // Width is 12 pixels per character of the longest label.
                    int labelWidth = 12 * dataTable[dataTable[menuId + i + 1]];
                    if (labelWidth > menuWidth) menuWidth = labelWidth;
                }
                itemCount = dataTable[menuId++];
                if (itemCount <= 10) {
                    visibleRows = itemCount;
                    showScrollBar = 0;
                }
                listHeight = visibleRows * 16;
                menuX = 176 - menuWidth >> 1;
                rowY = 208 - listHeight >> 1;
                fillArea(menuX - 4, rowY - 4, menuWidth + (showScrollBar != 0 ? 14 : 8), listHeight + 8, true);
                break;
            case 4:
                menuWidth = 95;
                listHeight = 48;
                menuX = 7;
                rowY = 139;
                scrollBarY = 137;
                itemCount = menuItems.length;
                visibleRows = 3;
                if (itemCount <= 3) showScrollBar = 0;
                fillArea(0, 132, 110, 59, true);
                break;
            default:
                break;
        }
        // Scrolls the window just far enough to show the selection: with 10 rows, selection 12 and
        // top row 0, the top becomes 3.
        if (cursor[1] <= selectedIdx - visibleRows) {
            cursor[1] = selectedIdx - visibleRows + 1;
        } else if (cursor[1] > selectedIdx) {
            cursor[1] = selectedIdx;
        }
        // The window is then clamped to 0..itemCount-rows. The zero test runs last, so a list
        // shorter than a page stays at top row 0 instead of going negative.
        if (cursor[1] > itemCount - visibleRows) {
            cursor[1] = itemCount - visibleRows;
        }
        if (cursor[1] <= 0) {
            cursor[1] = 0;
        }

        setSoftKeyIcons(1, type == 3 ? 0 : 2);
        drawStatusIcons();

        int row = 0;
        while (row < visibleRows) {
            int idx = cursor[1] + row;
            if (idx >= itemCount) {
                if (selectedIdx >= itemCount) {
                    greyedOut = true;
                }
                break;
            }
            if (idx == selectedIdx) {
                drawRowHighlight(menuX, rowY, menuWidth);
            }
            // For types 0..3 this char is the row's raw entry: an item id, an inventory entry, a
            // skill entry or a string id.
            int menuStringRef = dataTable[menuId + idx];
            int displayStringRef = 0;
            int tooltipRef = 0;
            setDrawColor(-1);
            // Leaving this block early skips the row entirely, without advancing the y position
            drawRow: {
                switch (type) {
                    case 0: {
                        displayStringRef = getItemField(menuStringRef, 0);
                        tooltipRef = getItemField(menuStringRef, 6);
                        int price = getItemField(menuStringRef, 1) & 65535;
                        // A row is greyed out when its price exceeds the money or 99 are already
                        // owned; confirming a greyed row returns -1.
                        if (price > gameVars[5] || choices[idx] >= 99) {
                            setDrawColor(12632256);
                            if (idx == selectedIdx) {
                                greyedOut = true;
                            }
                        }
                        drawShadowedText(128, rowY, Integer.toString(price));
                        drawShadowedText(160, rowY, Integer.toString(choices[idx]));
                        break;
                    }
                    case 1: {
                        if (menuStringRef == 0) {
                            break drawRow;
                        }
                        int typeFlags = getItemField(menuStringRef & 255, 2);
                        // In the sell state 47, items priced 0 cannot be sold, and the sale price
                        // shown is half the price.
                        if (state == 47) {
                            int itemPrice = getItemField(menuStringRef & 255, 1) & 65535;
                            if (itemPrice == 0) {
                                setDrawColor(12632256);
                                if (idx == selectedIdx) {
                                    greyedOut = true;
                                }
                            }
                            if (itemPrice > 0) {
                                drawShadowedText(128, rowY, Integer.toString(itemPrice >> 1));
                            }
                        } else if ((typeFlags & 32768) == 0) {
                            setDrawColor(12632256);
                            if (idx == selectedIdx) {
                                greyedOut = true;
                            }
                        } else if (state == 9 && (typeFlags & 16384) != 0) {
                            setDrawColor(12632256);
                            if (idx == selectedIdx) {
                                greyedOut = true;
                            }
                        }
                        if (idx == selectedIdx) {
                            // Remembers the owned count of the selected item.
                            gameVars[4] = getHighByte(menuStringRef);
                        }
                        displayStringRef = getItemField(menuStringRef & 255, 0);
                        drawShadowedText(160, rowY, Integer.toString(menuStringRef >> 8));
                        tooltipRef = getItemField(menuStringRef & 255, 6);
                        break;
                    }
                    case 2: {
                        // A skill with a non-zero high byte is not learned yet: its row is skipped
                        // and cannot be chosen.
                        if ((menuStringRef & 65280) != 0) {
                            if (idx == selectedIdx) {
                                greyedOut = true;
                            }
                            break drawRow;
                        }
                        displayStringRef = getSkillInfo(menuStringRef, 0);
                        tooltipRef = getSkillInfo(menuStringRef, 5);
                        int cost = getSkillInfo(menuStringRef, 1);
                        int typeFlags = getSkillInfo(menuStringRef, 2);
                        // unitStats[14 + n] is the current value that applyEffect raises in mode
                        // 2, and it must cover the cost.
                        if (unitStats[14 + gameVars[11]] < cost) {
                            setDrawColor(12632256);
                            if (idx == selectedIdx) {
                                greyedOut = true;
                            }
                        } else if (state == 10 && (typeFlags & 16384) != 0) {
                            setDrawColor(12632256);
                            if (idx == selectedIdx) {
                                greyedOut = true;
                            }
                        }
                        drawShadowedText(160, rowY, Integer.toString(cost));
                        break;
                    }
                    case 3:
                        displayStringRef = menuStringRef;
                        break;
                    case 4: {
                        // Row 0 is the fixed entry read from game data; prepareEquipList leaves
                        // menuItems[0] free for it.
                        if (idx == 0) {
                            displayStringRef = dataTable[readGameData(7)];
                            break;
                        }
                        displayStringRef = getItemField(menuItems[idx], 0);
                        tooltipRef = getItemField(menuItems[idx], 6);
                        // Only the first two equipment slots compare stats: red when the equipped
                        // item's field 3 is higher, green when it is lower.
                        if (gameVars[33] != 0 && gameVars[33] != 1) {
                            break;
                        }
                        int slotStat = getItemField(getUnitField(getPlayerSlot(gameVars[49]), 12 + gameVars[33]), 3);
                        int itemStat = getItemField(menuItems[idx], 3);
                        if (slotStat > itemStat) {
                            setDrawColor(0x00FF0000);
                            break;
                        }
                        if (slotStat < itemStat) {
                            setDrawColor(0x0000FF00);
                        }
                        break;
                    }
                    default:
                        break;
                }
                drawEncodedText(menuX, rowY, displayStringRef);
                if (idx == selectedIdx) {
                    drawMessage(tooltipRef);
                }
                rowY += itemHeight;
            }
            row++;
        }
        if (showScrollBar != 0) {
            drawScrollBar(menuX + menuWidth, scrollBarY, listHeight, itemCount, visibleRows, cursor[1]);
        }
        // The money box moves to the top when the selection nears the bottom of the page, and back
        // down when it nears the top.
        if (type == 0 || state == 9) {
            int rowOnPage;
            if ((rowOnPage = cursor[0] - cursor[1]) * 16 + 16 + 8 >= visibleRows * 16) {
                gameVars[66] = 20;
            } else if (rowOnPage * 16 < 24) {
                gameVars[66] = 167;
            }
            drawMoneyLine(79, gameVars[66]);
        }
        // Up and down move by one row and page keys by visibleRows, all clamped to the list.
        if (actionMode == 1) {
            cursor[0]--;
            if (cursor[0] < 0) {
                cursor[0] = 0;
            }
        } else if (actionMode == 2) {
            cursor[0]++;
            if (cursor[0] >= itemCount) {
                cursor[0] = itemCount - 1;
            }
        } else if (actionMode == 3) {
            cursor[0] -= visibleRows;
            if (cursor[0] < 0) {
                cursor[0] = 0;
            }
        } else if (actionMode == 4) {
            cursor[0] += visibleRows;
            if (cursor[0] >= itemCount) {
                cursor[0] = itemCount - 1;
            }
        } else if (actionMode == 5) {
            return greyedOut ? -1 : selectedIdx;
        } else if (actionMode == 6) {
            return -2;
        }
        return -1;
    }

    // Raises a current value by amount/256 of its maximum, capped at the maximum
    private boolean applyEffect(int unit, int effectCode, int amount) {
        // Field use of items and skills: kind 0x100 with nibble 1 heals HP and with nibble 2 heals
        // MP, writing both the battle slot and the unit record. It returns false only when the
        // value was already full or the kind is not 0x100.
        int record = 0;
        boolean applied = false;
        if ((effectCode & 3840) == 256) {
            record = unitStats[0 + unit];
            applied = true;
            if ((effectCode & 15) == 1) {
                int hp = unitStats[7 + unit];
                if (hp == unitStats[126 + unit]) {
                    return false;
                }
                // Multiplication binds before the shift: with maximum 200, current 50 and
                // amount 64, the result is 50 + 64*200/256 = 100.
                hp += amount * unitStats[126 + unit] >> 8;
                if (hp > unitStats[126 + unit]) {
                    hp = unitStats[126 + unit];
                }
                setUnitField(record, 0, hp);
                unitStats[7 + unit] = hp;
            } else if ((effectCode & 15) == 2) {
                int mp = unitStats[14 + unit];
                if (mp == unitStats[133 + unit]) {
                    return false;
                }
                mp += amount * unitStats[133 + unit] >> 8;
                if (mp > unitStats[133 + unit]) {
                    mp = unitStats[133 + unit];
                }
                setUnitField(record, 1, mp);
                unitStats[14 + unit] = mp;
            }
        }

        return applied;
    }

    /**
     * Each paint advances one state of the screen state machine selected by state, so state
     * changes made here take effect on the next paint. Across the states, actionMode 5 confirms, 6
     * backs out, 1/2 move along a list and 3/4 step sideways or by a page.
     */
    protected final synchronized void paint(Graphics g) {
        // A key pressed since the last frame becomes this frame's action.
        if (lastKey != 0)
            actionMode = lastKey;
        g.setFont(font);
        graphics = g;
        // graphics and directGraphics are only valid during this call and are nulled at the end.
        directGraphics = DirectUtils.getDirectGraphics(g);
        if (loading) {
            // loading bar
            graphics.setClip(0, 0, 176, 208);
            fillRectColor(0, 0, 176, 208, 0);
            // The bar's colour grows with its width, reaching full strength at 128 pixels.
            int barWidth = loadProgress * 128 / 100;
            int color = 198 * barWidth >> 7 << 16 | 114 * barWidth >> 7 << 8 | 38 * barWidth >> 7;
            fillRectColor(24, 96, barWidth, 16, color);
            drawWindowFrame(24, 96, 128, 16);
            // Input during loading is dropped.
            actionMode = 0;
            lastKey = 0;
            if (keyWasReleased) {
                heldAction = 0;
                keyWasReleased = false;
            }
            graphics = null;
            directGraphics = null;
            return;
        }
        graphics.setClip(0, 0, 176, 208);
        switch (state) {
        // Splash states 1, 2 and 60 each show for 20 frames or until a key is pressed; the last
        // one leads to the title state 33 and starts music 0.
        case 1:
        case 2:
        case 60:
            fillRectColor(0, 0, 176, 208, -1);
            if (splashImage == null)
                try {
                    if (state == 1)
                        splashImage = Image.createImage("/l0.png");
                    else if (state == 2)
                        splashImage = Image.createImage("/l1.png");
                    else
                        splashImage = Image.createImage("/l2.png");
                } catch (Exception e) { }
            graphics.drawImage(splashImage, 176 - splashImage.getWidth() >> 1, 208 - splashImage.getHeight() >> 1, 0);
            gameVars[19]--;
            if (actionMode == 0 && gameVars[19] > 0)
                break;
            splashImage = null;
            if (state == 1) {
                gameVars[19] = 20;
                state = 2;
                break;
            }
            if (state == 2) {
                gameVars[19] = 20;
                state = 60;
                break;
            }
            fillRectColor(0, 0, 176, 208, 0);
            state = 33;
            playSound((byte) 0, 1, 5);
            break;

        case 3:
            // runScript can switch to another state. The rest of the map update only runs if
            // the state is still 3.
            runScript();
            if (state != 3)
                break;
            playerMoved = false;
            updateCamera();
            // needsRedraw is set by states that return to the map. It forces one full repaint, and
            // after that only camera changes trigger it.
            if (needsRedraw) {
                paintScene(false, true, true);
                needsRedraw = false;
            } else {
                paintScene(false, true, cameraMoved);
            }
            clearTileFlags();
            checkEventZones();
            // Each unit decides what to do, performs its queued command and marks the cells it
            // covers, so they are redrawn on the next frame.
            for (int i = 0; i < unitCount; i++) {
                updateActor(i);
                runQueuedAction(i);
                markActorTiles(i);
            }
            drawStatusIcons();
            break;

        case 5:
            // Battle transition countdown. While fadeTimer is above 4 the scene flashes, showing
            // the scene on odd counts and white on even counts.
            fadeTimer--;
            if (fadeTimer <= 0)
                state = 12;
            else if (fadeTimer > 4) {
                if ((fadeTimer & 1) == 1)
                    paintScene(false, true, true);
                else
                    fillRectColor(0, 0, 176, 208, -1);
            } else {
                drawBattlefield();
                // In the last four frames two white curtains shrink from the edges. For example,
                // fadeTimer 4 gives 66 pixels per side, 2 gives 22, and 1 gives 0.
                int width = 88 * (fadeTimer - 1) / 4;
                fillRectColor(0, 0, width, 208, -1);
                fillRectColor(176 - width, 0, width, 208, -1);
            }
            setSoftKeyIcons(0, 0);
            drawStatusIcons();
            break;

        // Battle command menu: left and right cycle through the five commands, and select runs
        // one.
        case 6:
            setSoftKeyIcons(1, 0);
            drawBattlefield();
            drawCommandMenu();
            if (actionMode == 3) {
                gameVars[62]--;
                if (gameVars[62] < 0)
                    gameVars[62] = 4;
                break;
            }
            if (actionMode == 4) {
                gameVars[62]++;
                if (gameVars[62] > 4)
                    gameVars[62] = 0;
                break;
            }
            if (actionMode == 5) {
                switch (gameVars[62]) {
                case 0:
                    gameVars[13] = 18;
                    chooseEnemyTarget(false);
                    break;
                case 1:
                    pushState(22);
                    break;
                case 2:
                    pushState(21);
                    break;
                case 3:
                    // Defending sets the guard bit read by attackUnit, and popping the state ends
                    // the turn.
                    unitStats[56 + gameVars[11]] |= 0x10000;
                    popState();
                    break;
                case 4: {
                    // escape chance compares party speed with the speed of living enemies
                    int partySpeed = 0;
                    int enemySpeed = 1;
                    for (int i = 0; i < readGameData(10); i++)
                        partySpeed += unitStats[49 + i];
                    for (int i = 0; i < 3; i++) {
                        if (unitStats[10 + i] > 0)
                            enemySpeed += unitStats[52 + i];
                    }
                    // Escape fails when 144 * enemy speed / party speed is at least the roll.
                    // Party speed 30 against one enemy of speed 10 gives 52, so any roll above 52
                    // escapes. A non-zero game data entry 51 forbids escaping.
                    if (readGameData(51) == 0 && 144 * enemySpeed / partySpeed < nextRandomByte()) {
                        endBattle();
                        // State 39 sits under the banner, so the return to the map follows it.
                        pushState(39);
                        messageText = "\u9003\u8dd1\u6210\u529f";
                        gameVars[64] = 10;
                        pushState(41);
                        drawBattlefield();
                        break;
                    }
                    // State 40 sits under the banner and returns to the battle hub, so the turn is
                    // lost.
                    pushState(40);
                    messageText = "\u9003\u8dd1\u5931\u8d25";
                    gameVars[64] = 10;
                    pushState(41);
                    drawBattlefield();
                    break;
                }
                default:
                    break;
                }
            }
            break;

        // Equipment choice: the old item goes back to the inventory, the new one is taken from it
        // unless row 0 (remove) was chosen, and the member's stats are rebuilt.
        case 7: {
            int choice;
            if ((choice = runMenu(4, 0)) >= 0) {
                int slot = getPlayerSlot(gameVars[49]);
                addItem(getUnitField(slot, 12 + gameVars[33]), 1);
                if (menuItems[choice] > 0)
                    useItem(menuItems[choice], 1, false);
                setUnitField(slot, 12 + gameVars[33], menuItems[choice]);
                loadPartyStats(gameVars[49], slot);
                popState();
                break;
            }
            if (choice == -2)
                popState();
            break;
        }

        // Target selection. With gameVars[15] at -2 or -1 it shows cursors on a whole side;
        // otherwise it moves the cursor up and down over the living units of one side.
        case 8:
            setSoftKeyIcons(1, 2);
            drawBattlefield();
            switch (gameVars[15]) {
            case -2:
                for (int i = 0; i >= 0 && i < 3; i++)
                    if (unitStats[10 + i] > 0)
                        drawTargetCursor(3 + i);
                break;

            case -1:
                for (int i = 0; i >= 0 && i < 3; i++) {
                    if (unitStats[7 + i] > 0)
                        drawTargetCursor(i);
                }
                break;

            case 0: {
                int step = 0;
                if (actionMode == 1)
                    step = -1;
                else if (actionMode == 2)
                    step = 1;
                if (step != 0) {
                    // Dead units are skipped; if no living unit lies in that direction, the cursor
                    // stays where it is.
                    for (int i = gameVars[16] + step; i >= 0 && i < 3; i += step) {
                        if (unitStats[7 + i] > 0) {
                            gameVars[16] = i;
                            break;
                        }
                    }
                }
                drawTargetCursor(gameVars[16]);
                break;
            }

            case 3: {
                int step = 0;
                if (actionMode == 1)
                    step = -1;
                else if (actionMode == 2)
                    step = 1;
                if (step != 0) {
                    for (int i = gameVars[16] + step; i >= 3 && i < 6; i += step) {
                        if (unitStats[7 + i] > 0) {
                            gameVars[16] = i;
                            break;
                        }
                    }
                }
                drawTargetCursor(gameVars[16]);
                break;
            }

            default:
                break;
            }
            // gameVars[13] is the action state chosen earlier (18 attack, 23 item, 43 skill).
            // State 42 goes on top of it, so the pose plays first.
            if (actionMode == 5) {
                if (gameVars[13] == 43) {
                    gameVars[7] = 4;
                    gameVars[29] = 4;
                }
                pushState(gameVars[13]);
                if (gameVars[13] == 18)
                    prepareAction(1);
                else {
                    switch (gameVars[15]) {
                    case -2:
                    case 3:
                        prepareAction(3);
                        break;

                    case -1:
                    case 0:
                        prepareAction(2);
                        break;

                    default:
                        break;
                    }
                }
                pushState(42);
                break;
            }
            if (actionMode == 6)
                popState();
            break;

        // Item list for the field menu (9), for battle (21) and for selling (47).
        case 9:
        case 21:
        case 47: {
            if (state == 47)
                showDialog("\u5356\u51fa");
            else
                showDialog("\u7269\u54c1");
            int choice;
            if ((choice = runMenu(1, readGameData(17))) >= 0 && (getInventoryEntry(choice) & 0xff) > 0) {
                int itemId = getInventoryEntry(choice) & 0xff;
                if (state == 47) {
                    gameVars[17] = itemId;
                    // Selling pays half the price.
                    gameVars[6] = (0xffff & getItemField(itemId, 1)) >> 1;
                    gameVars[3] = 1;
                    pushState(48);
                    break;
                }
                gameVars[17] = itemId;
                int flags = getItemField(itemId, 2);
                boolean allTargets = (flags & 0x1000) != 0;
                if (state == 21) {
                    gameVars[13] = 23;
                    if ((flags & 0x2000) != 0) {
                        chooseEnemyTarget(allTargets);
                        break;
                    }
                    chooseAllyTarget(allTargets);
                    break;
                }
                if (state == 9) {
                    // gameVars[44] is the state run once a member is chosen in state 13; 17 uses
                    // the item.
                    gameVars[44] = 17;
                    if (allTargets) {
                        gameVars[50] = 1;
                        gameVars[49] = 1;
                    } else {
                        gameVars[50] = 0;
                        gameVars[49] = 0;
                    }
                    pushState(13);
                }
                break;
            }
            if (choice == -2)
                popState();
            break;
        }

        // Skill list for the field (10) and for battle (22).
        case 10:
        case 22: {
            showDialog(null);
            // In battle the caster is the acting unit's record; in the field it is the member
            // chosen in state 13.
            int caster = state == 22 ? unitStats[0 + gameVars[11]] : getPlayerSlot(gameVars[49]);
            drawPortrait(caster, 0, 0, 50, 60);
            drawUnitStats(caster, 57, 7, 49, 0, 127, 60, true);
            int choice = runMenu(2, caster);
            drawWindowFrame(0, 59, 176, 132);
            if (choice >= 0) {
                int skill = getSkillEntry(caster, choice);
                int flags = getSkillInfo(skill, 2);
                boolean allTargets = (flags & 0x1000) != 0;
                gameVars[18] = skill;
                if (state == 22) {
                    gameVars[13] = 43;
                    if ((flags & 0x2000) != 0) {
                        chooseEnemyTarget(allTargets);
                        break;
                    }
                    chooseAllyTarget(allTargets);
                    break;
                }
                gameVars[44] = 16;
                if (allTargets) {
                    gameVars[50] = 1;
                    gameVars[49] = 1;
                } else {
                    gameVars[50] = 0;
                    gameVars[49] = 0;
                }
                pushState(13);
                break;
            }
            if (choice == -2)
                popState();
            break;
        }

        // Pause menu: resume, save, settings, help, and return to the main menu.
        case 11: {
            showDialog("\u83dc\u5355");
            int choice = runMenu(3, readGameData(54));
            if (actionMode == 5) {
                switch (choice) {
                case 0:
                    needsRedraw = true;
                    popState();
                    break;
                case 1:
                    saveGame(readGameData(23));
                    messageText = "\u4fdd\u5b58\u5b8c\u6bd5";
                    gameVars[64] = 10;
                    pushState(41);
                    break;
                case 2:
                    pushState(27);
                    break;
                case 3:
                    gameVars[23] = readGameData(12);
                    gameVars[22] = 0;
                    textScreenTitle = "\u5e2e\u52a9";
                    pushState(29);
                    break;
                case 4:
                    menuCursors[3][0] = 5;
                    // Returns to the main menu state 31 with its cursor on entry 5.
                    popStatesUntil(31);
                    break;
                default:
                    break;
                }
            }
            break;
        }

        case 12:
            playSound((byte) 1, -1, 5);
            pushState(19);
            break;

        // Member selection for the field menus; gameVars[44] is the state pushed on confirm.
        case 13:
        case 53: {
            showDialog(null);
            drawMenuBar(false);
            int x = 0;
            int y = 0;
            drawUnitSelector(true);
            setSoftKeyIcons(1, 2);
            drawStatusIcons();
            if (gameVars[50] == 0) {
                if (actionMode == 1) {
                    if (gameVars[49] > 0)
                        gameVars[49]--;
                } else if (actionMode == 2 && gameVars[49] < readGameData(10) - 1) {
                    gameVars[49]++;
                }
            }
            if (actionMode == 5) {
                pushState(gameVars[44]);
                break;
            }
            if (actionMode == 6)
                popState();
            break;
        }

        // Party turn start. A dead unit passes; with status bit 1 it acts only on a roll below 76,
        // and with bit 0 it always passes.
        case 14:
            if (unitStats[7 + gameVars[11]] == 0) {
                popState();
                break;
            }
            if ((unitStats[56 + gameVars[11]] & 2) != 0) {
                if (nextRandomByte() < 76) {
                    state = 6;
                    break;
                }
                popState();
                break;
            }
            if ((unitStats[56 + gameVars[11]] & 1) != 0) {
                popState();
                break;
            }
            // state is replaced rather than pushed, so the command menu pops straight back to the
            // hub.
            state = 6;
            break;

        case 15:
            chooseAction();
            break;

        // Field item use (17) or skill use (16) on the chosen member or, in all-member mode, on
        // the whole party. The cost is paid once. When the item runs out or MP no longer covers
        // the cost, the extra pop goes back past member selection to the list.
        case 16:
        case 17: {
            int first;
            int last;
            if (gameVars[50] == 0) {
                last = first = gameVars[49];
            } else {
                first = 0;
                last = readGameData(10) - 1;
            }
            int extraPop = 0;
            if (state == 17) {
                useItem(gameVars[17], 1, false);
                if (getItemCount(gameVars[17]) == 0)
                    extraPop = 1;
            } else {
                int slot = getPlayerSlot(gameVars[49]);
                int cost = getSkillInfo(gameVars[18], 1);
                // MP is taken from the unit record here, while battle skills spend the battle
                // slot's value.
                setUnitField(slot, 1, getUnitField(slot, 1) - cost);
                if (getUnitField(slot, 1) < cost)
                    extraPop = 1;
            }
            for (int i = first; i <= last; i++) {
                int effect;
                int amount;
                if (state == 17) {
                    effect = getItemField(gameVars[17], 2);
                    amount = getItemField(gameVars[17], 3);
                } else {
                    effect = getSkillInfo(gameVars[18], 2);
                    amount = getSkillInfo(gameVars[18], 3);
                }
                applyEffect(i, effect, amount);
            }
            if (extraPop != 0)
                popState();
            popState();
            break;
        }

        // Plain attack with the attacker's group 9 element, then back to the hub with a wait for
        // the hit animation.
        case 18:
            gameVars[14] = startHitEffect(attackUnit(0, unitStats[63 + gameVars[11]], 255, gameVars[11], gameVars[16], false), gameVars[16]);
            popStatesUntil(19);
            pushState(20);
            break;

        // Battle hub: victory when no enemy is left, defeat when no member is alive, otherwise the
        // next turn.
        case 19: {
            gameVars[11] = -1;
            setSoftKeyIcons(0, 0);
            drawBattlefield();
            if (gameVars[8] <= 0) {
                pushState(36);
                break;
            }
            int partyDown = 1;
            for (int i = 0; i < readGameData(10); i++) {
                if (unitStats[7 + i] > 0) {
                    partyDown = 0;
                    break;
                }
            }
            if (partyDown != 0) {
                pushState(37);
                break;
            }
            startNextTurn();
            break;
        }

        // Waits gameVars[14] frames while effects play, then returns.
        case 20:
            setSoftKeyIcons(0, 0);
            drawBattlefield();
            if (gameVars[14] > 0) {
                gameVars[14]--;
                break;
            }
            popState();
            break;

        // Item actions (23/24) and skill actions (25/26) run in two passes. The first pass pays
        // the cost, starts each target's animation and replaces itself with the second pass; the
        // second applies the effect and waits for the longest hit delay. Dead targets are skipped
        // unless the kind is revival (0x500).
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
            } else {
                first = last = gameVars[16];
            }
            int effect = 0;
            int amount = 0;
            int animationPass = 0;
            if (state == 23) {
                useItem(gameVars[17], 1, false);
                effect = getItemField(gameVars[17], 4);
                animationPass = 1;
                popStatesUntil(19);
                pushState(24);
            } else if (state == 25) {
                effect = getSkillInfo(gameVars[18], 4);
                // Only party casters pay MP.
                if (gameVars[11] < 3)
                    unitStats[14 + gameVars[11]] -= getSkillInfo(gameVars[18], 1);
                animationPass = 1;
                popStatesUntil(19);
                pushState(26);
            } else if (state == 24) {
                effect = getItemField(gameVars[17], 2);
                amount = getItemField(gameVars[17], 3);
                popStatesUntil(19);
            } else if (state == 26) {
                effect = getSkillInfo(gameVars[18], 2);
                amount = getSkillInfo(gameVars[18], 3);
                popStatesUntil(19);
            }
            gameVars[14] = 0;
            for (int i = first; i <= last; i++) {
                if (unitStats[7 + i] > 0 || (effect & 0xf00) == 1280) {
                    if (animationPass != 0) {
                        int duration = startEffectAnimation(effect, i);
                        // The wait covers the animation plus 8 frames.
                        gameVars[14] = duration + 8;
                    } else {
                        int delay;
                        if ((delay = startHitEffect(computeEffect(i, effect, amount), i)) > gameVars[14])
                            gameVars[14] = delay;
                    }
                }
            }
            pushState(20);
            break;
        }

        // Settings panel with the music and sound switches in game data entries 5 and 6. Turning
        // one off stops the current sound of that kind, and turning it on plays a test sound.
        case 27: {
            int y = gameVars[42];
            drawTitledPanel(gameVars[41] - 4, gameVars[42], 73, 60, "\u8bbe\u5b9a");
            String[] labels = {"\u97f3\u4e50", "\u97f3\u6548"};
            int[] enabled = {readGameData(5), readGameData(6)};
            y += 24;
            for (int i = 0; i < 2; i++) {
                if (gameVars[59] == i)
                    drawRowHighlight(gameVars[41], y, 64);
                setDrawColor(-1);
                drawTextShadow(labels[i], gameVars[41], y);
                if (enabled[i] != 0)
                    graphics.drawImage(bitmapIcons[0], 104, y + 2, 0);
                y += 16;
            }
            setSoftKeyIcons(1, 2);
            drawStatusIcons();
            // Up or down toggles between the two rows.
            if (actionMode != 1 && actionMode != 2) {
                if (actionMode == 5) {
                    switch (gameVars[59]) {
                    case 0:
                        if (enabled[0] != 0) {
                            writeGameData(5, 0);
                            if (currentSound < 4)
                                stopSound(currentSound);
                            break;
                        }
                        writeGameData(5, 1);
                        playSound((byte) 4, 1, 5);
                        break;
                    case 1:
                        if (enabled[1] != 0) {
                            writeGameData(6, 0);
                            if (currentSound >= 4)
                                stopSound(currentSound);
                            break;
                        }
                        writeGameData(6, 1);
                        playSound((byte) 4, 1, 6);
                        break;
                    default:
                        break;
                    }
                    break;
                }
                if (actionMode == 6)
                    popState();
                break;
            }
            if (gameVars[59] == 0) {
                gameVars[59] = 1;
                break;
            }
            gameVars[59] = 0;
            break;
        }

        // Dialogue: the map scene, a text box and an optional portrait. Select or back pages
        // forward three lines at a time and closes the box on the last page.
        case 28: {
            paintScene(false, true, true);
            fillArea(0, 152, 176, 56, true);
            setDrawColor(-1);
            layoutText(gameVars[45], 164, 48);
            drawText(gameVars[46], 8, 156, false);
            if (gameVars[47] != 0) {
                int sprite = gameVars[47] + 57;
                byte width = spriteWidths[sprite];
                byte height = spriteHeights[sprite];
                // When gameVars[69] is 3, the portrait sits on the left and is drawn mirrored.
                int x = gameVars[69] == 3 ? 4 : 176 - width - 4;
                drawTile(-sprite, (gameVars[48] & 0xf) << 4, x, 152 - height, gameVars[69] == 3 ? DirectGraphics.FLIP_HORIZONTAL : 0, 256, spritePalettes[getPaletteBank(gameVars[48])]);
            }
            setSoftKeyIcons(1, 0);
            drawStatusIcons();
            if (actionMode != 5 && actionMode != 6)
                break;
            if (gameVars[46] >= gameVars[56] - 3) {
                needsRedraw = true;
                popState();
                break;
            }
            gameVars[46] += 3;
            break;
        }

        // Scrolling text screen; the top line is clamped so the last page stays full.
        case 29:
            showDialog(textScreenTitle);
            layoutText(gameVars[23], 166, 190 - (textScreenTitle == null ? 4 : 24));
            drawText(gameVars[22], 4, textScreenTitle == null ? 4 : 24, true);
            setSoftKeyIcons(1, 0);
            drawStatusIcons();
            switch (actionMode) {
            case 1:
                gameVars[22]--;
                break;
            case 2:
                gameVars[22]++;
                break;
            case 3:
                gameVars[22] -= gameVars[51];
                break;
            case 4:
                gameVars[22] += gameVars[51];
                break;
            case 5:
            case 6:
                popState();
                break;
            default:
                break;
            }
            if (gameVars[22] > gameVars[56] - gameVars[51])
                gameVars[22] = gameVars[56] - gameVars[51];
            if (gameVars[22] < 0)
                gameVars[22] = 0;
            break;

        // Status screen showing the experience still needed for the next level and the stat
        // values; at level 99 the text from entry 7 replaces the number.
        case 30: {
            showDialog(null);
            int x = 0;
            int y = 0;
            int row = 0;
            int slot = getPlayerSlot(gameVars[49]);
            drawPortrait(slot, 0, 0, 50, 60);
            drawUnitStats(slot, 57, 7, 49, 0, 127, 60, true);
            drawWindowFrame(0, 59, 176, 132);
            setDrawColor(-1);
            int level = unitStats[147 + gameVars[49]];
            if (gameVars[40] == 0) {
                drawTextList(4, 64, readGameData(46));
                if (level < 99)
                    drawShadowedText(172, 64, Integer.toString(expTable[level + 1] - unitStats[154 + gameVars[49]]));
                else
                    drawTextById(172, 64, dataTable[readGameData(7)]);
                drawNumbers(172, 80,
                        new int[]{unitStats[21 + gameVars[49]], unitStats[28 + gameVars[49]], unitStats[35 + gameVars[49]],
                        unitStats[42 + gameVars[49]], getUnitField(slot, 5), unitStats[49 + gameVars[49]], getUnitField(slot, 7)});
                setSoftKeyIcons(0, 2);
            }
            drawStatusIcons();
            if (actionMode == 6)
                popState();
            break;
        }

        // Main menu: new game, continue, settings, help, about, exit.
        case 31:
            drawTitleScreen();
            switch (runMenu(3, readGameData(26))) {
            case 0:
                // A new game restores the starting data and relearns the skills of records 0..3.
                resetStage(readGameData(23));
                for (int i = 0; i < 4; i++)
                    learnSkillsUpToLevel(i);
                pushState(3);
                break;
            case 1:
                resetStage(readGameData(23));
                // The stage is reset first. Entry 20 = 0 keeps the map black until a script fades
                // it in.
                if (loadGame(readGameData(23))) {
                    writeGameData(20, 0);
                    pushState(3);
                    break;
                }
                resumePending = false;
                gameVars[64] = 8;
                messageText = "\u65e0\u5b58\u6863";
                pushState(41);
                break;
            case 2:
                pushState(27);
                break;
            case 3:
                gameVars[23] = readGameData(12);
                gameVars[22] = 0;
                textScreenTitle = "\u5e2e\u52a9";
                pushState(29);
                break;
            case 4:
                gameVars[23] = readGameData(13);
                gameVars[22] = 0;
                textScreenTitle = "\u5173\u4e8e";
                pushState(29);
                break;
            case 5:
                running = false;
                break;
            default:
                break;
            }
            break;

        // Script choice menu: the chosen index is pushed onto the script stack, and so is back
        // (-2).
        case 32: {
            int choice;
            if ((choice = runMenu(3, gameVars[35])) != -1) {
                push((short) choice);
                needsRedraw = true;
                popState();
            }
            break;
        }

        case 33:
            drawTitleScreen();
            setDrawColor(9013641);
            graphics.drawString("\u63095\u53f7\u952e\u5f00\u59cb",
                    176 - font.stringWidth("\u63095\u53f7\u952e\u5f00\u59cb") >> 1, 190, 0);
            if (actionMode == 5) {
                menuCursors[3][0] = 0;
                pushState(31);
            }
            break;

        // Fade in over four frames: the black squares shrink as gameVars[34] counts down.
        case 34:
            paintScene(false, true, true);
            if (gameVars[34] > 0)
                gameVars[34]--;
            else
                popState();
            drawFadeOverlay(gameVars[34]);
            break;

        // Fade out: the squares grow as gameVars[34] counts down.
        case 35:
            if (gameVars[34] > 0)
                gameVars[34]--;
            else
                popState();
            drawFadeOverlay(4 - gameVars[34]);
            break;

        // Victory: restores the HP and MP records, rolls the drops, adds experience and money,
        // then shows the report (50) on top of the return state (49).
        case 36: {
            endBattle();
            gameVars[30] = 0;
            gameVars[31] = 0;
            dropItemIds = new int[3];
            dropItemCounts = new int[3];
            gameVars[32] = 0;
            for (int i = 0; i < 3; i++) {
                int enemy;
                if ((enemy = unitStats[3 + i]) > 0) {
                    gameVars[30] += getEnemyInfo(enemy, 1);
                    gameVars[31] += getEnemyInfo(enemy, 0);
                    int drop = getEnemyInfo(enemy, 9);
                    // The drop chance is the high byte of field 9 over 256; the count is uniform
                    // between the low and high bytes of field 12.
                    if (nextRandomByte() < getHighByte(drop)) {
                        int range = getEnemyInfo(enemy, 12);
                        int min = range & 0xff;
                        int max = getHighByte(range);
                        int count = min + nextRandomByte() % (max - min + 1);
                        dropItemIds[gameVars[32]] = drop & 0xff;
                        dropItemCounts[gameVars[32]] = count;
                        addItem(dropItemIds[gameVars[32]], count);
                        gameVars[32]++;
                    }
                }
            }
            if (expOverride != 0) {
                // A script-set override replaces the experience with the amount the leader needs
                // to reach level + expOverride.
                gameVars[30] = lookupExp(expOverride);
                expOverride = 0;
            }
            // Experience is split evenly among the members.
            gameVars[30] /= readGameData(10);
            addMoney(gameVars[31]);
            pushState(49);
            pushState(50);
            stopSound((byte) 1);
            playSound((byte) 5, 1, 6);
            break;
        }

        // Defeat: pushes 0 for the waiting script and returns to the map.
        case 37:
            drawBanner("\u4f5c\u6218\u5931\u8d25", -1);
            setSoftKeyIcons(1, 0);
            drawStatusIcons();
            if (actionMode != 0) {
                push((short) 0);
                stopSound((byte) 1);
                popStatesUntil(3);
            }
            break;

        case 38:
            fillRectColor(0, 0, 176, 208, 0);
            setDrawColor(16711680);
            drawTextShadow("\u6e38\u620f\u7ed3\u675f", 64, 96);
            setSoftKeyIcons(1, 0);
            drawStatusIcons();
            if (actionMode == 5)
                popStatesUntil(33);
            break;

        // Escape: pushes 1 for the waiting script and resumes the map music.
        case 39:
            push((short) 1);
            stopSound((byte) 1);
            playSound(bgmId, 1, 5);
            needsRedraw = true;
            popStatesUntil(3);
            break;

        case 40:
            popStatesUntil(19);
            break;

        // Timed banner: closes after gameVars[64] frames or on select.
        case 41:
            drawBanner(messageText, -1);
            setSoftKeyIcons(1, 0);
            drawStatusIcons();
            gameVars[64]--;
            if (gameVars[64] > 0 && actionMode != 5)
                break;
            popState();
            break;

        // Counts the pose down; at 0 the unit returns to its idle row and the action state beneath
        // it runs.
        case 42:
            setSoftKeyIcons(0, 0);
            gameVars[28]--;
            drawBattlefield();
            if (gameVars[28] <= 0) {
                gameVars[28] = -1;
                unitStats[175 + gameVars[11]] = 0;
                popState();
            }
            break;

        case 43:
            setSoftKeyIcons(0, 0);
            drawBattlefield();
            gameVars[29]--;
            if (gameVars[29] <= 0)
                state = 25;
            break;

        // Shop menu: buy, sell, leave.
        case 44:
            showDialog("\u5546\u5e97");
            gameVars[2] = runMenu(3, readGameData(27));
            if (gameVars[2] == 0) {
                pushState(45);
                break;
            }
            if (gameVars[2] == 1) {
                pushState(47);
                break;
            }
            if (gameVars[2] != 2 && gameVars[2] != -2)
                break;
            popState();
            break;

        // Buy list from the table that script op 21 built at gameVars[1].
        case 45: {
            showDialog("\u4e70\u5165");
            int choice;
            if ((choice = runMenu(0, gameVars[1])) >= 0) {
                gameVars[17] = dataTable[gameVars[1] + 1 + choice];
                gameVars[6] = getItemField(gameVars[17], 1) & 0xffff;
                gameVars[4] = choices[choice];
                gameVars[3] = 1;
                pushState(46);
                break;
            }
            if (choice == -2)
                popState();
            break;
        }

        // Quantity confirmation for buying (46) and selling (48); left and right change the
        // amount.
        case 46:
        case 48: {
            drawMoneyLine(79, 167);
            int x = 0;
            int y = 0;
            drawTitledPanel(36, 66, 104, 76, state == 46 ? "\u8d2d\u4e70\u786e\u8ba4" : "\u5356\u51fa\u786e\u8ba4");
            setDrawColor(16748544);
            drawEncodedText(40, 90, getItemField(gameVars[17], 0));
            setDrawColor(-1);
            drawTextList(40, 106, readGameData(43));
            int total = gameVars[3] * gameVars[6];
            drawNumbers(132, 106, new int[]{gameVars[3], total});
            drawArrow(108, 110, 2);
            drawArrow(128, 110, 3);
            setSoftKeyIcons(1, 2);
            drawStatusIcons();
            if (actionMode == 5) {
                if (state == 46) {
                    addItem(gameVars[17], gameVars[3]);
                    addMoney(-total);
                    int row = menuCursors[0][0];
                    choices[row] = getItemCount(dataTable[gameVars[1] + row + 1]);
                } else {
                    useItem(gameVars[17], gameVars[3], false);
                    addMoney(total);
                }
                popState();
                break;
            }
            if (actionMode == 6) {
                popState();
                break;
            }
            if (actionMode == 3) {
                gameVars[3]--;
                if (gameVars[3] <= 0)
                    gameVars[3] = 1;
                break;
            }
            if (actionMode == 4) {
                gameVars[3]++;
                if (state == 46) {
                    // buying is limited by money and by 99 owned items
                    if (gameVars[3] * gameVars[6] <= gameVars[5] && gameVars[3] <= 99 - gameVars[4])
                        break;
                    gameVars[3]--;
                    break;
                }
                // Selling is limited to the owned count in gameVars[4].
                if (gameVars[3] > gameVars[4])
                    gameVars[3] = gameVars[4];
            }
            break;
        }

        // After a win: pushes 1 for the script and returns to the map.
        case 49:
            push((short) 1);
            playSound(bgmId, 1, 5);
            needsRedraw = true;
            popStatesUntil(3);
            break;

        case 50: {
            showDialog("\u6218\u6597\u62a5\u544a");
            int y = 24;
            int[] rewards = {gameVars[30], gameVars[31]};
            drawTextList(4, 24, readGameData(44));
            drawNumbers(172, 24, rewards);
            y += 48;
            if (gameVars[32] != 0) {
                for (int i = 0; i < gameVars[32]; i++) {
                    drawEncodedText(8, y, getItemField(dropItemIds[i], 0));
                    drawShadowedText(169, y, Integer.toString(dropItemCounts[i]));
                    y += 16;
                }
            } else {
                drawTextShadow("\u65e0", 8, 72);
            }
            setSoftKeyIcons(1, 0);
            drawStatusIcons();
            // Any key adds the shared experience to every member's record; state 51 then compares
            // it with the old value.
            if (actionMode != 0) {
                for (int i = 0; i < readGameData(10); i++) {
                    int exp = unitStats[154 + i] + gameVars[30];
                    setUnitField(getPlayerSlot(i), 9, exp >> 16 & 0xffff);
                    setUnitField(getPlayerSlot(i), 10, exp & 0xffff);
                }
                pushState(51);
            }
            break;
        }

        // Level-up check: shows a banner for the first member whose new experience gives a higher
        // level. A key confirms it, unlocks skills and opens point allocation. When no member
        // gains a level, the rank is checked instead.
        case 51: {
            int done = 1;
            int member = 0;
            while (member < readGameData(10)) {
                int slot = getPlayerSlot(member);
                int exp = getUnitField(slot, 9) << 16 | getUnitField(slot, 10) & 0xffff;
                int oldLevel = findLevelIndex(unitStats[154 + member]);
                int newLevel;
                if (unitStats[154 + member] == exp || (newLevel = findLevelIndex(exp)) <= oldLevel) {
                    member++;
                    continue;
                }
                String text = new StringBuffer().append(getString(getUnitField(slot, 2))).append("\u5347\u7ea7\u4e86").toString();
                int boxWidth = font.stringWidth(text) + 16;
                int boxX = 176 - boxWidth >> 1;
                fillArea(boxX, 92, boxWidth, 24, true);
                setDrawColor(-1);
                drawTextShadow(text, boxX + (boxWidth - font.stringWidth(text) >> 1), 96);
                setSoftKeyIcons(1, 0);
                drawStatusIcons();
                if (actionMode != 0) {
                    unitStats[154 + member] = exp;
                    unitStats[147 + member] = newLevel;
                    gameVars[21] = slot;
                    gameVars[24] = oldLevel;
                    gameVars[25] = newLevel;
                    learnedNewSkill = false;
                    // Five points per level gained.
                    gameVars[26] = (newLevel - oldLevel) * 5;
                    pointAllocation = new int[5];
                    gameVars[27] = 0;
                    gameVars[20] = 0;
                    learnedNewSkill = false;
                    for (int i = 0; i < dataTable[getUnitField(slot, 11)]; i++) {
                        int skill;
                        // the high byte holds the level at which the skill is learned
                        if (getHighByte(skill = getSkillEntry(slot, i)) > 0 && getHighByte(skill) <= newLevel) {
                            setSkillEntry(slot, i, skill & 0xff);
                            learnedNewSkill = true;
                        }
                    }
                    pushState(52);
                }
                done = 0;
                break;
            }
            if (done != 0) {
                if (raiseRank()) {
                    pushState(61);
                    break;
                }
                popStatesUntil(49);
            }
            break;
        }

        case 52: {
            int y = 44;
            fillArea(36, 40, 104, 128, true);
            drawDividers(37, 62, 102, 13408563, 10053120, 0);
            drawDividers(37, 146, 102, 0, 10053120, 13408563);
            setDrawColor(16748544);
            drawEncodedText(40, 46, getUnitField(gameVars[21], 2));
            drawTextShadow("\u7b49\u7ea7", 70, 46);
            drawTextShadow("=>", 108, 46);
            drawShadowedText(104, 46, Integer.toString(gameVars[24]));
            drawShadowedText(136, 46, Integer.toString(gameVars[25]));
            y += 16;
            y += 4;
            // first five entries are the current stats, last five the stats after allocation
            int[] stats = new int[10];
            int[] fields = {3, 4, 5, 6, 7};
            for (int i = 0; i < 5; i++)
                stats[i] = getUnitField(gameVars[21], fields[i]);
            // Each point in row 0 adds 4 to field 3, and row 2 adds 1 to it as well. Row 1 adds 2
            // to field 4 and row 4 adds 1; rows 2, 3 and 4 also add 1 to fields 5, 6 and 7.
            // Example: 2 points in row 0 add 8 to field 3.
            stats[5] = stats[0] + pointAllocation[0] * 4 + pointAllocation[2];
            stats[6] = stats[1] + pointAllocation[1] * 2 + pointAllocation[4];
            stats[7] = stats[2] + pointAllocation[2];
            stats[8] = stats[3] + pointAllocation[3];
            stats[9] = stats[4] + pointAllocation[4];
            for (int i = 5; i < 10; i++) {
                if (stats[i] > 999)
                    stats[i] = 999;
            }
            for (int i = 0; i < 5; i++) {
                if (i == gameVars[20]) {
                    drawRowHighlight(40, y, 96);
                    setDrawColor(16748544);
                    drawArrow(36, y + 4, 2);
                    drawArrow(132, y + 4, 3);
                }
                setDrawColor(-1);
                if (stats[i + 5] > stats[i])
                    setDrawColor(65280);
                drawShadowedText(136, y, Integer.toString(stats[i + 5]));
                y += 16;
            }
            setDrawColor(-1);
            drawTextList(40, y - 80 + 2, readGameData(50));
            setDrawColor(-1);
            y += 6;
            drawTextShadow("\u53ef\u5206\u914d\u70b9\u6570", 40, y);
            drawShadowedText(136, y, new StringBuffer().append(gameVars[26] - gameVars[27]).append("/").append(gameVars[26]).toString());
            if (gameVars[27] == gameVars[26])
                setSoftKeyIcons(1, 0);
            else
                setSoftKeyIcons(0, 0);
            drawStatusIcons();
            switch (actionMode) {
            case 1:
                if (gameVars[20] > 0)
                    gameVars[20]--;
                break;
            case 2:
                if (gameVars[20] < 4)
                    gameVars[20]++;
                break;
            case 3:
                if (pointAllocation[gameVars[20]] > 0) {
                    pointAllocation[gameVars[20]]--;
                    gameVars[27]--;
                }
                break;
            case 4:
                if (gameVars[27] < gameVars[26]) {
                    gameVars[27]++;
                    pointAllocation[gameVars[20]]++;
                }
                break;
            case 5:
                // It can only be confirmed once every point is placed; values are capped at 999.
                if (gameVars[27] == gameVars[26]) {
                    for (int i = 0; i < 5; i++)
                        setUnitField(gameVars[21], fields[i], stats[i + 5]);
                    popState();
                    if (learnedNewSkill) {
                        messageText = "\u5b66\u4f1a\u65b0\u6cd5\u672f";
                        gameVars[64] = 30;
                        pushState(41);
                    }
                }
                break;
            default:
                break;
            }
            break;
        }

        case 55: {
            // score: value of carried and equipped items plus money
            int total = 0;
            int entry;
            for (int i = 0; i < 120 && (entry = getInventoryEntry(i)) != 0; i++)
                total += (0xffff & getItemField(entry & 0xff, 1)) * (entry >> 8 & 0xff);
            for (int i = 0; i < 4; i++)
                for (int part = 0; part < 4; part++) {
                int equipped;
                if ((equipped = getUnitField(i, 12 + part)) > 0)
                    total += getItemField(equipped, 1);
            }
            int score;
            if ((score = total + gameVars[5]) > 9999999)
                score = 9999999;
            // state is replaced by 56 before 54 is pushed, so leaving the upload screen pops to
            // 56, which returns to the title.
            state = 56;
            pushState(54);
            menu.setPassword(exportShortSaveCode(score));
            menu.showUploadMenu();
            break;
        }

        case 56:
            popStatesUntil(33);
            break;

        // Party menu: items, skills, equipment, status and title. Back or the star key closes it.
        case 57:
            showDialog(null);
            drawMenuBar(true);
            drawUnitSelector(false);
            setSoftKeyIcons(1, 2);
            drawStatusIcons();
            if (actionMode == 3) {
                if (gameVars[60] > 0)
                    gameVars[60]--;
                break;
            }
            if (actionMode == 4) {
                if (gameVars[60] < 4)
                    gameVars[60]++;
                break;
            }
            if (actionMode == 5) {
                switch (gameVars[60]) {
                case 0:
                    pushState(9);
                    break;
                case 1:
                    gameVars[50] = 0;
                    gameVars[49] = 0;
                    pushState(53);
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
                default:
                    break;
                }
                break;
            }
            if (actionMode != 6 && actionMode != 8)
                break;
            needsRedraw = true;
            popState();
            break;

        // Equipment screen: up and down pick the slot, and select opens the list of items that fit
        // it.
        case 58: {
            showDialog(null);
            int slot = getPlayerSlot(gameVars[49]);
            drawPortrait(slot, 0, 0, 50, 60);
            drawUnitStats(slot, 57, 7, 49, 0, 127, 60, true);
            drawEquipRows(slot, 7, 67, 0, 59, 110, 74, true);
            drawStatBlock(slot, 116, 67, 109, 59, 67, 132, true);
            setSoftKeyIcons(1, 2);
            drawStatusIcons();
            if (actionMode == 5) {
                prepareEquipList(gameVars[49], gameVars[33]);
                pushState(7);
                break;
            }
            if (actionMode == 1) {
                gameVars[33]--;
                if (gameVars[33] < 0)
                    gameVars[33] = 3;
                break;
            }
            if (actionMode == 2) {
                gameVars[33]++;
                if (gameVars[33] > 3)
                    gameVars[33] = 0;
                break;
            }
            if (actionMode == 6)
                popState();
            break;
        }

        // Shows the leader's current title, read from the rank.
        case 59: {
            showDialog(null);
            int slot = getPlayerSlot(0);
            drawPortrait(slot, 0, 0, 50, 60);
            drawUnitStats(slot, 57, 7, 49, 0, 127, 60, true);
            drawWindowFrame(0, 59, 176, 132);
            setDrawColor(-1);
            int x = 0;
            int y = 0;
            drawTextShadow("\u5f53\u524d\u79f0\u53f7\uff1a", 4, 64);
            drawTitle(84, 64);
            setSoftKeyIcons(0, 2);
            drawStatusIcons();
            if (actionMode == 6)
                popState();
            break;
        }

        // Rank raised: shows the new title, and any key returns to the map through state 49.
        case 61: {
            showDialog("\u79f0\u53f7\u63d0\u5347");
            String text = "\u5c24\u6797\u79f0\u53f7\u5f97\u5230\u63d0\u5347:";
            int boxWidth = font.stringWidth(text) + 16;
            int boxX = 176 - boxWidth >> 1;
            setDrawColor(-1);
            int textX = boxX + (boxWidth - font.stringWidth(text) >> 1);
            drawTextShadow(text, textX, 96);
            drawTitle(textX, 112);
            setSoftKeyIcons(1, 0);
            drawStatusIcons();
            if (actionMode != 0)
                popStatesUntil(49);
            break;
        }

        // First screen: select turns music and sound on, back turns them off, and then the splash
        // sequence starts.
        case 62:
            fillRectColor(0, 0, 176, 208, -1);
            graphics.setColor(13005350);
            graphics.drawString("\u5f00\u542f\u6e38\u620f\u58f0\u6548\uff1f",
                    176 - font.stringWidth("\u5f00\u542f\u6e38\u620f\u58f0\u6548\uff1f") >> 1,
                    208 - font.getHeight() >> 1, 0);
            graphics.drawString("\u662f", 2, 208 - font.getHeight(), 0);
            graphics.drawString("\u5426", 174 - font.stringWidth("\u5426"), 208 - font.getHeight(), 0);
            if (actionMode == 5) {
                writeGameData(5, 1);
                writeGameData(6, 1);
                playSound((byte) 4, 1, 6);
                state = 1;
                break;
            }
            if (actionMode == 6) {
                writeGameData(5, 0);
                writeGameData(6, 0);
                state = 1;
            }
            break;

        default:
            g.setColor(-1);
            g.drawString(statusText, 0, 0, 0);
            break;
        }
        // Input is consumed once per paint; heldAction is kept until a key release has been seen.
        actionMode = 0;
        lastKey = 0;
        if (keyWasReleased) {
            heldAction = 0;
            keyWasReleased = false;
        }
        graphics = null;
        directGraphics = null;
    }

   /**
    * Plays a player if game data entry settingEntry is 1. A player in state 400 (STARTED) is not
    * restarted, and music 0..3 is not interrupted by sounds 4 and 5; otherwise the playing one is
    * stopped and rewound first.
    */
   private void playSound(byte sound, int loops, int settingEntry) {
      if(this.readGameData(settingEntry) == 1) {
         try {
            if(sounds[currentSound] != null && sounds[currentSound].getState() == 400) {
               if(currentSound == sound) {
                  return;
               }

               if(currentSound < 4 && sound >= 4) {
                  return;
               }

               sounds[currentSound].stop();
               sounds[currentSound].setMediaTime(0L);
            }

            sounds[sound].setLoopCount(loops);
            sounds[sound].start();
            currentSound = sound;
         } catch (Exception e) {
            // playback errors are ignored
         }

      }
   }

   /**
    * Maps the leader's level to a rank and stores it only if it is higher, returning true so that
    * state 51 shows the rank screen. Example: level 8 falls in [6, 10) and gives rank 4.
    */
   private final boolean raiseRank() {
      int slot = this.getPlayerSlot(0);
      int experience = this.getUnitField(slot, 9) << 16;
      experience |= this.getUnitField(slot, 10) & '\uffff';
      int level = this.findLevelIndex(experience);
      byte rank = -1;

      // rankThresholds holds ascending bounds at even indices, each followed by a rank. A
      // level in [rankThresholds[k-2], rankThresholds[k]) selects rankThresholds[k-1]. If no range matches,
      // rank stays -1.
      for(int k = 2; k < this.rankThresholds.length; k += 2) {
         if(this.rankThresholds[k - 2] <= level && level < this.rankThresholds[k]) {
            rank = this.rankThresholds[k - 1];
            break;
         }
      }

      if(this.readGameData(52) < rank) {
         this.writeGameData(52, rank);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Restores the state below the top; every pop must match an earlier push.
    */
   public final void popState() {
      this.state = this.stateStack[this.stateStackTop];
      --this.stateStackTop;
   }

   /**
    * Pops until target is the current state, so target must be somewhere on the stack.
    */
   private final void popStatesUntil(int target) {
      while(this.state != target) {
         this.popState();
      }

   }

   /**
    * Strings are length-prefixed: the first char is the length and the text follows. A negative
    * index reads name text through stringOffsets[-index]. Zero, or a zero length, yields null.
    */
   private String getString(int index) {
      if(index < 0) {
         int start = this.stringOffsets[-index];
         if(this.stringTable[start] > 0) {
            return new String(this.stringTable, start + 1, this.stringTable[start]);
         }
      } else if(index > 0 && this.dataTable[index] > 0) {
         return new String(this.dataTable, index + 1, this.dataTable[index]);
      }

      return null;
   }

   /**
    * stateStack is a stack of previous frame values with stateStackTop as its top index, so pushState
    * and popState must stay paired. The listed frames also clear the counters of one menuCursors
    * slot.
    */
   private final void pushState(int newState) {
      ++this.stateStackTop;
      this.stateStack[this.stateStackTop] = this.state;
      this.state = newState;
      int slot = -1;
      switch(newState) {
      case 7:
         slot = 4;
         break;
      case 9:
      case 21:
      case 47:
         slot = 1;
         break;
      case 10:
      case 22:
         slot = 2;
         break;
      case 27:
         this.gameVars[41] = 56;
         this.gameVars[42] = 120;
         break;
      case 32:
      case 44:
         slot = 3;
         break;
      case 45:
         slot = 0;
         break;
      default:
         break;
      }

      if(slot >= 0) {
         this.menuCursors[slot][1] = 0;
         this.menuCursors[slot][0] = 0;
      }

   }

   /**
    * Inverse of writeBase32Chars: reads count characters, lowest digit first, 5 bits each.
    * Upper-case letters are folded to lower case, and unknown characters count as 0.
    */
   private final int readPackedBits(char[] chars, int start, int count) {
      int result = 0;

      for(int digit = 0; digit < count; ++digit) {
         int value = 0;
         char ch;
         if((ch = chars[start]) >= 65 && ch <= 90) {
            ch = (char)(ch + 97 - 65);
         }

         for(int k = 0; k < 32; ++k) {
            if(this.alphabet[k] == ch) {
               value = k;
               break;
            }
         }

         result |= (value & 31) << digit * 5;
         ++start;
      }

      return result;
   }

   /**
    * Reads a little-endian 16-bit value.
    */
   private static short readShort(InputStream stream) throws IOException {
      return (short)(stream.read() & 255 | stream.read() << 8 & '\uff00');
   }

   private final void resetStage(int offset) {
      // Layout at offset: a count, then count pairs (destination, length). Chars are taken in
      // sequence from textChars. The four chars after the copied ones set framePointer, argCount,
      // scriptPc and stackTop.
      char count = this.dataTable[offset++];
      int charPos = 0;

      for(int block = 0; block < count; ++block) {
         char destStart = this.dataTable[offset];
         char destLen = this.dataTable[offset + 1];

         for(int k = 0; k < destLen; ++k) {
            this.dataTable[destStart + k] = this.textChars[charPos];
            ++charPos;
         }

         offset += 2;
      }

      this.framePointer = this.textChars[charPos];
      this.argCount = this.textChars[charPos + 1];
      this.scriptPc = this.textChars[charPos + 2];
      this.stackTop = this.textChars[charPos + 3];
      // New game values: stage 20, a party of one, rank 1 and no money.
      this.writeGameData(34, 20);
      this.writeGameData(32, 0);
      this.writeGameData(10, 1);
      this.eventZones = null;
      this.gameVars[63] = 0;
      this.eventsDisabled = false;
      this.writeGameData(30, 0);
      this.expOverride = 0;
      this.unitX[1] = 0;
      this.unitY[1] = 0;
      this.writeGameData(52, 1);
      this.gameVars[5] = 0;
   }

   /**
    * Appends count map units from 5-char records: class in the high byte and palette in the low
    * byte of char 0, char 1 into row 3, direction and behaviour in char 2, tile x and y as signed
    * bytes in char 3, and the event script in char 4. Example: a low byte of 5 in char 3 gives x
    * 80.
    */
   private final void loadUnits(int offset) {
      char count = this.dataTable[offset++];

      for(int u = 0; u < count; ++u) {
         int unit = this.unitCount;
         int cls = getHighByte(this.dataTable[offset]);
         // classSizes[cls] picks a size: 1 gives 16x16, 2 gives 16x32, 3 gives 32x16, and 0 gives
         // no size.
         byte[] sizeX = new byte[]{0, 16, 16, 32};
         byte[] sizeY = new byte[]{0, 16, 32, 16};
         byte kind = this.classSizes[cls];
         this.unitWidths[unit] = sizeX[kind];
         this.unitHeights[unit] = sizeY[kind];
         this.unitKinds[unit] = (byte)cls;
         this.unitAttributes[2][unit] = (short)(this.dataTable[offset] & 255);
         this.unitAttributes[3][unit] = (short)this.dataTable[offset + 1];
         this.unitDirections[unit] = (byte)(this.dataTable[offset + 2] & 255);
         this.unitAttributes[5][unit] = 0;
         this.unitAttributes[6][unit] = 0;
         this.startAction(unit, 0);
         this.setAnimFrame(unit, 0);
         this.unitAttributes[8][unit] = 1;
         this.unitAttributes[0][unit] = getHighByte(this.dataTable[offset + 2]);
         this.unitX[unit] = (byte)this.dataTable[offset + 3] << 4;
         this.unitY[unit] = (byte)(this.dataTable[offset + 3] >> 8) << 4;
         // The layer comes from the terrain under the unit's feet, with 0 turned into 1.
         this.unitAttributes[9][unit] = this.terrainAt(this.unitX[unit], this.unitY[unit] - 1);
         if(this.unitAttributes[9][unit] == 0) {
            this.unitAttributes[9][unit] = 1;
         }

         this.unitAttributes[4][unit] = this.dataTable[offset + 4] & '\uffff';
         this.unitLabels[unit] = 0;
         this.labelSteps[unit] = 0;
         this.unitDrawOrder[unit] = unit;
         ++this.unitCount;
         offset += 5;
         // A loaded save moves the player, unit 1, to its saved position, and entry 37 makes the
         // camera follow it.
         if(this.resumePending && unit == 1) {
            this.unitX[1] = this.gameVars[36];
            this.unitY[1] = this.gameVars[37];
            this.writeGameData(37, 1);
            this.updateCamera();
            this.resumePending = false;
         }
      }

   }

   /**
    * Starts the script of the first zone, scanning from the last one, that contains the player's
    * tile and matches its facing (direction 0 matches any). Zone kinds 1 and 2 show soft-key icon
    * 5 and need the action key (6).
    */
   private final void checkEventZones() {
      if(!this.eventsDisabled && this.readGameData(30) == 0) {
         int x = this.unitX[1] >> 4;
         int y = this.unitY[1] - 1 >> 4;
         byte dir = this.unitDirections[1];

         // each zone: direction, kind, x1, y1, x2, y2, script
         for(int zone = (this.gameVars[63] - 1) * 7; zone >= 0; zone -= 7) {
            if((this.eventZones[zone + 0] == 0 || this.eventZones[zone + 0] == dir) && x >= this.eventZones[zone + 2] && x <= this.eventZones[zone + 4] && y >= this.eventZones[zone + 3] && y <= this.eventZones[zone + 5]) {
               int ok = 1;
               if(this.eventZones[zone + 1] == 1) {
                  this.writeGameData(3, 5);
                  if(this.actionMode != 6) {
                     ok = 0;
                  }
               } else if(this.eventZones[zone + 1] == 2) {
                  this.writeGameData(3, 5);
                  if(this.actionMode != 6) {
                     ok = 0;
                  }
               }

               if(ok != 0) {
                  this.pushCall(this.eventZones[zone + 6], 1, 0, this.scriptPc);
                  return;
               }
            }
         }

      }
   }

   /**
    * Grows the icon over three frames, at scales 85, 170 and 256 of 256, lifted 2, 6 and 10
    * pixels.
    */
   private void drawOverheadIcon(int unit, int x, int y) {
      short[] scales = new short[]{85, 170, 256};
      byte[] lifts = new byte[]{2, 6, 10};
      short icon;
      if((icon = this.unitLabels[unit]) != 0) {
         byte step = this.labelSteps[unit];
         this.drawTile(icon, 240, x + 2, y - lifts[step], 0, scales[step], this.palette);
         if(step < 2) {
            ++this.labelSteps[unit];
         }
      }

   }

   /**
    * Draws the map view. With skipBack it draws the back buffer instead, and when game data entry
    * 20 is 0 the screen is just black. Otherwise 14 rows by 12 columns of 16-pixel cells cover the
    * view plus the partial tile left by scrolling, and a cell is redrawn when forceShow is set or
    * the cell is dirty.
    */
   private final void paintScene(boolean skipBack, boolean drawUnits, boolean forceShow) {
      if(this.readGameData(20) == 0) {
         this.fillRectColor(0, 0, 176, 208, 0);
      } else if(skipBack) {
         this.graphics.drawImage(this.backBuffer, 0, 0, 0);
      } else {
         this.graphics.translate(0, 0);
         this.graphics.setClip(0, 0, 176, 208);
         // gameVars[68] is the stage name banner timer set by script op 27. Its last tick forces a
         // full redraw, which erases the banner.
         if(this.gameVars[68] > 0) {
            --this.gameVars[68];
            if(this.gameVars[68] == 0) {
               forceShow = true;
            }
         }

         // Example: cameraX 37 starts at column 2 with a -5 pixel offset.
         int startCol = this.cameraX >> 4;
         int startRow = this.cameraY >> 4;
         int offX = -(this.cameraX & 15);
         int offY = -(this.cameraY & 15);
         int tileCount = this.mapWidth * this.mapHeight;
         this.graphics.getColor();
         this.setDrawColor(0);
         int pixY = 0;
         int tileRow = startRow;

         // lower layer first, then units, then upper layer
         while(true) {
            if(pixY >= 224) {
               if(drawUnits) {
                  this.sortAndDrawUnits(1);
               }

               int blockRow = this.cameraY >> 4;
               int blockPixY = 0;

               while(true) {
                  if(blockPixY >= 224) {
                     if(drawUnits) {
                        this.sortAndDrawUnits(2);
                     }

                     this.graphics.translate(0, 0);
                     this.graphics.setClip(0, 0, 176, 208);
                     this.fillRectColor(0, 0, 176, 0, 0);
                     this.fillRectColor(0, 208, 176, 0, 0);
                     this.drawDividers(0, -4, 176, 13408563, 10053120, 0);
                     this.drawDividers(0, 207, 176, 0, 10053120, 13408563);
                     if(this.gameVars[68] > 0) {
                        this.drawBanner(this.getString(this.dataTable[this.readGameData(31) + (this.readGameData(32) - 1) * 5 + 4]), 4);
                     }

                     return;
                  }

                  int pixX = 0;
                  int index = blockRow * this.mapWidth + startCol;

                  while(pixX < 192) {
                     if(index >= 0 && index < tileCount) {
                        int upperTile = this.layer2TileIds[index];
                        boolean redraw;
                        if(forceShow) {
                           redraw = true;
                        } else {
                           redraw = this.layer2Dirty[index];
                        }

                        if(!isInvisibleTile(upperTile)) {
                           this.drawMapTile(redraw, upperTile, index, true, offX + pixX, offY + blockPixY, this.layer2Transforms[index]);
                        }
                     }

                     pixX += 16;
                     ++index;
                  }

                  blockPixY += 16;
                  ++blockRow;
               }
            }

            int pixX = 0;
            int index = tileRow * this.mapWidth + startCol;

            while(pixX < 192) {
               if(index >= 0 && index < tileCount) {
                  int lowerTile = this.layer1TileIds[index];
                  boolean redraw;
                  if(forceShow) {
                     redraw = true;
                  } else {
                     redraw = this.layer1Dirty[index];
                  }

                  if(!isInvisibleTile(lowerTile) && !this.drawMapTile(redraw, lowerTile, index, false, offX + pixX, offY + pixY, this.layer1Transforms[index])) {
                     this.graphics.fillRect(pixX + offX, pixY + offY, 16, 16);
                  }
               } else {
                  // Cells outside the map are filled with the current colour, black.
                  this.graphics.fillRect(pixX + offX, pixY + offY, 16, 16);
               }

               pixX += 16;
               ++index;
            }

            pixY += 16;
            ++tileRow;
         }
      }
   }

   /**
    * Layer 1 sorts and then draws the units on it. Layer 2 reuses that order, so it
    * must follow layer 1 in the same frame. Index 0 of unitDrawOrder is never drawn.
    */
   private final void sortAndDrawUnits(int layer) {
      int swapped = 1;
      int k;
      if(layer == 1) {
         // bubble sort by y so lower units are drawn on top
         for(k = this.unitCount - 1; swapped != 0; --k) {
            swapped = 0;

            for(int idx = 1; idx < k; ++idx) {
               int first = this.unitDrawOrder[idx];
               int second = this.unitDrawOrder[idx + 1];
               if(this.unitY[first] > this.unitY[second]) {
                  swapped = 1;
                  int tmp = this.unitDrawOrder[idx];
                  this.unitDrawOrder[idx] = this.unitDrawOrder[idx + 1];
                  this.unitDrawOrder[idx + 1] = tmp;
               }
            }
         }
      }

      for(k = 1; k < this.unitCount; ++k) {
         if(this.unitAttributes[9][this.unitDrawOrder[k]] == layer) {
            this.drawActor(this.unitDrawOrder[k]);
         }
      }

   }

   /**
    * Terrain layer at a map pixel; outside the map it is 1.
    */
   private final byte terrainAt(int x, int y) {
      int idx;
      return (idx = (y >> 4) * this.mapWidth + (x >> 4)) >= 0 && idx < this.heightCodes.length?this.heightCodes[idx]:1;
   }

   /**
    * Returns the first shown unit on the same layer that touches unit on side dir (1 up, 2 down, 3
    * left, 4 right), or 0. Vertical neighbours must overlap in x and sit exactly 24 pixels away;
    * horizontal ones must overlap in y within 24 pixels and touch edges.
    */
   private final int findAdjacentUnit(int unit, int dir) {
      int[] terrain = this.unitAttributes[9];
      int other;
      switch(dir) {
      case 1:
         for(other = 1; other < this.unitCount; ++other) {
            if(other != unit && this.unitAttributes[8][other] != 0 && terrain[other] == terrain[unit] && this.unitX[unit] < this.unitX[other] + this.unitWidths[other] && this.unitX[unit] + this.unitWidths[unit] > this.unitX[other] && this.unitY[unit] - 24 == this.unitY[other]) {
               return other;
            }
         }
         break;
      case 2:
         for(other = 1; other < this.unitCount; ++other) {
            if(other != unit && this.unitAttributes[8][other] != 0 && terrain[other] == terrain[unit] && this.unitX[unit] < this.unitX[other] + this.unitWidths[other] && this.unitX[unit] + this.unitWidths[unit] > this.unitX[other] && this.unitY[unit] == this.unitY[other] - 24) {
               return other;
            }
         }
         break;
      case 3:
         for(other = 1; other < this.unitCount; ++other) {
            if(other != unit && this.unitAttributes[8][other] != 0 && terrain[other] == terrain[unit] && this.unitY[unit] - 24 < this.unitY[other] && this.unitY[unit] > this.unitY[other] - 24 && this.unitX[unit] == this.unitX[other] + this.unitWidths[other]) {
               return other;
            }
         }
         break;
      case 4:
         for(other = 1; other < this.unitCount; ++other) {
            if(other != unit && this.unitAttributes[8][other] != 0 && terrain[other] == terrain[unit] && this.unitY[unit] - 24 < this.unitY[other] && this.unitY[unit] > this.unitY[other] - 24 && this.unitX[unit] + this.unitWidths[unit] == this.unitX[other]) {
               return other;
            }
         }
         break;
      default:
         break;
      }

      return 0;
   }

   private final int getUnitFrame(int unit, boolean right) {
      this.hasOverride = false;
      int[] flagBits = new int[]{8, 4, 2, 1, 262144, 131072, 524288, 65536};
      int[] framesRight = new int[]{144, 128, 96, 112, 160, 176, 224, 0};
      int[] framesLeft = new int[]{48, 32, 0, 16, 64, 80, 192, 208};
      int flags;
      int frame;
      // While flag bit 524288 is set, that fixed frame wins. Otherwise each set flag claims one of
      // 8 slots, and (frameTick & 31) >> 2 cycles through the slots every 4 frames. For
      // example, 13 selects slot 3; an empty slot falls back to the base frame.
      if(((flags = this.unitStats[56 + unit]) & flagBits[6]) == 0) {
         for(int k = 0; k < flagBits.length; ++k) {
            this.facingFrames[k] = -1;
            if((flags & flagBits[k]) != 0) {
               this.facingFrames[k] = right?framesRight[k]:framesLeft[k];
               this.hasOverride = true;
            }
         }

         if((frame = this.facingFrames[(this.frameTick & 31) >> 2]) == -1) {
            frame = this.unitStats[98 + unit];
            this.hasOverride = false;
         }

         return frame;
      } else {
         frame = right?framesRight[6]:framesLeft[6];
         this.hasOverride = true;
         return frame;
      }
   }

   /**
    * Tests a pixel against the tile on the given layer; anything outside the map counts as
    * blocked.
    */
   private final boolean canPass(int x, int y, int layer) {
      int tx = x >> 4;
      int ty = y >> 4;
      if(tx >= 0 && ty >= 0 && tx < this.mapWidth && ty < this.mapHeight) {
         if(layer == 1) {
            if((this.tileAttributes[this.layer1TileIds[ty * this.mapWidth + tx]] & 1) != 0) {
               return true;
            }
            return false;
         }

         if((this.tileAttributes[this.layer2TileIds[ty * this.mapWidth + tx]] & 1) != 0) {
            return true;
         }

         return false;
      } else {
         return false;
      }
   }

   /**
    * Stage records are 5 chars at entry 31. Char 1 points at the zone list (a count, then 4 chars
    * per zone), char 2 at the encounter table and char 4 at the name. Each zone packs x1 and y1,
    * x2 and y2, and direction and kind as low and high bytes, followed by the script.
    */
   private final void loadEvents(int stage) {
      this.eventZones = null;
      int pos = this.dataTable[this.readGameData(31) + (stage - 1) * 5 + 1];
      this.gameVars[63] = this.dataTable[pos];
      ++pos;
      if(this.gameVars[63] > 0) {
         this.eventZones = new int[this.gameVars[63] * 7];
         int idx = 0;

         for(int e = 0; e < this.gameVars[63]; ++e) {
            this.eventZones[idx + 0] = this.dataTable[pos + 2] & 255;
            this.eventZones[idx + 2] = this.dataTable[pos] & 255;
            this.eventZones[idx + 4] = this.dataTable[pos + 1] & 255;
            this.eventZones[idx + 3] = getHighByte(this.dataTable[pos]);
            this.eventZones[idx + 5] = getHighByte(this.dataTable[pos + 1]);
            this.eventZones[idx + 6] = this.dataTable[pos + 3];
            this.eventZones[idx + 1] = getHighByte(this.dataTable[pos + 2]);
            idx += 7;
            pos += 4;
         }

      }
   }

   /**
    * Each map cell is stored twice, for the lower grid then the upper grid, as a tile byte and an
    * attribute byte. The attribute's low nibble times 16 becomes that tile's palette base; if
    * cells disagree, the last one read wins. Its high nibble picks an entry of tileTransforms. The
    * two bytes after width and height are skipped.
    */
   private final void readMapData(InputStream stream, int[] tileFlags) throws Exception {
      this.mapWidth = stream.read() & 255;
      this.mapHeight = stream.read() & 255;
      stream.read();
      stream.read();

      for(int i = 0; i < this.mapWidth * this.mapHeight; ++i) {
         int tile = stream.read() & 255;
         this.layer1TileIds[i] = tile;
         int attr = stream.read() & 255;
         tileFlags[tile] = (attr & 15) << 4;
         this.layer1Transforms[i] = this.tileTransforms[attr >> 4];
      }

      for(int i = 0; i < this.mapWidth * this.mapHeight; ++i) {
         int tile = stream.read() & 255;
         this.layer2TileIds[i] = tile;
         int attr = stream.read() & 255;
         tileFlags[tile] = (attr & 15) << 4;
         this.layer2Transforms[i] = this.tileTransforms[attr >> 4];
      }

      // four 2-bit terrain values per byte
      for(int i = 0; i < this.mapWidth * this.mapHeight; i += 4) {
         byte packed = (byte)stream.read();
         this.heightCodes[i] = (byte)(packed & 3);
         int bits = packed >> 2;
         this.heightCodes[i + 1] = (byte)(bits & 3);
         int rest = bits >> 2;
         this.heightCodes[i + 2] = (byte)(rest & 3);
         this.heightCodes[i + 3] = (byte)(rest >> 2 & 3);
      }

   }

   /**
    * /p holds, in this order, 4 map palette banks, 2 unit banks, the main palette and the
    * alternate one, each of 256 little-endian colours. Alpha is forced to 15, so every colour is
    * opaque and transparency comes only from index 0.
    */
   private final void loadTileGraphics() throws Exception {
      InputStream resourceAsStream = this.getClass().getResourceAsStream("/p");

      int i;
      int k;
      for(i = 0; i < 4; ++i) {
         for(k = 0; k < 256; ++k) {
            this.paletteBank[i][k] = (short)('\uf000' | readShort(resourceAsStream));
         }
      }

      for(i = 0; i < 2; ++i) {
         for(k = 0; k < 256; ++k) {
            this.spritePalettes[i][k] = (short)('\uf000' | readShort(resourceAsStream));
         }
      }

      for(i = 0; i < 256; ++i) {
         this.palette[i] = (short)('\uf000' | readShort(resourceAsStream));
      }

      for(i = 0; i < 256; ++i) {
         this.paletteA[i] = (short)('\uf000' | readShort(resourceAsStream));
      }

      resourceAsStream.close();
   }

   /**
    * Loads stage stage (1-based): the map grid, the string table, the event zones and both tile
    * sets, then pushes 1 onto the script stack. tileFlags ends up holding a palette base for every
    * tile id the map uses and -1 for the rest, so readTileSet decodes only the used tiles.
    */
   private final boolean loadStage(int stage) throws Exception {
      this.flushFrame(0);
      int[] tileFlags = new int[256];
      this.flushFrame(5);
      // stageMapFiles are 1-based indices into mapFiles, and stageMapOffsets gives the byte offset of the
      // stage within that block.
      ByteArrayInputStream stream = new ByteArrayInputStream(this.mapFiles[this.stageMapFiles[stage - 1] - 1]);
      stream.skip(this.stageMapOffsets[stage - 1]);

      for(int k = 0; k < tileFlags.length; ++k) {
         tileFlags[k] = -1;
      }

      this.flushFrame(15);
      this.readMapData(stream, tileFlags);
      this.flushFrame(30);
      short count;
      // When the count is not positive, stringOffsets and stringTable from the previous stage are kept.
      if((count = readShort(stream)) > 0) {
         this.gameVars[52] = 0;
         this.stringOffsets = new int[count];
         this.stringTable = new char[readShort(stream)];

         int k;
         for(k = 0; k < count; ++k) {
            this.stringOffsets[k] = readShort(stream) & '\uffff';
         }

         for(k = 0; k < this.stringTable.length; ++k) {
            this.stringTable[k] = (char)readShort(stream);
         }
      }

      this.flushFrame(55);
      this.loadEvents(this.readGameData(34));
      this.flushFrame(60);
      stream.close();
      System.gc();
      // stageTileSets per stage: [0] and [1] name the lower and upper tile set resources, and [2]
      // turns tile animation on. stagePalettes per stage selects the palette bank for each set.
      this.animatedTiles = this.stageTileSets[stage - 1][2] == 1;
      InputStream lowerTileStream = this.getClass().getResourceAsStream(new StringBuffer().append("/t").append(this.stageTileSets[stage - 1][0]).toString());
      short[] lowerColors = this.paletteBank[this.stagePalettes[stage - 1][0]];
      this.lowerTiles = new short[lowerTileStream.read() & 255][];
      this.readTileSet(lowerTileStream, lowerColors, 0, tileFlags, this.lowerTiles);
      this.flushFrame(80);
      InputStream upperTileStream = this.getClass().getResourceAsStream(new StringBuffer().append("/t").append(this.stageTileSets[stage - 1][1]).toString());
      short[] upperColors = this.paletteBank[this.stagePalettes[stage - 1][1]];
      this.upperTiles = new short[upperTileStream.read() & 255][];
      this.readTileSet(upperTileStream, upperColors, 1, tileFlags, this.upperTiles);
      this.flushFrame(100);
      this.push((short)1);
      return true;
   }

   /**
    * Decodes each used tile with its palette base. half 0 reads the lower set for ids 0..127 and
    * half 1 the upper set for 128..255; unused tiles and tile 0 are skipped as 128 bytes and stay
    * null.
    */
   private final void readTileSet(InputStream stream, short[] colors, int half, int[] tileFlags, short[][] tiles) throws Exception {
      for(int tile = 0; tile < tiles.length; ++tile) {
         int base = tileFlags[tile + half * 128];
         if(tile > 0 && base >= 0) {
            short[] pixels = new short[256];

            // two 4-bit color indices per byte, 0 is transparent
            for(int px = 0; px < 256; px += 2) {
               byte packed;
               int lo = (packed = (byte)stream.read()) & 15;
               pixels[px] = lo == 0?0:colors[lo + base];
               int hi = packed >> 4 & 15;
               pixels[px + 1] = hi == 0?0:colors[hi + base];
            }

            tiles[tile] = pixels;
         } else {
            stream.skip(128L);
            tiles[tile] = null;
         }
      }

      // Then come 126 attribute bytes for the set; the reserved ids 126, 127, 254 and 255 are
      // forced on every call.
      for(int k = 0; k < 126; ++k) {
         this.tileAttributes[k + half * 128] = (byte)stream.read();
      }

      this.tileAttributes[126] = 1;
      this.tileAttributes[127] = 0;
      this.tileAttributes[254] = 1;
      this.tileAttributes[255] = 0;
      stream.close();
   }

   /**
    * Steps the unit to the next frame of its sequence, wrapping to 0.
    */
   private final void animate(int unit) {
      int frame;
      if((frame = this.unitAttributes[7][unit]) >= this.animSequences[unit].length - 1) {
         frame = 0;
      } else {
         ++frame;
      }

      this.setAnimFrame(unit, frame);
   }

	/** 检查某角色在当前方向上移动时，是否碰到障碍物或其他角色 */
	private final boolean canMove(int index, int direction) {
		int adjust = 0;
		int layer = this.unitAttributes[9][index];
		boolean firstPassable = false;
		boolean secondPassable = false;
		if (direction == 1) { // 上
			// Moving up tests the row just above a 16-pixel body; the other directions test the
			// foot row and the body's sides.
			int edgeY = this.unitY[index] - 16 - 1;
			firstPassable = this.canPass(this.unitX[index], edgeY, layer);
			secondPassable = this.canPass(this.unitX[index] + this.unitWidths[index] - 1, edgeY, layer);
			adjust = this.unitX[index] & 0xF;
		} else if (direction == 2) { // 下
			firstPassable = this.canPass(this.unitX[index], this.unitY[index], layer);
			secondPassable = this.canPass(this.unitX[index] + this.unitWidths[index] - 1, this.unitY[index], layer);
			adjust = this.unitX[index] & 0xF;
		} else if (direction == 3) { // 左
			int edgeX = this.unitX[index] - 1;
			firstPassable = this.canPass(edgeX, this.unitY[index] - 16, layer);
			secondPassable = this.canPass(edgeX, this.unitY[index] - 1, layer);
			adjust = (this.unitY[index] - 16) & 0xF;
		} else if (direction == 4) { // 右
			int edgeX = this.unitX[index] + this.unitWidths[index];
			firstPassable = this.canPass(edgeX, this.unitY[index] - 16, layer);
			secondPassable = this.canPass(edgeX, this.unitY[index] - 1, layer);
			adjust = (this.unitY[index] - 16) & 0xF;
		}
		if (index != 1) {
			if (!firstPassable || !secondPassable) {
				return false;
			}
		} else {
			this.alignOffsetX = 0;
			this.alignOffsetY = 0;
			// Example: unit 1 moving up with x 4 pixels into a tile and only the left column free
			// gets alignOffsetX -4, and updateActor first moves it onto the free column.
			if (!firstPassable || !secondPassable) {
				// 主角只差半格时自动对齐
				if (((adjust == 4) || (adjust == 8)) && firstPassable) {
					if ((direction == 1) || (direction == 2)) {
						this.alignOffsetX = 0 - adjust;
					} else {
						this.alignOffsetY = 0 - adjust;
					}
				} else if (((adjust == 8) || (adjust == 12)) && secondPassable) {
					if ((direction == 1) || (direction == 2)) {
						this.alignOffsetX = 16 - adjust;
					} else {
						this.alignOffsetY = 16 - adjust;
					}
				} else {
					return false;
				}
			}
		}
		// Even on passable terrain, the move succeeds only when findAdjacentUnit returns 0 for this
		// direction.
		if (this.findAdjacentUnit(index, direction) == 0) {
			return true;
		} else {
			return false;
		}
	}

	/** 画角色 */
	private final void drawActor(int index) {
		if (this.unitAttributes[8][index] == 0) {
			return;
		}
		int frameNumber = this.unitAttributes[1][index];
		byte unitKind = this.unitKinds[index];
		int transform = this.baseTransforms[unitKind][frameNumber];
		int paletteCode = this.unitAttributes[2][index];
		int screenX = this.unitX[index] - this.cameraX;
		int screenY = this.unitY[index] - this.cameraY;

		// draw character
		this.drawTile
				(this.baseTiles[unitKind][frameNumber]
						& 0x3FF, (paletteCode & 0xF) << 4, screenX, screenY
						- 24, transform, 256, this.spritePalettes[getPaletteBank(paletteCode)]);

		// draw the extra part
		switch (this.classSizes[unitKind]) {
			// Size 2 adds a tile above the body and lifts the icon above it; size 3 adds one to
			// the right.
			case 2 : {
				int partTransform = this.partTransforms[unitKind][frameNumber];
				this.drawTile
						(this.partTiles[unitKind][frameNumber]
								& 0x3FF, (paletteCode & 0xF) << 4, screenX, screenY
								- 48, partTransform, 256, this.spritePalettes[getPaletteBank(paletteCode)]);
				this.drawOverheadIcon(index, screenX, screenY - 48);
				return;
			}
			case 3 : {
				int partTransform = this.partTransforms[unitKind][frameNumber];
				this.drawTile
						(this.partTiles[unitKind][frameNumber]
								& 0x3FF, (paletteCode & 0xF) << 4, screenX
								+ 24, screenY - 24, partTransform, 256, this.spritePalettes[getPaletteBank(paletteCode)]);
				break;
			}
			default :
				break;
		}
		this.drawOverheadIcon(index, screenX, screenY - 24);
	}

	/** 从队列中移除当前动作 */
	private final void popAction(int index) {
		if (this.unitAttributes[6][index] > 0) {
			this.unitAttributes[6][index]--; // [6][index] 队列中有几个动作
			this.unitAttributes[5][index] += 4; // [5][index] 当前动作在队列中的指针
			if (this.unitAttributes[5][index] >= 16) {
				this.unitAttributes[5][index] -= 16;
			}
		}
	}

	/** 将行为数字加入队列 */
	private final void pushAction(int index, int ticks, int command, int firstArgument, int secondArgument) {
		int queuedCount = this.unitAttributes[6][index];
		int[] queue = this.actionQueues[index];

		// When the queue is full, the new command is dropped.
		if (queuedCount >= 4) {
			return;
		}
		int slot;
		if ((slot = this.unitAttributes[5][index] + (queuedCount << 2)) >= 16) {
			slot -= 16;
		}
		queue[slot] = ticks;
		queue[slot + 1] = command;
		queue[slot + 2] = firstArgument;
		queue[slot + 3] = secondArgument;
		this.unitAttributes[6][index] = (queuedCount + 1);
	}

	/** 标记人物位置 */
	private final void markActorTiles(int unit) {
		int posX = this.unitX[unit];
		int posY = this.unitY[unit];

		int screenX = posX - this.cameraX;
		int screenY = posY - this.cameraY;
		if ((screenX + this.unitWidths[unit] < 0)
				|| (screenX >= 176)) {
			return;
		}else if ((screenY <= 0)
				|| (screenY - this.unitHeights[unit] > 208)) {
			return;
		}
		int shiftX = 0;
		int shiftY = 0;
		// Marks a block 3 cells wide and 4 high reaching up from the foot cell, moved one cell
		// down when facing up and one cell left when facing right.
		switch (this.unitDirections[unit]) {
			case 1 :
				shiftY = 16;
				break;
			case 4 :
				shiftX = -16;
				break;
			default :
				break;
		}
		posX = posX + shiftX + 1;
		posY = posY + shiftY - 1;
		for (int j = 0; j < 3; j++) {
			for (int k = 0; k < 4; k++) {
				int cell;
				if ((cell = ((posY >> 4) - k) * this.mapWidth + (posX >> 4) + j) >= 0) {
					if (cell < this.layer1Dirty.length) {
						this.layer1Dirty[cell] = true;
						this.layer2Dirty[cell] = true;
					}
				}
			}
		}
	}

	/** 清除人物位置的碰撞标记 */
	private final void clearTileFlags() {
		// Clears both dirty layers once per map frame, after drawing.
		for (int i = 0; i < this.layer1Dirty.length; i++) {
			this.layer1Dirty[i] = false;
			this.layer2Dirty[i] = false;
		}
	}

	/** 根据镜头目标的位置卷动地图 */
	private void updateCamera() {
		int oldCameraX = this.cameraX;
		int oldCameraY = this.cameraY;
		this.cameraMoved = false;

		int target;

		// Entry 37 names the unit to follow, and unit 0 becomes a copy of its position and size.
		if ((target = readGameData(37)) != 0) {
			this.unitX[0] = this.unitX[target];
			this.unitY[0] = this.unitY[target];
			this.unitWidths[0] = this.unitWidths[target];
			this.unitHeights[0] = this.unitHeights[target];
		}
		if (this.recentreCamera) {
			this.recentreCamera = false;

			this.needsRedraw = true;

			// On a fresh map the target is placed 80 pixels from the left and 128 from the top of
			// the 176 by 208 view. The view is clamped to the map, whose width is
			// mapWidth tiles of 16 pixels.
			if (this.unitX[0] <= 80) {
				this.cameraX = 0;
			} else if (this.unitX[0] >= (this.mapWidth << 4) - 96) {
				this.cameraX = (this.mapWidth << 4) - 176;
			} else {
				this.cameraX = (this.unitX[0] - 80);
			}
			if (this.unitY[0] <= 128) {
				this.cameraY = 0;
			} else if (this.unitY[0] >= (this.mapHeight << 4) - 80) {
				this.cameraY = (this.mapHeight << 4) - 208;
			} else {
				this.cameraY = (this.unitY[0] - 128);
			}
		} else {
			// Near an edge the view jumps by 112 or 144 pixels rather than scrolling: unit x 20
			// with cameraX 8 moves the view 112 pixels left, and it is then clamped at 0.
			if (this.unitX[0] - this.cameraX < 16) {
				this.cameraX -= 112;
			} else if (this.unitX[0] + this.unitWidths[0] + 16
					- this.cameraX >= 176) {
				this.cameraX += 112;
			}
			if (this.cameraX < 0) {
				this.cameraX = 0;
			} else if (this.cameraX + 176 > this.mapWidth << 4) {
				this.cameraX = (this.mapWidth << 4) - 176;
			}
			if (this.unitY[0] - this.unitHeights[0] - 16 < this.cameraY) {
				this.cameraY -= 144;
			} else if (this.unitY[0] + 16 - this.cameraY >= 208) {
				this.cameraY += 144;
			}
			if (this.cameraY < 0) {
				this.cameraY = 0;
			} else if (this.cameraY + 208 > this.mapHeight << 4) {
				this.cameraY = (this.mapHeight << 4) - 208;
			}
			if ((oldCameraX != this.cameraX)
					|| (oldCameraY != this.cameraY)) {
				this.cameraMoved = true;
			}
		}
	}

	/** 设定人物当前动图 */
	private final void setAnimFrame(int unit, int frame) {
		this.unitAttributes[7][unit] = frame;
		this.unitAttributes[1][unit] = this.animSequences[unit][frame];
	}

	/** 设定人物为某动图 */
	private void startAction(int index, int action) {
		this.unitAttributes[10][index] = (byte) action;
		this.setAnimSequence(index,
				this.spriteFrames[action][(this.unitDirections[index] - 1)]);
	}

	/** 设定人物动图种类 */
	private final void setAnimSequence(int index, int[] sequence) {
		// Resets to frame 0 only when the sequence changes, so repeating the same action keeps it
		// running.
		if (this.animSequences[index] != sequence) {
			this.animSequences[index] = sequence;
			setAnimFrame(index, 0);
		}
	}

	/** 决定该人物的下一个动作 */
	private final void updateActor(int index) {
		// dx is stepOffsets[dir] and dy is stepOffsets[dir + 4], so up gives (0, -4) and right
		// gives (4, 0).
		int[] stepOffsets = {0, 0, 0, -4, 4, -4, 4, 0, 0};

		byte terrain;
		if ((terrain = this
				.terrainAt(this.unitX[index], this.unitY[index] - 1)) > 0) {
			this.unitAttributes[9][index] = terrain;
		}
		// A unit only decides when its queue is empty.
		if (this.unitAttributes[6][index] <= 0) {
			// Unit 1 follows the held key unless entry 42 is set, as it is while a script wait
			// runs.
			if ((index == 1) && (readGameData(42) == 0)) {
				switch (this.heldAction) {
					case 1 :
					case 2 :
					case 3 :
					case 4 :
						if (this.unitDirections[index] != this.heldAction) {
							this.unitDirections[index] = (byte) this.heldAction;
						}
						if (canMove(index, this.heldAction)) {
							if ((this.alignOffsetX != 0)
									|| (this.alignOffsetY != 0)) {
								this.pushAction(
										index,
										1,
										7,
										this.unitX[index]
												+ this.alignOffsetX >> 4,
										this.unitY[index]
												+ this.alignOffsetY >> 4);
							}
							this.pushAction(index, 1, 3,
									stepOffsets[this.heldAction],
									stepOffsets[(this.heldAction + 4)]);
						} else {
							startAction(index, 0);
						}
						break;
					default :
						startAction(index, 0);
						break;
				}
				int target;
				// The action key (6) talks to the unit in front and starts its event script;
				// behaviour bit 0 makes that unit turn to face the player.
				if ((this.actionMode == 6)
						&& ((target = this.findAdjacentUnit(1,
								this.unitDirections[1])) > 1)) {
					int eventId = this.unitAttributes[4][target];
					if (eventId > 0) {
						if ((this.unitAttributes[0][target] & 0x1) != 0) {
							byte[] opposites = {0, 2, 1, 4, 3};
							byte facing = opposites[this.unitDirections[index]];
							if (this.unitDirections[index] != facing) {
								this.unitDirections[target] = facing;
							}
						}
						startAction(target, 0);
						this.pushCall(eventId, 1, 0,
								this.scriptPc);
					}
				}
				return;
			}
			byte dir = this.unitDirections[index];
			// Behaviour 2 wanders, 4 animates in place every second frame, and 6 loops action 2.
			int behavior = this.unitAttributes[0][index] & 0x7E;
			switch (behavior) {
				case 2 :
					int roll;
					// Wandering: a low nibble below 4 waits (roll >> 4) & 31 ticks. Otherwise the
					// unit steps forward when it can, or else turns to a random direction on about
					// half the rolls.
					if (((roll = this.random.nextInt()) & 0xF) < 4) {
						this.pushAction(index,
								(roll & 0x1F0) >> 4, 5, 0, 0);
					} else if ((roll & 0xF) <= 2) {
						this.pushAction(index, 1, 1,
								((roll & 0x300) >> 8) + 1, 0);
					} else if (canMove(index, dir)) {
						this.pushAction(index, 1, 3,
								stepOffsets[dir], stepOffsets[(dir + 4)]);
					} else if ((roll & 0xF000) >> 12 < 8) {
						this.pushAction(index, 1, 1,
								((roll & 0x300) >> 8) + 1, 0);
					} else {
						startAction(index, 0);
					}
					break;

				case 4 :
					if ((this.frameTick & 0x1) != 0) {
						this.animate(index);
					}
					break;
				case 6 :
					startAction(index, 2);
					if ((this.frameTick & 0x1) != 0) {
						this.animate(index);
					}
					break;
				default :
					break;
			}
		}
	}

	/** 执行行为命令 */
	private final void runQueuedAction(int unit) {
		// Runs the head command every frame until its tick count runs out: 1 turns, 2 and 5 stand,
		// 3 steps by its arguments, 6 shows or hides the unit, 7 moves it to a tile and 8 sets the
		// overhead icon.
		int[] queue = this.actionQueues[unit];

		if (this.unitAttributes[6][unit] > 0) { // 执行队列中的行为
			this.animate(unit);
			int head = this.unitAttributes[5][unit];
			switch (queue[(head + 1)]) {
				default :
					break;
				case 1 :
					this.unitDirections[unit] = (byte) queue[(head + 2)];
					this.startAction(unit, this.unitAttributes[10][unit]);
					break;
				case 2 :
					this.startAction(unit, 0);
					break;
				case 3 :
					this.startAction(unit, 1);
					this.unitX[unit] += queue[(head + 2)];
					this.unitY[unit] += queue[(head + 3)];
					if (unit == 1) {
						this.playerMoved = true;
					}
					break;
				case 5 :
					this.startAction(unit, 0);
					break;
				case 6 :
					this.unitAttributes[8][unit] = queue[(head + 2)];
					break;

				case 7 :
					// Command 7 takes tile coordinates, 16 pixels each.
					this.unitX[unit] = (queue[(head + 2)] & 0xFF)
							* 16;
					this.unitY[unit] = (queue[(head + 3)] & 0xFF)
							* 16;
					break;
				case 8 :
					this.labelSteps[unit] = 0;
					this.unitLabels[unit] = ((short) -queue[(head + 2)]);
					break;
			}
			--queue[head];
			if (queue[head] <= 0) { // 结束行为,指针后移4个单位
				this.popAction(unit);
			}
		}
	}

	/** Game Loop */
	public final void run() {
		// Game thread: loads everything, starts at state 62, then runs frames of 50 ms each until
		// running is cleared, quitting the application on exit or on any exception.
		try {
			this.initGame();
			this.state = 62;
			this.gameVars[19] = 20;
			while (this.running) {
				long frameStart = System.currentTimeMillis();
				this.frameTick += 1;
				// State 54 means the upload screen is shown, so the loop only yields.
				if (this.state == 54) {
					Thread.yield(); // 暂停线程
					continue;
				}
				// About every 16 frames, with a chance of 15 in 256, the map and dialogue states
				// call playSound for bgmId, which does nothing while that music is already
				// playing.
				if ((this.state == 3 || this.state == 28)
						&& (this.frameTick & 0xF) == 0
						&& this.nextRandomByte() < 15) {
					this.playSound(this.bgmId, 1, 5);
				}
				this.repaint();
				this.serviceRepaints();

				// A non-negative gameVars[57] is a pending stage load. Sound 2 or 3 is chosen
				// from the first byte of that stage's map, the request is reset to -1, and the
				// frame wait is skipped so the camera recentres at once.
				if (this.gameVars[57] >= 0) {
					this.loadStage(this.gameVars[57]);

					this.bgmId = (this.overlayResources[(this.gameVars[57] - 1)][0] == -1 ? (byte) 2 : (byte) 3);

					this.playSound(this.bgmId, 1, 5);

					this.gameVars[57] = -1;

					this.recentreCamera = true;
					continue;
				}
				while (System.currentTimeMillis() - frameStart < 50L) {
					Thread.yield();
				}
			}
			stopSound(currentSound);
			MIDletApp.quit();
			return;
		} catch (Exception e) {
			stopSound(currentSound);
			MIDletApp.quit();
			return;
		}
	}

	/** 存档 */
	private final void saveGame(int blockList) {
		// Writes record 1, creating the store on the first save, in the layout loadGame reads.
		// Errors are swallowed after the store is closed.
		int newStore = 0;
		RecordStore recordStore = null;
		try {
			try {
				recordStore = RecordStore.openRecordStore("s_mask", false);
			} catch (RecordStoreNotFoundException e) {
				recordStore = RecordStore.openRecordStore("s_mask", true);
				newStore = 1;
			}
			ByteArrayOutputStream bos = new ByteArrayOutputStream(); // 创建字节输出流
			DataOutputStream dos = new DataOutputStream(bos); // 创建数据输出流
			dos.writeInt(this.gameVars[5]);
			dos.writeShort(this.readGameData(32));
			dos.writeByte(this.readGameData(10));
			dos.writeShort(this.unitX[1]); // 保存我的坐标x
			dos.writeShort(this.unitY[1]); // 保存我的坐标y
			// From i, dataTable holds a block count followed by (start, length) pairs.
			int blockCount = this.dataTable[(blockList++)]; // 要保存的数据块个数
			for (int k = 0; k < blockCount; k++) {
				int blockStart = this.dataTable[blockList]; // 数据块起点
				int blockLength = this.dataTable[(blockList + 1)]; // 数据块长度
				for (int word = 0; word < blockLength; word++) {
					dos.writeShort(this.dataTable[(blockStart + word)]);
				}
				blockList += 2;
			}
			dos.writeShort(this.readGameData(52));
			// The first record added to a new store gets id 1, the id that setRecord and loadGame
			// use.
			if (newStore != 0) {
				recordStore.addRecord(bos.toByteArray(), 0, bos.size()); // 保存到存档1
			} else {
				recordStore.setRecord(1, bos.toByteArray(), 0, bos.size()); // 覆盖存档1
			}
			dos.close();
			bos.close();
			recordStore.closeRecordStore();
			return;
		} catch (Exception e) {
			if (recordStore != null) try {
				recordStore.closeRecordStore();
			} catch (Exception ignored) {
			}
			return;
		}
	}

	/** 设置graphics参数 */
	private final void setDrawColor(int color) {
		this.graphics.setColor(color);
	}

	private final void writeGameData(int entry, int value) {
		this.dataTable[(this.gameVars[65] + entry)] = (char) value;
	}

	private void setUnitField(int slot, int field, int value) {
		// Unit records are 17 chars apart.
		this.dataTable[(readGameData(8) + slot * 17 + field)] = ((char) value);
	}

	private void setInventoryEntry(int slot, int entry) {
		this.dataTable[(readGameData(17) + slot)] = ((char) entry);
	}

	private void setSkillEntry(int slot, int index, int value) {
		this.dataTable[(this.getUnitField(slot, 11) + index + 1)] = ((char) value);
	}

	public final void showNotify() {
		if (initialized) {
			this.playSound(currentSound, 1, 5);
		}
	}

	/** 查找 数据 */
	private int getSkillInfo(int skill, int field) {
		// Skill records are 6 chars: 0 name, 1 cost, 2 effect code, 3 amount, 4 animation, 5
		// description, as used in this class.
		int node = readGameData(25) + 6 * skill;
		return (short) this.dataTable[(node + field)];
	}

	/** 停止正在播放的声音，返回它此前是否在播放 */
	private static boolean stopSound(byte sound) {
		initialized = false;
		if (sounds[sound] != null) {
			if (sounds[sound].getState() == 400) {
				try {
					sounds[sound].stop();
					sounds[sound].setMediaTime(0L);
					initialized = true;
				} catch (Exception e) {
				}
			}
		}
		return initialized;
	}

	/** 按已分好的行画对话文字 */
	private void drawText(int textStart, int left,
			int top, boolean scrollBar) {
		// x is passed as the vertical coordinate of drawChars and y as the horizontal one. Lines
		// are 16 pixels apart, centred using gameVars[55] and the widest line in
		// gameVars[54].
		int lineY = top + (this.gameVars[55] - this.gameVars[51] * 16 >> 1);
		int textX = left + (this.gameVars[54] == 0 ? 0 : this.gameVars[53] - this.gameVars[54] >> 1);
		boolean titlePending = true;
		for (int i = 0; (i < this.gameVars[51])
				&& (textStart + i < this.gameVars[56]); i++) {
			int charCount;
			if ((charCount = this.lineLengths[(textStart + i)]) > 0) {
				int charStart = this.lineStarts[(textStart + i)];
				while (true) {
					char c;
					// Colour codes count only before a line's first printable character. '\b', or
					// a backslash then 'b', followed by a digit selects textColors[digit]; any
					// other character selects colour 1. The trailing increment skips the digit.
					if ((c = this.layoutChars[charStart]) == '\b') {
						charStart++;
						charCount--;
						int color;
						if (((color = this.layoutChars[charStart]) >= '0')
								&& (color <= '9')) {
							color -= '0';
						} else {
							color = 1;
						}
						setDrawColor(this.textColors[color]);
					} else if (c == '\\') {
						charStart++;
						charCount--;
						if (this.layoutChars[charStart] == 'b') {
							charStart++;
							charCount--;
							int color;
							if (((color = this.layoutChars[charStart]) >= '0')
									&& (color <= '9')) {
								color -= '0';
							} else {
								color = 1;
							}
							setDrawColor(this.textColors[color]);
						}
					} else {
						if ((textStart == 0) && titlePending
								&& (this.gameVars[70] != 0)) {
							titlePending = false;
							int color = this.graphics.getColor();
							this.graphics.setColor(13005350);
							drawEncodedText(textX, lineY,
									this.gameVars[70]);
							this.graphics.setColor(color);
						} else if (charCount > 0) {
							this.graphics.drawChars(this.layoutChars,
									charStart, charCount, textX, lineY, 0);
						}
						break;
					}
					charStart++;
					charCount--;
				}
			}
			lineY += 16;
		}
		if (scrollBar) {
			drawScrollBar(left +
					this.gameVars[53],
					top, this.gameVars[55],
					this.gameVars[56],
					this.gameVars[51],
					textStart);
		}
	}

	/** 按宽度把一段文字分成多行 */
	private void layoutText(int textId, int maxWidth, int maxHeight) {
		// Cached by text id in gameVars[52]: the same id again does nothing.
		if (this.gameVars[52] == textId) {
			return;
		}
		this.gameVars[52] = textId;

		this.gameVars[53] = maxWidth;

		this.gameVars[55] = maxHeight;
		this.gameVars[54] = 0;

		// [51] is lines per page (pw/16), [56] the line count, [54] the widest line. lineLengths and
		// lineStarts hold each line's length and start.
		this.gameVars[51] = (maxHeight / 16);

		int pos = textId;

		// Negative ids read stringTable through its offset table. The first char at the start
		// holds the text length.
		if (pos < 0) {
			this.layoutChars = this.stringTable;
			pos = this.stringOffsets[(-pos)];
		} else {
			this.layoutChars = this.dataTable;
		}
		int end = this.layoutChars[pos] + pos + 1;
		pos++;
		this.gameVars[56] = 0;
		for (int k = 0; k < this.gameVars[51]; k++) {
			this.lineLengths[k] = 0;
		}
		boolean titlePending = true;
		do {
			int width = 0;
			this.lineStarts[this.gameVars[56]] = pos;
			while (this.layoutChars[pos] == '\b') {
				pos += 2;
			}
			if ((this.gameVars[70] != 0) && (titlePending)) {
				titlePending = false;
				this.lineLengths[this.gameVars[56]] = ((byte) (pos
						+ 1 - this.lineStarts[this.gameVars[56]]));
				this.gameVars[56] += 1;
				continue;
			}
			while (true) {
				char c;
				int glyphWidth = 0;
				if ((c = this.layoutChars[pos]) == '\n') {
					this.lineLengths[this.gameVars[56]] = ((byte) (pos - this.lineStarts[this.gameVars[56]]));
					this.gameVars[56] += 1;
					pos++;
					break;
				}
				if ((c == '\f') || (c == '\r')) {
					this.lineLengths[this.gameVars[56]] = ((byte) (pos - this.lineStarts[this.gameVars[56]]));
					this.gameVars[56] += 1;
					break;
				}
				if (c == '\b') {
					pos += 2;
				} else {
					glyphWidth = this.font.charWidth(c);
					width += glyphWidth;
					pos++;
				}
				// A character that overflows moves to the next line: pos steps back, and the
				// recorded width excludes it.
				if (width > maxWidth) {
					this.lineLengths[this.gameVars[56]] = ((byte) (pos
							- this.lineStarts[this.gameVars[56]] - 1));
					this.gameVars[56] += 1;
					pos--;
					int lineWidth = width - glyphWidth;
					if (lineWidth > this.gameVars[54]) {
						this.gameVars[54] = lineWidth;
					}
					break;
				}
				if (width == maxWidth) {
					this.lineLengths[this.gameVars[56]] = ((byte) (pos
							- this.lineStarts[this.gameVars[56]]));
					this.gameVars[56] += 1;
					if (width > this.gameVars[54]) {
						this.gameVars[54] = width;
					}
					break;
				}
				if (pos >= end) {
					if (width > 0) {
						this.lineLengths[this.gameVars[56]] = ((byte) (pos
								- this.lineStarts[this.gameVars[56]]));
						this.gameVars[56] += 1;
					}
					// At the end of the text, a partly filled last page is padded with empty
					// lines, up to the count in game data entry 41.
					int pageLines = this.readGameData(41);

					int rest = this.gameVars[56] % this.gameVars[51];
					if (rest != 0) {
						for (; rest < pageLines; rest++) {
							this.lineLengths[this.gameVars[56]] = 0;
							this.gameVars[56] += 1;
						}
					}
					return;
				}
			}
		} while (true);
	}

	/** 设置特技、物品效果 */
	private void applyEquipmentEffects(int unit, int record) {
		for (int equipSlot = 0; equipSlot < 4; equipSlot++) {
			int item;
			if ((item = this.getUnitField(record, 12 + equipSlot)) == 0) {
				continue;
			}
			int value;
			// Stats are groups of 7 units, so group g for a unit is unitStats[g*7 + unit]. Attribute
			// 2 with 0x100 adds attribute 3 to group 3 and keeps its low nibble in group 9; 0x300
			// does the same for groups 4 and 10.
			if (((value = this.getItemField(item, 2)) & 0xF00) == 256) {
				unitStats[21 + unit] += this.getItemField(item,
						3);
				unitStats[63 + unit] = value & 0xF;
			} else if ((value & 0xF00) == 768) {
				unitStats[28 + unit] += this.getItemField(item,
						3);
				unitStats[70 + unit] = value & 0xF;
			} else if ((value & 0xF) == 8) {
				this.showEnemyStatus = true;
			} else {
				int stat;
				// Other kinds scale group (value & 15) by the signed byte in field 3, over 128.
				unitStats[(stat = unit + (value & 0xF) * 7)] += unitStats[stat] * ((byte) this.getItemField(
						item, 3)) >> 7;
			}
		}
		for (int equipSlot = 0; equipSlot < 4; equipSlot++) {
			int item;
			if ((item = this.getUnitField(record, 12 + equipSlot)) == 0) {
				continue;
			}
			int value;
			// Second pass: a field 5 of the form 0x1gvv scales group g by vv/128, downward when
			// bit 7 of vv is set. Example: 0x1320 raises attack by 32/128, a quarter. Any other
			// value is ORed into group 20.
			if (((value = this.getItemField(item, 5)) & 0xF000) == 4096) {
				int stat;
				unitStats[(stat = unit + (((value & 0xF00) >> 8) * 7))] += (value & 0xFF) >= 128 ? -(unitStats[stat] * (value & 0x7F) >> 7)
						: unitStats[stat] * (value & 0xFF) >> 7;
			} else {
				unitStats[140 + unit] |= value;
			}
		}
	}

	/** 设置角色信息 */
	private void loadPartyStats(int unit, int record) {
		// Fills unit slot (0 to 6) from the record. Equipment is applied last so it
		// modifies these base values.
		unitStats[0 + unit] = record;
		unitStats[21 + unit] = getUnitField(record, 5);
		unitStats[28 + unit] = (getUnitField(record, 6) >> 1);
		unitStats[35 + unit] = getUnitField(record, 7);
		unitStats[42 + unit] = (getUnitField(record, 7) >> 1);
		unitStats[49 + unit] = getUnitField(record, 6);
		unitStats[56 + unit] = 0;
		unitStats[126 + unit] = getUnitField(record, 3);
		unitStats[133 + unit] = getUnitField(record, 4);
		unitStats[7 + unit] = getUnitField(record, 0);
		unitStats[14 + unit] = getUnitField(record, 1);
		unitStats[154 + unit] = (getUnitField(record, 9)
				<< 16 | getUnitField(record, 10) & 0xFFFF);
		unitStats[147 + unit] = findLevelIndex(unitStats[(154 + unit)]);
		int flag = getUnitField(record, 8);
		unitStats[161 + unit] = (flag & 0xFF & 0xF0);
		unitStats[168 + unit] = unitStats[(161 + unit)];
		unitStats[91 + unit] = (-(getUnitField(record, 16) & 0xFF));
		unitStats[175 + unit] = 0;
		unitStats[98 + unit] = ((getHighByte(getUnitField(record, 16))
				<< 4 & 0xFF));
		applyEquipmentEffects(unit, record);
	}

    /**
     * Changes the money and clamps it to 0..9999999.
     */
    private void addMoney(int amount) {
        gameVars[5] += amount;
        if (gameVars[5] > 9999999) {
            gameVars[5] = 9999999;
        } else if (gameVars[5] < 0) {
            gameVars[5] = 0;
        }
    }

    // Each call frame takes four slots: flags, stack base, return address, argument count.
    private final void pushCall(int targetPc, int flags, int argc, int returnPc) {
        if (targetPc == 0) return;
        if (flags == 1) {
            eventsDisabled = true;
        }

        // The depth is advanced before writing, so the new frame occupies framePointer..framePointer+3.
        // popCall reads the same four slots and then steps back by 4.
        framePointer += 4;
        callStack[framePointer + 1] = stackTop;
        callStack[framePointer + 3] = argc;
        callStack[framePointer + 2] = returnPc;
        callStack[framePointer + 0] = flags;
        argCount = 0;
        scriptPc = targetPc;
    }

    /**
     * Reads a little-endian 16-bit operand from scriptCode.
     */
    private final short readShort(int offset) {
        return (short) ((scriptCode[offset] & 0xFF) | ((scriptCode[offset + 1] << 8) & 0xFF00));
    }

    /**
     * Values are kept as sign-extended 16-bit numbers.
     */
    private final int pop() {
        short value = (short) scriptStack[stackTop];
        stackTop--;
        return value;
    }

    private final void push(short value) {
        stackTop++;
        scriptStack[stackTop] = value;
    }

    /**
     * Pops a frame: it returns to the saved address, drops the arguments by lowering stackTop by
     * their count, and returns the frame flags.
     */
    private int popCall() {
        scriptPc = callStack[framePointer + 2];
        stackTop = callStack[framePointer + 1] - callStack[framePointer + 3];
        int result = callStack[framePointer + 0];
        framePointer -= 4;
        return result;
    }

    private boolean runScript() {
        int operand = 0;
        while (true) {
            byte opcode;
            switch (opcode = scriptCode[scriptPc]) {
                case 0x01: // Add
                    operand = pop();
                    scriptStack[stackTop] += operand;
                    break;
                case 0x02: // Subtract
                    operand = pop();
                    scriptStack[stackTop] -= operand;
                    break;
                case 0x03: // Multiply
                    operand = pop();
                    scriptStack[stackTop] *= operand;
                    break;
                case 0x06: // Bitwise AND
                    operand = pop();
                    scriptStack[stackTop] &= operand;
                    break;
                case 0x07: // Bitwise OR
                    operand = pop();
                    scriptStack[stackTop] |= operand;
                    break;
                case 0x08: // Bitwise XOR
                    operand = pop();
                    scriptStack[stackTop] ^= operand;
                    break;
                case 0x09: // Bitwise NOT
                    scriptStack[stackTop] = ~scriptStack[stackTop];
                    break;
                case 0x0A: // Negate
                    scriptStack[stackTop] = -scriptStack[stackTop];
                    break;
                case 0x0B: // Left shift
                    {
                        int shift = pop();
                        scriptStack[stackTop] <<= shift;
                        break;
                    }
                case 0x0C: // Arithmetic right shift
                    {
                        int shift = pop();
                        scriptStack[stackTop] >>= shift;
                        break;
                    }
                case 0x0D: // Logical right shift
                    {
                        int shift = pop();
                        scriptStack[stackTop] >>>= shift;
                        break;
                    }
                case 0x0E: // Load local variable
                    operand = callStack[framePointer + 1] + pop();
                    push((short) scriptStack[operand]);
                    break;
                case 0x0F: // Store local variable
                    operand = callStack[framePointer + 1] + pop();
                    scriptStack[operand] = pop();
                    break;
                case 0x11: // Push 16-bit immediate
                    push(readShort(scriptPc + 1));
                    scriptPc += 3;
                    continue;
                case 0x12: // Load from script memory
                    push((short) dataTable[pop()]);
                    break;
                case 0x13: // Store to script memory
                    {
                        int index = pop();
                        dataTable[index] = (char) pop();
                        break;
                    }
                case 0x16: // Pop (discard)
                    stackTop--;
                    break;
                case 0x17: // Dup
                    push((short) scriptStack[stackTop]);
                    break;
                case 0x18: // Yield
                    scriptPc++;
                    return false;
                case 0x19: // Built-in operation with operand byte
                    scriptPc++;
                    if (execOp(scriptCode[scriptPc] & 0xFF)) {
                        scriptPc++;
                        return suspendResult;
                    }
                    break;
                case 0x1A: // Return with value
                case 0x1C: // Return void
                    {
                        if (opcode == 0x1A) {
                            operand = pop();
                        }
                        int flags = popCall();
                        if (opcode == 0x1A) {
                            push((short) operand);
                        }
                        if ((flags & 1) != 0) {
                            eventsDisabled = false;
                            return false;
                        }
                        continue;
                    }
                case 0x1B: // Call
                    operand = 0;
                    pushCall(readShort(scriptPc + 1), 0, argCount, scriptPc + 3);
                    continue;
                case 0x1E: // Call indirect
                    pushCall(pop(), 0, argCount, scriptPc + 1);
                    continue;
                case 0x1F: // Jump
                    scriptPc += readShort(scriptPc + 1);
                    continue;
                case 0x20: // Jump if non-zero
                    if (pop() != 0) {
                        scriptPc += readShort(scriptPc + 1);
                        continue;
                    }
                    scriptPc += 3;
                    continue;
                case 0x21: // Jump if zero
                    if (pop() == 0) {
                        scriptPc += readShort(scriptPc + 1);
                        continue;
                    }
                    scriptPc += 3;
                    continue;
                case 0x22: // Jump if positive
                    if (pop() > 0) {
                        scriptPc += readShort(scriptPc + 1);
                        continue;
                    }
                    scriptPc += 3;
                    continue;
                case 0x23: // Jump if non-negative
                    if (pop() >= 0) {
                        scriptPc += readShort(scriptPc + 1);
                        continue;
                    }
                    scriptPc += 3;
                    continue;
                case 0x24: // Jump if negative
                    if (pop() < 0) {
                        scriptPc += readShort(scriptPc + 1);
                        continue;
                    }
                    scriptPc += 3;
                    continue;
                case 0x25: // Jump if non-positive
                    if (pop() <= 0) {
                        scriptPc += readShort(scriptPc + 1);
                        continue;
                    }
                    scriptPc += 3;
                    continue;
                case 0x26: // Jump table
                    {
                        int count = scriptCode[scriptPc + 1] & 0xFF;
                        int index;
                        if ((index = pop()) >= 0 && index < count) {
                            scriptPc += readShort(scriptPc + (1 + index << 1));
                            continue;
                        }
                        scriptPc += 2 + (count << 1);
                        continue;
                    }
                case 0x29: // Set argument count for the next call
                    argCount = pop();
                    break;
                case 0x2A: // Stack adjustment
                    stackTop += pop();
                    break;
                default:
                    // Small constants are encoded directly in the opcode byte
                    if (opcode < -96) {
                        push((short) (112 + opcode));
                        break;
                    }
                    // Two-byte constant
                    if (opcode < 0) {
                        push((short) ((-1 - opcode << 8 | scriptCode[scriptPc + 1] & 0xFF) + 16));
                        scriptPc += 2;
                        continue;
                    }
                    if (execOp(127 - opcode)) {
                        scriptPc++;
                        return suspendResult;
                    }
                    break;
            }
            scriptPc++;
        }
    }

    // Returns true when the script has to be suspended.
    private final boolean execOp(int op) {
        switch (op) {
            case 0: // Wait: repeats while the counter on the stack runs down
                {
                    int count = pop();
                    if (gameVars[67] == 0) {
                        gameVars[67] = readGameData(42) != 0 ? 10 : 20;
                        writeGameData(42, 1);
                    }
                    if (count <= 0) {
                        writeGameData(42, 0);
                        gameVars[67] = 0;
                        break;
                    }
                    push((short) (count - 1));
                    scriptPc--;
                    return true;
                }
            case 1:
                {
                    pop();
                    break;
                }
            case 2:
                if (actionMode == 5) {
                    menuCursors[3][0] = 0;
                    pushState(11);
                    break;
                }
                if (actionMode == 8) {
                    for (int i = 0; i < readGameData(10); i++) {
                        loadPartyStats(i, getPlayerSlot(i));
                    }
                    gameVars[60] = 0;
                    pushState(57);
                }
                break;
            case 3:
                unitCount = 1;
                break;
            case 4:
                loadUnits(pop());
                break;
            case 5:
                gameVars[45] = pop();
                gameVars[46] = 0;
                pushState(28);
                return true;
            case 6:
                gameVars[35] = pop();
                pushState(32);
                return true;
            case 7:
                gameVars[65] = pop();
                break;
            case 8:
                {
                    int value = pop();
                    int value2 = pop();
                    pushAction(getHighByte(value), value & 0xFF, 3, (byte) (value2 & 0xFF), (byte) getHighByte(value2));
                    break;
                }
            case 9:
                {
                    int value = pop();
                    int value2 = pop();
                    pushAction(value, 1, 7, (byte) (value2 & 0xFF), (byte) getHighByte(value2));
                    break;
                }
            case 10:
                {
                    int value = pop();
                    pushAction(getHighByte(value), 1, 6, value & 0xFF, 0);
                    break;
                }
            case 11:
                {
                    int value = pop();
                    pushAction(getHighByte(value), 1, 8, value & 0xFF, value & 0xFF);
                    break;
                }
            case 12:
                {
                    int value = pop();
                    pushAction(getHighByte(value), 1, 1, value & 0xFF, 0);
                    break;
                }
            case 13: // Test flag bit
                {
                    int value = pop();
                    push((short) (testFlag(readGameData(36), value) ? 1 : 0));
                    break;
                }
            case 14: // Set or clear flag bit
                {
                    int value = pop();
                    int enabled = pop();
                    int index = readGameData(36) + (value >> 4);
                    int bit = value & 0xF;
                    if (enabled != 0) {
                        dataTable[index] |= 1 << bit;
                        break;
                    }
                    dataTable[index] &= ~(1 << bit);
                    break;
                }
            case 15:
                if (useItem(pop(), pop(), false)) {
                    push((short) 1);
                    break;
                }
                push((short) 0);
                break;
            case 16:
                addItem(pop(), pop());
                break;
            case 17:
                pushState(38);
                return true;
            case 18:
                gameVars[57] = pop();
                return true;
            case 19:
                gameVars[34] = 4;
                writeGameData(20, 1);
                pushState(34);
                return true;
            case 20:
                gameVars[34] = 4;
                writeGameData(20, 0);
                pushState(35);
                return true;
            case 21: // Build a list from a length-prefixed table in script memory
                {
                    gameVars[2] = 0;
                    int address = pop();
                    gameVars[1] = address;
                    char count = dataTable[address++];
                    choices = new int[count];
                    int index = 0;
                    while (index < count) {
                        choices[index] = getItemCount(dataTable[address]);
                        index++;
                        address++;
                    }
                    pushState(44);
                    return true;
                }
            case 22: // Append to list
                {
                    int value = pop();
                    int count = readGameData(10);
                    dataTable[readGameData(11) + count] = (char) value;
                    writeGameData(10, count + 1);
                    break;
                }
            case 23: // Remove from list
                {
                    int value = pop();
                    int count = readGameData(10);
                    for (int i = 0; i < count; i++) {
                        if (getPlayerSlot(i) == value) {
                            for (int j = i; j < count - 1; j++) {
                                dataTable[readGameData(11) + j] = dataTable[readGameData(11) + j + 1];
                            }
                        }
                    }
                    writeGameData(10, count - 1);
                    break;
                }
            case 24:
                {
                    expOverride = pop();
                    // The push and pop round trip hands bgmId to initBattle.
                    push(bgmId);
                    initBattle(pop());
                    return true;
                }
            case 25: // Random encounter check
                {
                    short table = (short) dataTable[readGameData(31) + (readGameData(32) - 1) * 5 + 2];
                    int base = readGameData(33);
                    if (table != 0 && (unitAttributes[7][1] & 1) == 0) {
                        char count = dataTable[table];
                        int roll = nextRandomByte();
                        if (gameVars[58] > 0) {
                            gameVars[58]--;
                        }
                        if (gameVars[58] <= 0 && playerMoved && roll < (count & 0xFF)) {
                            for (int i = 0; i < 3; i++) {
                                dataTable[base + i] = '\0';
                            }
                            int groupSize;
                            if ((groupSize = (random.nextInt() & 3) + 1) > 3) {
                                groupSize = 3;
                            }
                            for (int i = 0; i < groupSize; i++) {
                                int slotRoll = nextRandomByte();
                                for (int j = 1; j <= getHighByte(count); j++) {
                                    char entry = dataTable[table + j];
                                    if (slotRoll <= getHighByte(entry)) {
                                        dataTable[base + i] = (char) (entry & 0xFF);
                                        break;
                                    }
                                }
                            }
                            push((short) 1);
                            break;
                        }
                    }
                    push((short) 0);
                    break;
                }
            case 26:
                gameVars[23] = pop();
                gameVars[22] = 0;
                textScreenTitle = getString(pop());
                pushState(29);
                return true;
            case 27:
                gameVars[68] = 36;
                break;
            case 28:
                pushState(55);
                return true;
            case 29:
                {
                    int range = pop();
                    push((short) (nextRandomByte() % range));
                    break;
                }
            case 30:
                {
                    pop();
                    break;
                }
            case 31:
                {
                    int value = pop();
                    gameVars[47] = getHighByte(value);
                    gameVars[48] = (value & 0xFF) >> 3;
                    gameVars[69] = value & 7;
                    gameVars[70] = pop();
                    break;
                }
            case 32:
                if (useItem(pop(), pop(), true)) {
                    push((short) 1);
                    break;
                }
                push((short) 0);
                break;
            default:
                break;
        }
        return false;
    }
}
