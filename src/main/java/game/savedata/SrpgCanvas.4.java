package game.savedata;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SrpgCanvas extends FullCanvas implements Runnable {

    private final byte[][] frameData;
    private final short[] offsets;
    private final byte[][] tileData;
    private final byte[][] mapData;
    private final int[][][] mapLayers;
    private final byte[] heightTable;
    private final byte[][] scriptData;
    boolean aiEnabled;
    private boolean paused;
    private boolean running;
    private boolean keyHeld;
    private boolean turnEnded;
    private boolean cameraChanged;
    private boolean aiTurn;
    private boolean needRedraw;
    private boolean restoreOk;
    private Image[] battleImages;
    private int[] damageTable;
    private int[] unitStats;
    private int[] dropItemIds;
    private int[] dropItemCounts;
    Image background;
    Image overlayImage;
    private byte bgmId;
    private DirectGraphics directGraphics;
    private boolean loading;
    String statusText;
    private int[] expTable;
    private final Font font;
    private int expOverride;
    private String textScreenTitle;
    short[][] eventTable;
    int[][] layoutTable;
    byte[] fileData;
    short[][] unitTable;
    int[][] skillTable;
    private int[] gameVars;
    private Graphics graphics;
    private int nextScene;
    private byte[] spriteHeights;
    private byte[] spriteWidths;
    public int frameCount;
    private int drawStep;
    private Image backgroundImage;
    private int actionMode;
    private SaveMenu menu;
    private Image[] bitmapIcons;
    private static byte currentSound;
    public static int lastKey;
    private boolean learnedNewSkill;
    private int[] pointAllocation;
    int animPhaseA;
    int animPhaseB;
    int animPhaseC;
    int animPhaseD;
    int animPhaseE;
    int animPhaseF;
    int animPhaseH;
    int animPhaseI;
    int animPhaseJ;
    int animPhaseL;
    private int[] itemCounts;
    private int[][] menuCursors;
    private String dialogText;
    private int loadProgress;
    private short[][] spriteFrames;
    private int unitCount;
    private int[] ownedCounts;
    byte[] recordData;
    int[] intData;
    char[] textTable;
    private char[] charTable;

    /**
     * Each paint advances one state of the screen state machine selected by frameCount, so state
     * changes made here take effect on the next paint. Across the states, actionMode 5 confirms, 6
     * backs out, 1/2 move along a list and 3/4 step sideways or by a page.
     */
    protected final synchronized void paint(Graphics g) {
        // The latched key becomes actionMode for exactly one paint. Both are cleared again at the
        // end of paint, so a key press is consumed by a single state.
        if (lastKey != 0)
            actionMode = lastKey;
        g.setFont(font);
        graphics = g;
        directGraphics = DirectUtils.getDirectGraphics(g);
        // While loading, only the progress bar is drawn, and input is dropped by zeroing
        // actionMode. This path returns early, so it repeats the end-of-paint cleanup itself.
        if (loading) {
            // loading bar
            graphics.setClip(0, 0, 176, 208);
            fillRectColor(0, 0, 176, 208, 0);
            int red = 0;
            int green = 0;
            int blue = 0;
            // Converts the percentage into pixels of the 128-pixel-wide bar. For example, 50 gives
            // 64.
            loadProgress = loadProgress * 128 / 100;
            // Each channel of the base colour (198, 114, 38) is scaled by progress/128. For
            // example, progress 64 gives (99, 57, 19), and 128 gives the full colour.
            int color = 198 * loadProgress >> 7 << 16 | 114 * loadProgress >> 7 << 8 | 38 * loadProgress >> 7;
            fillRectColor(24, 96, loadProgress, 16, color);
            drawWindowFrame(24, 96, 128, 16);
            actionMode = 0;
            if (keyHeld) {
                drawStep = 0;
                keyHeld = false;
            }
            // graphics and directGraphics are only valid during paint, so they are dropped before
            // returning.
            graphics = null;
            directGraphics = null;
            return;
        }
        graphics.setClip(0, 0, 176, 208);
        // Splash states 1, 2 and 60 show three images in turn. Each stays for gameVars[19] paints,
        // or until any key is pressed.
        switch (frameCount) {
        case 1:
        case 2:
        case 60:
            fillRectColor(0, 0, 176, 208, -1);
            if (backgroundImage == null)
                try {
                    if (frameCount == 1)
                        backgroundImage = Image.createImage("/l0.png");
                    else if (frameCount == 2)
                        backgroundImage = Image.createImage("/l1.png");
                    else
                        backgroundImage = Image.createImage("/l2.png");
                } catch (Exception e) { }
            // Centres the image. Subtraction binds tighter than the shift, so this is (176 -
            // width) / 2.
            graphics.drawImage(backgroundImage, 176 - backgroundImage.getWidth() >> 1, 208 - backgroundImage.getHeight() >> 1, 0);
            gameVars[19]--;
            if (actionMode == 0 && gameVars[19] > 0)
                break;
            // Clearing the image makes the next splash state load its own picture.
            backgroundImage = null;
            if (frameCount == 1) {
                gameVars[19] = 20;
                frameCount = 2;
                break;
            }
            if (frameCount == 2) {
                gameVars[19] = 20;
                frameCount = 60;
                break;
            }
            // After the last splash the screen is blanked and the title prompt (state 33) follows.
            fillRectColor(0, 0, 176, 208, 0);
            frameCount = 33;
            playSound((byte) 0, 1, 5);
            break;

        case 3:
            // updateCamera can switch to another state. The rest of the map update only runs if
            // the state is still 3.
            updateCamera();
            if (frameCount != 3)
                break;
            turnEnded = false;
            checkEventZones();
            // paused is set by states that return to the map. It forces one full repaint, and
            // after that only camera changes trigger it.
            if (paused) {
                paintScene(false, true, true);
                paused = false;
            } else {
                paintScene(false, true, cameraChanged);
            }
            // Tile flags are cleared before any actor marks its tiles, so each frame starts from
            // an empty occupancy map.
            clearTileFlags();
            refreshMap();
            // For each actor the order is fixed: move, run its queued action, then mark the tiles
            // it now occupies.
            for (int i = 0; i < unitCount; i++) {
                updateActor(i);
                runQueuedAction(i);
                markActorTiles(i);
            }
            drawStatusIcons();
            break;

        case 5:
            // Battle transition countdown. While nextScene is above 4 the scene flashes, showing
            // the scene on odd counts and white on even counts.
            nextScene--;
            if (nextScene <= 0)
                frameCount = 12;
            else if (nextScene > 4) {
                if ((nextScene & 1) == 1)
                    paintScene(false, true, true);
                else
                    fillRectColor(0, 0, 176, 208, -1);
            } else {
                drawBattlefield();
                // In the last four frames two white curtains shrink from the edges. For example,
                // nextScene 4 gives 66 pixels per side, 2 gives 22, and 1 gives 0.
                int width = 88 * (nextScene - 1) / 4;
                fillRectColor(0, 0, width, 208, -1);
                fillRectColor(176 - width, 0, width, 208, -1);
            }
            setSlots(0, 0);
            drawStatusIcons();
            break;

        case 6:
            setSlots(1, 0);
            drawBattlefield();
            drawCommandMenu();
            // The command cursor gameVars[62] wraps around 0..4 in both directions.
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
                    // Bit 0x10000 in the unit's flag word marks this command for the current turn.
                    unitStats[56 + gameVars[11]] |= 0x10000;
                    popState();
                    break;
                case 4: {
                    // escape chance compares party speed with the speed of living enemies
                    int partySpeed = 0;
                    // enemySpeed starts at 1, so the ratio never becomes zero even when no living
                    // enemy remains.
                    int enemySpeed = 1;
                    for (int i = 0; i < readGameData(10); i++)
                        partySpeed += unitStats[49 + i];
                    for (int i = 0; i < 3; i++) {
                        if (unitStats[10 + i] > 0)
                            enemySpeed += unitStats[52 + i];
                    }
                    // Escape is refused outright when game data 51 is nonzero. Otherwise the
                    // random byte must exceed 144 times enemy speed over party speed. For example,
                    // equal totals give a threshold of 144.
                    if (readGameData(51) == 0 && 144 * enemySpeed / partySpeed < nextRandomByte()) {
                        endBattle();
                        pushState(39);
                        dialogText = "\u9003\u8dd1\u6210\u529f";
                        gameVars[64] = 10;
                        pushState(41);
                        drawBattlefield();
                        break;
                    }
                    pushState(40);
                    dialogText = "\u9003\u8dd1\u5931\u8d25";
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

        case 7: {
            int choice;
            if ((choice = runMenu(4, 0)) >= 0) {
                // The old equipment goes back into inventory before one unit of the new item is
                // taken out. After that the slot is overwritten. Changing this order would lose or
                // duplicate an item.
                int slot = getPlayerSlot(gameVars[49]);
                addItem(getUnitField(slot, 12 + gameVars[33]), 1);
                // A choice with count 0 unequips the slot without consuming anything.
                if (itemCounts[choice] > 0)
                    useItem(itemCounts[choice], 1, false);
                setSubTableCell(slot, 12 + gameVars[33], itemCounts[choice]);
                applyEquipment(gameVars[49], slot);
                popState();
                break;
            }
            if (choice == -2)
                popState();
            break;
        }

        case 8:
            setSlots(1, 2);
            drawBattlefield();
            // gameVars[15] selects the target mode: -2 highlights all enemies (units 3..5), -1 all
            // allies (0..2), 0 one ally and 3 one enemy.
            switch (gameVars[15]) {
            case -2:
                for (int i = 0; i >= 0 && i < 3; i++)
                    if (unitStats[10 + i] > 0)
                        setUnitAction(3 + i);
                break;

            case -1:
                for (int i = 0; i >= 0 && i < 3; i++) {
                    if (unitStats[7 + i] > 0)
                        setUnitAction(i);
                }
                break;

            case 0: {
                int step = 0;
                if (actionMode == 1)
                    step = -1;
                else if (actionMode == 2)
                    step = 1;
                if (step != 0) {
                    // The cursor skips units whose value in unitStats[7 + i] is not positive. It
                    // stays put if no such unit lies in that direction.
                    for (int i = gameVars[16] + step; i >= 0 && i < 3; i += step) {
                        if (unitStats[7 + i] > 0) {
                            gameVars[16] = i;
                            break;
                        }
                    }
                }
                setUnitAction(gameVars[16]);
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
                setUnitAction(gameVars[16]);
                break;
            }

            default:
                break;
            }
            if (actionMode == 5) {
                // A skill action (state 43) starts both countdowns, gameVars[7] and gameVars[29],
                // at 4 frames.
                if (gameVars[13] == 43) {
                    gameVars[7] = 4;
                    gameVars[29] = 4;
                }
                pushState(gameVars[13]);
                // State 18 is a plain attack. Other actions pick their target group from the mode:
                // enemies for -2 and 3, allies for -1 and 0.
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

        case 9:
        case 21:
        case 47: {
            // One item list serves three states: 9 for field use, 21 for battle use and 47 for
            // selling.
            if (frameCount == 47)
                showDialog("\u5356\u51fa");
            else
                showDialog("\u7269\u54c1");
            int choice;
            // An inventory entry keeps the item id in its low byte. Entries with id 0 are ignored.
            if ((choice = runMenu(1, readGameData(17))) >= 0 && (getInventoryEntry(choice) & 0xff) > 0) {
                int itemId = getInventoryEntry(choice) & 0xff;
                if (frameCount == 47) {
                    gameVars[17] = itemId;
                    // The selling price is half the buying price. For example, a price of 150
                    // sells for 75.
                    gameVars[6] = (0xffff & getItemInfo(itemId, 1)) >> 1;
                    gameVars[3] = 1;
                    pushState(48);
                    break;
                }
                gameVars[17] = itemId;
                int flags = getItemInfo(itemId, 2);
                // In the item flags, 0x1000 means all targets and 0x2000 means the item targets
                // enemies.
                boolean allTargets = (flags & 0x1000) != 0;
                if (frameCount == 21) {
                    gameVars[13] = 23;
                    if ((flags & 0x2000) != 0) {
                        chooseEnemyTarget(allTargets);
                        break;
                    }
                    chooseAllyTarget(allTargets);
                    break;
                }
                if (frameCount == 9) {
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

        case 10:
        case 22: {
            showDialog(null);
            // In battle (22) the acting unit comes from unitStats; in the field (10) it comes from
            // the party cursor.
            int unit = frameCount == 22 ? unitStats[0 + gameVars[11]] : getPlayerSlot(gameVars[49]);
            drawPortrait(unit, 0, 0, 50, 60);
            drawUnitStats(unit, 57, 7, 49, 0, 127, 60, true);
            int choice = runMenu(2, unit);
            drawWindowFrame(0, 59, 176, 132);
            if (choice >= 0) {
                int skill = getSkillEntry(unit, choice);
                int flags = getSkillInfo(skill, 2);
                boolean allTargets = (flags & 0x1000) != 0;
                gameVars[18] = skill;
                if (frameCount == 22) {
                    gameVars[13] = 43;
                    // Skill flags use the same bits as items: 0x1000 for all targets and 0x2000
                    // for enemy targets.
                    if ((flags & 0x2000) != 0) {
                        chooseEnemyTarget(allTargets);
                        break;
                    }
                    chooseAllyTarget(allTargets);
                    break;
                }
                gameVars[44] = 16;
                // For all-target use the selector gets gameVars[50] = 1, which locks the party
                // cursor.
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

        case 11: {
            showDialog("\u83dc\u5355");
            int choice = runMenu(3, readGameData(54));
            if (actionMode == 5) {
                switch (choice) {
                case 0:
                    paused = true;
                    popState();
                    break;
                case 1:
                    saveGame(readGameData(23));
                    dialogText = "\u4fdd\u5b58\u5b8c\u6bd5";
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

        case 13:
        case 53: {
            showDialog(null);
            drawPartyPanel(false);
            int x = 0;
            int y = 0;
            drawUnitSelector(true);
            setSlots(1, 2);
            drawStatusIcons();
            // The member cursor only moves in single-target mode. It is clamped to 0..party size -
            // 1.
            if (gameVars[50] == 0) {
                if (actionMode == 1) {
                    if (gameVars[49] > 0)
                        gameVars[49]--;
                } else if (actionMode == 2 && gameVars[49] < readGameData(10) - 1) {
                    gameVars[49]++;
                }
            }
            if (actionMode == 5) {
                // Confirming continues in the state stored in gameVars[44], which was set by the
                // menu that opened the selector.
                pushState(gameVars[44]);
                break;
            }
            if (actionMode == 6)
                popState();
            break;
        }

        case 14:
            // A unit whose value in unitStats[7 + unit] is zero loses its turn.
            if (unitStats[7 + gameVars[11]] == 0) {
                popState();
                break;
            }
            // With flag bit 2 set, the unit acts only when the random byte is below 76. Flag bit 1
            // always skips the turn.
            if ((unitStats[56 + gameVars[11]] & 2) != 0) {
                if (nextRandomByte() < 76) {
                    frameCount = 6;
                    break;
                }
                popState();
                break;
            }
            if ((unitStats[56 + gameVars[11]] & 1) != 0) {
                popState();
                break;
            }
            frameCount = 6;
            break;

        case 15:
            chooseAction();
            break;

        case 16:
        case 17: {
            int first;
            int last;
            // gameVars[50] chooses between the single selected member and the whole party.
            if (gameVars[50] == 0) {
                last = first = gameVars[49];
            } else {
                first = 0;
                last = readGameData(10) - 1;
            }
            int extraPop = 0;
            if (frameCount == 17) {
                useItem(gameVars[17], 1, false);
                // When the last copy of the item is used, one extra state is popped so the now
                // empty list is closed as well.
                if (getItemCount(gameVars[17]) == 0)
                    extraPop = 1;
            } else {
                int slot = getPlayerSlot(gameVars[49]);
                int cost = getSkillInfo(gameVars[18], 1);
                setSubTableCell(slot, 1, getUnitField(slot, 1) - cost);
                if (cost < getUnitField(slot, 1))
                    extraPop = 1;
            }
            for (int i = first; i <= last; i++) {
                int effect;
                int amount;
                if (frameCount == 17) {
                    effect = getItemInfo(gameVars[17], 2);
                    amount = getItemInfo(gameVars[17], 3);
                } else {
                    effect = getSkillInfo(gameVars[18], 2);
                    amount = getSkillInfo(gameVars[18], 3);
                }
                // The same effect and amount are applied to every member in the range.
                applyEffect(i, effect, amount);
            }
            if (extraPop != 0)
                popState();
            popState();
            break;
        }

        case 18:
            // gameVars[14] holds how long the hit effect runs. State 20 waits that many frames
            // before the turn loop continues.
            gameVars[14] = startHitEffect(attackUnit(0, unitStats[63 + gameVars[11]], 255, gameVars[11], gameVars[16], false), gameVars[16]);
            popStatesUntil(19);
            pushState(20);
            break;

        case 19: {
            gameVars[11] = -1;
            setSlots(0, 0);
            drawBattlefield();
            // Victory is checked before defeat. A count of 0 in gameVars[8] leads to the rewards
            // (36), otherwise a party with no unit above zero loses (37).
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

        case 20:
            setSlots(0, 0);
            drawBattlefield();
            if (gameVars[14] > 0) {
                gameVars[14]--;
                break;
            }
            popState();
            break;

        case 23:
        case 24:
        case 25:
        case 26: {
            int first;
            int last;
            // The target range follows the mode from target selection: 3..5 for all enemies, 0..2
            // for all allies, or the single unit in gameVars[16].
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
            // States 23 and 25 are the first pass. They pay the cost (an item, or the skill cost
            // for party units below 3), start the animation, and queue 24 or 26. The second pass
            // then applies the effect.
            if (frameCount == 23) {
                useItem(gameVars[17], 1, false);
                effect = getItemInfo(gameVars[17], 4);
                animationPass = 1;
                popStatesUntil(19);
                pushState(24);
            } else if (frameCount == 25) {
                effect = getSkillInfo(gameVars[18], 4);
                if (gameVars[11] < 3)
                    unitStats[14 + gameVars[11]] -= getSkillInfo(gameVars[18], 1);
                animationPass = 1;
                popStatesUntil(19);
                pushState(26);
            } else if (frameCount == 24) {
                effect = getItemInfo(gameVars[17], 2);
                amount = getItemInfo(gameVars[17], 3);
                popStatesUntil(19);
            } else if (frameCount == 26) {
                effect = getSkillInfo(gameVars[18], 2);
                amount = getSkillInfo(gameVars[18], 3);
                popStatesUntil(19);
            }
            gameVars[14] = 0;
            int unusedCount = 0;
            for (int i = first; i <= last; i++) {
                // Targets with zero in unitStats[7 + i] are only included when the effect category
                // (effect & 0xf00) is 0x500.
                if (unitStats[7 + i] > 0 || (effect & 0xf00) == 1280) {
                    if (animationPass != 0) {
                        int duration = startEffectAnimation(effect, i);
                        // In the animation pass the wait is the last target's duration plus 8. In
                        // the effect pass it is the longest hit delay.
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

        case 27: {
            int unused = 0;
            int y = gameVars[42];
            drawTitledPanel(gameVars[41] - 4, gameVars[42], 73, 60, "\u8bbe\u5b9a");
            String[] labels = {"\u97f3\u4e50", "\u97f3\u6548"};
            // Game data 5 holds the music switch and 6 the sound effect switch. Sound ids below 4
            // are treated as music and 4 and up as effects.
            int[] enabled = {readGameData(5), readGameData(6)};
            y += 24;
            for (int i = 0; i < 2; i++) {
                if (gameVars[59] == i)
                    drawHighlight(gameVars[41], y, 64);
                setDrawColor(-1);
                drawTextShadow(labels[i], gameVars[41], y);
                if (enabled[i] != 0)
                    graphics.drawImage(bitmapIcons[0], 104, y + 2, 0);
                y += 16;
            }
            setSlots(1, 2);
            drawStatusIcons();
            // Up and down simply toggle between the two rows.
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

        case 28: {
            paintScene(false, true, true);
            int unused = 0;
            fillArea(0, 152, 176, 56, true);
            setDrawColor(-1);
            layoutText(gameVars[45], 164, 48);
            drawText(gameVars[46], 8, 156, false);
            if (gameVars[47] != 0) {
                // The portrait sprite index is offset by 57 from the value in gameVars[47].
                int sprite = gameVars[47] + 57;
                byte width = spriteWidths[sprite];
                byte height = spriteHeights[sprite];
                // When gameVars[69] is 3, the portrait sits on the left and is drawn mirrored.
                // 8192 is DirectGraphics.FLIP_HORIZONTAL.
                int x = gameVars[69] == 3 ? 4 : 176 - width - 4;
                drawTile(-sprite, (gameVars[48] & 0xf) << 4, x, 152 - height, gameVars[69] == 3 ? 8192 : 0, 256, spriteFrames[getSpriteSet(gameVars[48])]);
            }
            setSlots(1, 0);
            drawStatusIcons();
            if (actionMode != 5 && actionMode != 6)
                break;
            // Each confirm advances three lines. The dialogue ends once fewer than three lines
            // remain past the current one.
            if (gameVars[46] >= gameVars[56] - 3) {
                paused = true;
                popState();
                break;
            }
            gameVars[46] += 3;
            break;
        }

        case 29:
            showDialog(textScreenTitle);
            layoutText(gameVars[23], 166, 190 - (textScreenTitle == null ? 4 : 24));
            drawText(gameVars[22], 4, textScreenTitle == null ? 4 : 24, true);
            setSlots(1, 0);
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
                drawTextById(4, 64, readGameData(46));
                // The next-level figure is the gap to expTable[level + 1]. Level 99 has no next
                // entry, so a character is drawn instead.
                if (level < 99)
                    drawShadowedText(172, 64, Integer.toString(expTable[level + 1] - unitStats[154 + gameVars[49]]));
                else
                    drawCharRight(172, 64, charTable[readGameData(7)]);
                drawNumbers(172, 80,
                        new int[]{unitStats[21 + gameVars[49]], unitStats[28 + gameVars[49]], unitStats[35 + gameVars[49]],
                        unitStats[42 + gameVars[49]], getUnitField(slot, 5), unitStats[49 + gameVars[49]], getUnitField(slot, 7)});
                setSlots(0, 2);
            }
            drawStatusIcons();
            if (actionMode == 6)
                popState();
            break;
        }

        case 31:
            drawTitleScreen();
            // Title menu. Option 0 starts anew and restores all four slots; option 1 loads and
            // falls back to a banner when loading fails.
            switch (runMenu(3, readGameData(26))) {
            case 0:
                resetStage(readGameData(23));
                for (int i = 0; i < 4; i++)
                    restoreSlot(i);
                pushState(3);
                break;
            case 1:
                resetStage(readGameData(23));
                if (loadGame(readGameData(23))) {
                    writeGameData(20, 0);
                    pushState(3);
                    break;
                }
                restoreOk = false;
                gameVars[64] = 8;
                dialogText = "\u65e0\u5b58\u6863";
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

        case 32: {
            int choice;
            if ((choice = runMenu(3, gameVars[35])) != -1) {
                // The chosen index is pushed for the running script, and the map is repainted in
                // full on return.
                push((short) choice);
                paused = true;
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

        case 34:
            paintScene(false, true, true);
            if (gameVars[34] > 0)
                gameVars[34]--;
            else
                popState();
            drawFadeOverlay(gameVars[34]);
            break;

        case 35:
            if (gameVars[34] > 0)
                gameVars[34]--;
            else
                popState();
            drawFadeOverlay(4 - gameVars[34]);
            break;

        case 36: {
            endBattle();
            gameVars[30] = 0;
            gameVars[31] = 0;
            // Drop lists are rebuilt each battle. There are at most three entries, one per enemy
            // slot.
            dropItemIds = new int[3];
            dropItemCounts = new int[3];
            gameVars[32] = 0;
            for (int i = 0; i < 3; i++) {
                int enemy;
                if ((enemy = unitStats[3 + i]) > 0) {
                    gameVars[30] += getEnemyInfo(enemy, 1);
                    gameVars[31] += getEnemyInfo(enemy, 0);
                    int drop = getEnemyInfo(enemy, 9);
                    // The drop chance is the high byte of enemy field 9, and the item id is its
                    // low byte.
                    if (nextRandomByte() < getHighByte(drop)) {
                        int range = getEnemyInfo(enemy, 12);
                        int min = range & 0xff;
                        int max = getHighByte(range);
                        // The count is uniform in [min, max], taken from the low and high bytes of
                        // field 12. For example, min 1 and max 3 gives 1 plus the random byte mod
                        // 3.
                        int count = min + nextRandomByte() % (max - min + 1);
                        dropItemIds[gameVars[32]] = drop & 0xff;
                        dropItemCounts[gameVars[32]] = count;
                        addItem(dropItemIds[gameVars[32]], count);
                        gameVars[32]++;
                    }
                }
            }
            // A pending override replaces the summed experience and is consumed here.
            if (expOverride != 0) {
                gameVars[30] = lookupExp(expOverride);
                expOverride = 0;
            }
            // Experience is split evenly among party members, and money goes to the shared pool.
            gameVars[30] /= readGameData(10);
            addMoney(gameVars[31]);
            pushState(49);
            pushState(50);
            stopSound((byte) 1);
            playSound((byte) 5, 1, 6);
            break;
        }

        case 37:
            drawBanner("\u4f5c\u6218\u5931\u8d25", -1);
            setSlots(1, 0);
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
            setSlots(1, 0);
            drawStatusIcons();
            if (actionMode == 5)
                popStatesUntil(33);
            break;

        case 39:
            push((short) 1);
            stopSound((byte) 1);
            playSound(bgmId, 1, 5);
            paused = true;
            popStatesUntil(3);
            break;

        case 40:
            popStatesUntil(19);
            break;

        case 41:
            drawBanner(dialogText, -1);
            setSlots(1, 0);
            drawStatusIcons();
            gameVars[64]--;
            // The banner stays for gameVars[64] paints unless confirm closes it early.
            if (gameVars[64] > 0 && actionMode != 5)
                break;
            popState();
            break;

        case 42:
            setSlots(0, 0);
            gameVars[28]--;
            drawBattlefield();
            // The countdown ends at -1, and the unit's entry at unitStats[175 + unit] is reset
            // before returning.
            if (gameVars[28] <= 0) {
                gameVars[28] = -1;
                unitStats[175 + gameVars[11]] = 0;
                popState();
            }
            break;

        case 43:
            setSlots(0, 0);
            drawBattlefield();
            gameVars[29]--;
            if (gameVars[29] <= 0)
                frameCount = 25;
            break;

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

        case 45: {
            showDialog("\u4e70\u5165");
            int choice;
            if ((choice = runMenu(0, gameVars[1])) >= 0) {
                gameVars[17] = charTable[gameVars[1] + 1 + choice];
                gameVars[6] = getItemInfo(gameVars[17], 1) & 0xffff;
                gameVars[4] = ownedCounts[choice];
                gameVars[3] = 1;
                pushState(46);
                break;
            }
            if (choice == -2)
                popState();
            break;
        }

        case 46:
        case 48: {
            drawBackdrop(79, 167);
            int x = 0;
            int y = 0;
            drawTitledPanel(36, 66, 104, 76, frameCount == 46 ? "\u8d2d\u4e70\u786e\u8ba4" : "\u5356\u51fa\u786e\u8ba4");
            setDrawColor(16748544);
            drawEncodedText(40, 90, getItemInfo(gameVars[17], 0));
            setDrawColor(-1);
            drawTextById(40, 106, readGameData(43));
            int total = gameVars[3] * gameVars[6];
            drawNumbers(132, 106, new int[]{gameVars[3], total});
            drawArrow(108, 110, 2);
            drawArrow(128, 110, 3);
            setSlots(1, 2);
            drawStatusIcons();
            if (actionMode == 5) {
                if (frameCount == 46) {
                    addItem(gameVars[17], gameVars[3]);
                    addMoney(-total);
                    int row = menuCursors[0][0];
                    ownedCounts[row] = getItemCount(charTable[gameVars[1] + row + 1]);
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
                // The quantity never drops below 1.
                if (gameVars[3] <= 0)
                    gameVars[3] = 1;
                break;
            }
            if (actionMode == 4) {
                gameVars[3]++;
                if (frameCount == 46) {
                    // buying is limited by money and by 99 owned items
                    if (gameVars[3] * gameVars[6] <= gameVars[5] && gameVars[3] <= 99 - gameVars[4])
                        break;
                    gameVars[3]--;
                    break;
                }
                // When selling, the quantity cannot exceed gameVars[4].
                if (gameVars[3] > gameVars[4])
                    gameVars[3] = gameVars[4];
            }
            break;
        }

        case 49:
            push((short) 1);
            playSound(bgmId, 1, 5);
            paused = true;
            popStatesUntil(3);
            break;

        case 50: {
            showDialog("\u6218\u6597\u62a5\u544a");
            int y = 24;
            int[] rewards = {gameVars[30], gameVars[31]};
            drawTextById(4, 24, readGameData(44));
            drawNumbers(172, 24, rewards);
            y += 48;
            if (gameVars[32] != 0) {
                for (int i = 0; i < gameVars[32]; i++) {
                    drawEncodedText(8, y, getItemInfo(dropItemIds[i], 0));
                    drawShadowedText(169, y, Integer.toString(dropItemCounts[i]));
                    y += 16;
                }
            } else {
                drawTextShadow("\u65e0", 8, 72);
            }
            setSlots(1, 0);
            drawStatusIcons();
            if (actionMode != 0) {
                for (int i = 0; i < readGameData(10); i++) {
                    int exp = unitStats[154 + i] + gameVars[30];
                    // Experience is stored as two 16-bit cells, high then low. For example, 70000
                    // is stored as 1 and 4464, and state 51 rebuilds it the same way.
                    setSubTableCell(getPlayerSlot(i), 9, exp >> 16 & 0xffff);
                    setSubTableCell(getPlayerSlot(i), 10, exp & 0xffff);
                }
                pushState(51);
            }
            break;
        }

        case 51: {
            int done = 1;
            int member = 0;
            // One member is handled per pass. done stays 1 only when no member's stored experience
            // reaches a higher level.
            while (member < readGameData(10)) {
                int slot = getPlayerSlot(member);
                int exp = getUnitField(slot, 9) << 16 | getUnitField(slot, 10) & 0xffff;
                int oldLevel = getLevelForExp(unitStats[154 + member]);
                int newLevel;
                if (unitStats[154 + member] == exp || (newLevel = getLevelForExp(exp)) <= oldLevel) {
                    member++;
                    continue;
                }
                String text = new StringBuffer().append(getName(getUnitField(slot, 2))).append("\u5347\u7ea7\u4e86").toString();
                int boxWidth = font.stringWidth(text) + 16;
                int boxX = 176 - boxWidth >> 1;
                int unused = 0;
                fillArea(boxX, 92, boxWidth, 24, true);
                setDrawColor(-1);
                drawTextShadow(text, boxX + (boxWidth - font.stringWidth(text) >> 1), 96);
                setSlots(1, 0);
                drawStatusIcons();
                if (actionMode != 0) {
                    // The new experience and level are committed only after the player
                    // acknowledges the level-up banner. This keeps the level-up from repeating.
                    unitStats[154 + member] = exp;
                    unitStats[147 + member] = newLevel;
                    gameVars[21] = slot;
                    gameVars[24] = oldLevel;
                    gameVars[25] = newLevel;
                    learnedNewSkill = false;
                    // Each level gained grants 5 points to allocate. For example, going from 3 to
                    // 5 gives 10.
                    gameVars[26] = (newLevel - oldLevel) * 5;
                    pointAllocation = new int[5];
                    gameVars[27] = 0;
                    gameVars[20] = 0;
                    learnedNewSkill = false;
                    for (int i = 0; i < charTable[getUnitField(slot, 11)]; i++) {
                        int skill;
                        // the high byte holds the level at which the skill is learned
                        if (getHighByte(skill = getSkillEntry(slot, i)) > 0 && getHighByte(skill) <= newLevel) {
                            learnSkill(slot, i, skill & 0xff);
                            learnedNewSkill = true;
                        }
                    }
                    pushState(52);
                }
                done = 0;
                break;
            }
            if (done != 0) {
                if (checkTitleUpgrade()) {
                    pushState(61);
                    break;
                }
                popStatesUntil(49);
            }
            break;
        }

        case 52: {
            int unused = 0;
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
            // One point in slot 0 adds 4 to field 3 and one in slot 1 adds 2 to field 4. Slots 2
            // and 4 also add 1 to fields 3 and 4.
            stats[5] = stats[0] + pointAllocation[0] * 4 + pointAllocation[2];
            stats[6] = stats[1] + pointAllocation[1] * 2 + pointAllocation[4];
            stats[7] = stats[2] + pointAllocation[2];
            stats[8] = stats[3] + pointAllocation[3];
            stats[9] = stats[4] + pointAllocation[4];
            // Only the resulting values are capped at 999.
            for (int i = 5; i < 10; i++) {
                if (stats[i] > 999)
                    stats[i] = 999;
            }
            for (int i = 0; i < 5; i++) {
                if (i == gameVars[20]) {
                    drawHighlight(40, y, 96);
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
            drawTextById(40, y - 80 + 2, readGameData(50));
            setDrawColor(-1);
            y += 6;
            drawTextShadow("\u53ef\u5206\u914d\u70b9\u6570", 40, y);
            drawShadowedText(136, y, new StringBuffer().append(gameVars[26] - gameVars[27]).append("/").append(gameVars[26]).toString());
            if (gameVars[27] == gameVars[26])
                setSlots(1, 0);
            else
                setSlots(0, 0);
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
                // The allocation can only be confirmed once every point has been spent.
                if (gameVars[27] == gameVars[26]) {
                    for (int i = 0; i < 5; i++)
                        setSubTableCell(gameVars[21], fields[i], stats[i + 5]);
                    popState();
                    if (learnedNewSkill) {
                        dialogText = "\u5b66\u4f1a\u65b0\u6cd5\u672f";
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
            // Inventory holds at most 120 entries and is scanned until the first empty one. Each
            // entry is worth price times the count in bits 8..15.
            for (int i = 0; i < 120 && (entry = getInventoryEntry(i)) != 0; i++)
                total += (0xffff & getItemInfo(entry & 0xff, 1)) * (entry >> 8 & 0xff);
            for (int i = 0; i < 4; i++) {
                int equipped;
                if ((equipped = getUnitField(i, 12 + i)) > 0)
                    total += getItemInfo(equipped, 1);
            }
            int score;
            // The score is capped at 9999999, presumably to fit the score display.
            if ((score = total + gameVars[5]) > 9999999)
                score = 9999999;
            frameCount = 56;
            pushState(54);
            menu.setScore(formatScore(score));
            menu.show();
            break;
        }

        case 56:
            popStatesUntil(33);
            break;

        case 57:
            showDialog(null);
            drawPartyPanel(true);
            drawUnitSelector(false);
            setSlots(1, 2);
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
            paused = true;
            popState();
            break;

        case 58: {
            showDialog(null);
            int slot = getPlayerSlot(gameVars[49]);
            drawPortrait(slot, 0, 0, 50, 60);
            drawUnitStats(slot, 57, 7, 49, 0, 127, 60, true);
            drawEquipRows(slot, 7, 67, 0, 59, 110, 74, true);
            drawStatBlock(slot, 116, 67, 109, 59, 67, 132, true);
            setSlots(1, 2);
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
            setSlots(0, 2);
            drawStatusIcons();
            if (actionMode == 6)
                popState();
            break;
        }

        case 61: {
            showDialog("\u79f0\u53f7\u63d0\u5347");
            String text = "\u5c24\u6797\u79f0\u53f7\u5f97\u5230\u63d0\u5347:";
            int boxWidth = font.stringWidth(text) + 16;
            int boxX = 176 - boxWidth >> 1;
            int unused = 0;
            setDrawColor(-1);
            int textX = boxX + (boxWidth - font.stringWidth(text) >> 1);
            drawTextShadow(text, textX, 96);
            drawTitle(textX, 112);
            setSlots(1, 0);
            drawStatusIcons();
            if (actionMode != 0)
                popStatesUntil(49);
            break;
        }

        case 62:
            fillRectColor(0, 0, 176, 208, -1);
            graphics.setColor(13005350);
            graphics.drawString("\u5f00\u542f\u6e38\u620f\u58f0\u6548\uff1f",
                    176 - font.stringWidth("\u5f00\u542f\u6e38\u620f\u58f0\u6548\uff1f") >> 1,
                    208 - font.getHeight() >> 1, 0);
            graphics.drawString("\u662f", 2, 208 - font.getHeight(), 0);
            graphics.drawString("\u5426", 174 - font.stringWidth("\u5426"), 208 - font.getHeight(), 0);
            // Confirm enables both music and effects, and back disables both. Either way the
            // splash sequence starts at state 1.
            if (actionMode == 5) {
                writeGameData(5, 1);
                writeGameData(6, 1);
                playSound((byte) 4, 1, 6);
                frameCount = 1;
                break;
            }
            if (actionMode == 6) {
                writeGameData(5, 0);
                writeGameData(6, 0);
                frameCount = 1;
            }
            break;

        // Unknown states only show statusText.
        default:
            g.setColor(-1);
            g.drawString(statusText, 0, 0, 0);
            break;
        }
        // Every state that breaks out of the switch reaches this point, so input is consumed and
        // drawing references are dropped once per paint.
        actionMode = 0;
        lastKey = 0;
        if (keyHeld) {
            drawStep = 0;
            keyHeld = false;
        }
        graphics = null;
        directGraphics = null;
    }
}
