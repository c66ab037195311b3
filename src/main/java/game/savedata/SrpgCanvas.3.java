package game.savedata;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class SrpgCanvas extends FullCanvas implements Runnable {

    private final byte[][] chunkData;
    private final short[] offsets;
    private final byte[][] attackTable;
    boolean aiEnabled;
    private boolean keyHeld;
    private boolean gameLoaded;
    private Image[] battleImages;
    private int[] unitStats;
    Image background;
    Image cursorImage;
    short[][] eventTable;
    int[][] valueTables;
    private int[] gameVars;
    public int frameCount;
    private int drawStep;
    // Menu action: 1=up, 2=down, 3=page up, 4=page down, 5=select, 6=back
    private int actionMode;
    private byte[] alphabet;    // base-32 alphabet
    public static int lastKey;
    int animPhaseA;
    int animPhaseB;
    int animPhaseC;
    int animPhaseD;
    int animPhaseE;
    int animPhaseF;
    int animPhaseG;
    int animPhaseH;
    int animPhaseI;
    int animPhaseJ;
    int animPhaseK;
    int animPhaseL;
    private int[] itemCounts;
    /**
     * Each row is the cursor pair for one menu type: [0] is the selected index and [1] the first
     * visible row.
     */
    private int[][] attackQueue;
    private static Player[] soundPlayers;
    private int[] hpValues;
    byte[] bytes;
    int[] fileInts;
    char[] charBuffer;
    private char[] textTable;

    // =================================================================
    // SOUND
    // =================================================================
    private final void loadSounds() {
        // soundPlayers is static, so the six players are created once and shared by every
        // instance.
        if (soundPlayers != null) {
            return;
        }
        soundPlayers = new Player[6];
        for (int i = 0; i < 6; i++) {
            try {
                soundPlayers[i] = Manager.createPlayer(getClass().getResourceAsStream("/s" + i + ".mid"),
                        "audio/midi");
                soundPlayers[i].realize();
                soundPlayers[i].prefetch();
                // Progress runs from 95 to 100. A sound that fails to load leaves a null entry and
                // skips its progress step.
                setLoadingProgress(95 + i);
            } catch (Exception e) {}
        }
    }

    // =================================================================
    // TEXT
    // =================================================================
    private void writeBase32Chars(int N, char[] C, int J, int V) {
        // Writes V digits starting at C[J], lowest 5 bits first; >>> keeps sign bits out. N=33
        // with V=2 writes alphabet[1] twice, and seven digits cover all 32 bits.
        for (int i = 0; i < V; i++) {
            C[J++] = (char) alphabet[(N >>> (5 * i)) & 31];
        }
    }

    // =================================================================
    // RANGE CHECKS
    // =================================================================
    private static boolean isInRange3To4(int type) {
        // The upper bound is exclusive, so this accepts exactly 3 and 4; the other range checks
        // follow the same half-open pattern.
        return type >= 3 && type < 5;
    }

    private static boolean isInRange5To6(int type) {
        return type >= 5 && type < 7;
    }

    private static boolean isInRange1To2(int type) {
        return type >= 1 && type < 3;
    }

    private static boolean isInRange10To12(int attack) {
        return attack >= 10 && attack < 13;
    }

    private static boolean isInRange13To15(int attack) {
        return attack >= 13 && attack < 16;
    }

    private static boolean isInRange7To9(int attack) {
        return attack >= 7 && attack < 10;
    }

    private static boolean isSentinelValue(int val) {
        return val == 126 || val == 127 || val == 254 || val == 255;
    }

    // =================================================================
    // ITEM INVENTORY
    // =================================================================
    private void addItem(int itemId, int quantity) {
        // Id 0 marks an empty slot, so it cannot be stored.
        if (itemId == 0) return;
        int slot = 0, newCount = 0;
        // The search stops at the first empty slot. This relies on the list staying contiguous,
        // which useItem keeps by shifting entries down.
        for (; slot < 120; slot++) {
            int category = getTurnOrder(slot);
            if (category == 0) {
                newCount = quantity;
                break;
            }
            if ((category & 255) == itemId) {
                newCount = getHighByte(category) + quantity;
                break;
            }
        }
        // Counts are capped at 99: holding 98 and adding 3 stores id | 99 << 8, which is 25349 for
        // id 5.
        if (newCount > 99) newCount = 99;
        setLookupEntry(slot, itemId | newCount << 8);
    }

    /**
     * Removes quantity of the item whose low byte equals slot. It returns false when that item is
     * absent, has no count, or holds fewer than quantity; with checkOnly it only runs the test.
     */
    private boolean useItem(int slot, int quantity, boolean checkOnly) {
        for (int i = 0; i < 120; i++) {
            int category = getTurnOrder(i);
            if ((category & 255) != slot) continue;
            int targetStat = getHighByte(category);
            if (quantity > targetStat || targetStat <= 0) return false;
            if (checkOnly) return true;
            targetStat -= quantity;
            // The count is never below quantity here, so it can only reach zero, never go
            // negative. At zero the entry is freed.
            if (targetStat <= 0) {
                setLookupEntry(i, 0);
                // Shift the following entries down to close the gap
                int j = i;
                while (j < 119) {
                    int next = getTurnOrder(j + 1);
                    if ((next & 255) == 0) {
                        setLookupEntry(j, 0);
                        return true;
                    }
                    setLookupEntry(j, next);
                    j++;
                }
                return true;
            }
            setLookupEntry(i, slot | targetStat << 8);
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
            // Arrow codes -1..-4 and the keypad characters '2', '8', '4', '6' give the same
            // actions. '5' and codes -5, -6 and 23 select, -7 goes back, '*' gives 8, and any
            // other key gives 0 for no action.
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

    protected final synchronized void keyPressed(int keyCode) {
        drawStep = keyToAction(keyCode);
        lastKey = drawStep;
        // Feedback sound for directional keys
        if (frameCount != 0 && (lastKey >= 1 && lastKey <= 4)) {
            playSound((byte) 4, 1, 6);
        }
    }

    protected final synchronized void keyReleased(int keyCode) {
        // Only mapped keys set keyHeld, and it is not cleared here.
        if (keyToAction(keyCode) != 0) {
            keyHeld = true;
        }
    }

    // =================================================================
    // DATA STORE / LOADING
    // =================================================================
    private final boolean loadGame(int saveInfoBase) {
        RecordStore rs = null;
        try {
            // Passing false means the store is not created, so a missing save throws and the
            // method returns false.
            rs = RecordStore.openRecordStore("s_mask", false);
            byte[] data = rs.getRecord(1);
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            // The read order must match the writer field for field: int, short, byte, two shorts,
            // the text ranges, then one last short.
            gameVars[5] = dis.readInt();
            setTextEntry(34, dis.readShort());
            setTextEntry(32, 0);
            setTextEntry(10, dis.readByte());
            // This flag is set before the remaining reads. It stays true, and values already read
            // stay in place, even when a later read fails and false is returned.
            gameLoaded = true;

            gameVars[36] = dis.readShort();
            gameVars[37] = dis.readShort();

            // Table of (start, length) ranges of the text table restored from the record
            int count = textTable[saveInfoBase];
            saveInfoBase++;
            for (int i = 0; i < count; i++) {
                int startAddr = textTable[saveInfoBase] & 0xFFFF;
                int len = textTable[saveInfoBase + 1];
                for (int j = 0; j < len; j++) {
                    // The cast keeps each short's 16-bit pattern, so negative values come back as
                    // chars 32768 and up.
                    textTable[startAddr + j] = (char) dis.readShort();
                }
                saveInfoBase += 2;
            }
            setTextEntry(52, dis.readShort());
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
    private void applyItemEffects(int slot) {
        int paramHigh;
        // Field 9 goes into the high 16 bits and the low 16 bits of field 10 into the low half,
        // forming one argument for fieldSkillLogic.
        paramHigh = ((getCategoryIdx(slot, 9) << 16) | (getCategoryIdx(slot, 10) & 65535));
        for (int i = 0; i < textTable[getCategoryIdx(slot, 11)]; i++) {
            int skillInfo = getCharField(slot, i);
            int paramLevel = fieldSkillLogic(paramHigh);
            // A field whose high byte is a nonzero level at or below the computed level is cut to
            // its low byte. For example, 0x0512 at level 7 becomes 0x12, so later passes skip it.
            if (getHighByte(skillInfo) > 0 && getHighByte(skillInfo) <= paramLevel) {
                setCharField(slot, i, skillInfo & 255);
            }
        }
    }

    // =================================================================
    // MENUS — UI SELECTION DIALOGS
    // =================================================================
    /**
     * Build a menu listing filtered by category.
     */
    private void buildMenuList(int classFilter, int category) {
        // category indexes these four-entry arrays, so it must be 0..3. Categories 2 and 3 get the
        // same filter and no ability mask.
        int[] classmask = {256, 768, 1280, 1280};
        int[] classAbils = {161, 168, 0, 0};
        // A zero mask turns off the ability test. Otherwise the unit must share a bit in bits 4..7
        // with unitStats[161 or 168 + classFilter].
        int abilMask = classAbils[category] != 0 ? unitStats[classAbils[category] + classFilter] : 0;
        int filter = classmask[category];
        // Counting starts at 1 because itemCounts[0] is reserved for the fixed first row of the
        // type 4 menu.
        int count = 1;
        for (int i = 0; i < 120; i++) {
            int idx = getTurnOrder(i) & 255;
            int tc = getUnitStat(idx, 2);
            // Entries with bit 15 set are skipped. Only those whose bits 8..11 equal the filter
            // are kept; for example, 768 keeps the value 3 in that nibble.
            if ((tc & 32768) != 0) continue;
            if ((tc & 3840) != filter) continue;
            if (abilMask != 0 && ((tc & 240) & abilMask) == 0) continue;
            count++;
        }

        itemCounts = new int[count];
        int j = 1;
        // This pass must use the same three tests as the counting pass, or itemCounts is overrun
        // or left with zero entries.
        for (int i = 0; i < 120; i++) {
            int idx = getTurnOrder(i) & 255;
            int tc = getUnitStat(idx, 2);
            if ((tc & 32768) != 0) continue;
            if ((tc & 3840) != filter) continue;
            if (abilMask != 0 && ((tc & 240) & abilMask) == 0) continue;
            itemCounts[j++] = idx;
        }
    }

    /**
     * Run the scrollable menu loop. Returns -1 to continue, -2 for
     * back/cancel, or the selected index.
     */
    private final int runMenu(int type, int menuId) {
        int itemCount = 0;
        int menuWidth = 164;
        int menuX = 4;
        int menuStartY = 28;
        int itemHeight = 16;
        // Nonzero means the list can scroll, so the scrollbar is drawn and the box is 6 px wider.
        // It is cleared when every item fits on one page.
        int entriesPerPage = 1;
        boolean greyedOut = false;
        int[] cursor = attackQueue[type];
        int selectedIdx = cursor[0];
        int sbHeight = 160;
        int totalMenuHeight = 10;
        int contentStartY = 24;
        switch (type) {
            case 0:
                itemCount = textTable[menuId++];
                break;
            case 1:
                itemCount = 120;
                break;
            case 2:
                menuStartY = 67;
                contentStartY = 67;
                sbHeight = 119;
                totalMenuHeight = 7;
                menuId = getCategoryIdx(menuId, 11);
                itemCount = textTable[menuId];
                menuId++;
                break;
            case 3:
                menuWidth = 0;
                for (int i = 0; i < textTable[menuId]; i++) {
                    // The box width is 12 px per unit of the first entry of the widest label
                    // string.
                    int slotW = 12 * textTable[textTable[menuId + i + 1]];
                    if (slotW > menuWidth) menuWidth = slotW;
                }
                itemCount = textTable[menuId++];
                // With ten items or fewer, the box shrinks to exactly the item count and no
                // scrolling is needed.
                if (itemCount <= 10) {
                    totalMenuHeight = itemCount;
                    entriesPerPage = 0;
                }
                sbHeight = totalMenuHeight * 16;
                // Subtraction binds tighter than the shift, so this centres the box: a widest
                // label of 60 px gives menuX (176-60)/2 = 58.
                menuX = 176 - menuWidth >> 1;
                menuStartY = 208 - sbHeight >> 1;
                fillArea(menuX - 4, menuStartY - 4, menuWidth + (entriesPerPage != 0 ? 14 : 8), sbHeight + 8, true);
                break;
            case 4:
                menuWidth = 95;
                sbHeight = 48;
                menuX = 7;
                menuStartY = 139;
                contentStartY = 137;
                itemCount = itemCounts.length;
                totalMenuHeight = 3;
                if (itemCount <= 3) entriesPerPage = 0;
                fillArea(0, 132, 110, 59, true);
                break;
            default:
                break;
        }
        // cursor[1] is the first visible row and cursor[0] the selection. The window is first
        // moved so the selection is on screen: selection 12 with 10 rows gives a top row of at
        // least 3.
        if (cursor[1] <= selectedIdx - totalMenuHeight) {
            cursor[1] = selectedIdx - totalMenuHeight + 1;
        } else if (cursor[1] > selectedIdx) {
            cursor[1] = selectedIdx;
        }
        // The window is then clamped to 0..itemCount-rows. The zero test runs first, so a list
        // shorter than a page stays at top row 0 instead of going negative.
        if (cursor[1] <= 0) {
            cursor[1] = 0;
        } else if (cursor[1] > itemCount - totalMenuHeight) {
            cursor[1] = itemCount - totalMenuHeight;
        }

        setSlots(1, type == 3 ? 0 : 2);
        drawStatusIcons();

        int row = 0;
        while (row < totalMenuHeight) {
            int idx = cursor[1] + row;
            if (idx >= itemCount) {
                if (selectedIdx >= itemCount) {
                    greyedOut = true;
                }
                break;
            }
            if (idx == selectedIdx) {
                drawPanel(menuX, menuStartY, menuWidth);
            }
            int menuStringRef = textTable[menuId + idx];
            int displayStringRef = 0;
            int tooltipRef = 0;
            setDrawColor(-1);
            // Leaving this block early skips the row entirely, without advancing the y position
            drawRow: {
                switch (type) {
                    case 0: {
                        displayStringRef = getUnitStat(menuStringRef, 0);
                        tooltipRef = getUnitStat(menuStringRef, 6);
                        int powerValue = getUnitStat(menuStringRef, 1) & 65535;
                        if (powerValue > gameVars[5] || hpValues[idx] >= 99) {
                            // 12632256 is 0xC0C0C0, the grey used for rows that cannot be chosen.
                            setDrawColor(12632256);
                            if (idx == selectedIdx) {
                                greyedOut = true;
                            }
                        }
                        drawShadowedText(128, menuStartY, Integer.toString(powerValue));
                        drawShadowedText(160, menuStartY, Integer.toString(hpValues[idx]));
                        break;
                    }
                    case 1: {
                        if (menuStringRef == 0) {
                            break drawRow;
                        }
                        // Entries keep the unit index in the low byte and the count from bit 8 up;
                        // the count is the number drawn at x 160.
                        int tc = getUnitStat(menuStringRef & 255, 2);
                        if (frameCount == 47) {
                            int pp = getUnitStat(menuStringRef & 255, 1) & 65535;
                            if (pp == 0) {
                                setDrawColor(12632256);
                                if (idx == selectedIdx) {
                                    greyedOut = true;
                                }
                            }
                            if (pp > 0) {
                                drawShadowedText(128, menuStartY, Integer.toString(pp >> 1));
                            }
                        } else if ((tc & 32768) == 0) {
                            setDrawColor(12632256);
                            if (idx == selectedIdx) {
                                greyedOut = true;
                            }
                        } else if (frameCount == 9 && (tc & 16384) != 0) {
                            setDrawColor(12632256);
                            if (idx == selectedIdx) {
                                greyedOut = true;
                            }
                        }
                        if (idx == selectedIdx) {
                            gameVars[4] = getHighByte(menuStringRef);
                        }
                        displayStringRef = getUnitStat(menuStringRef & 255, 0);
                        drawShadowedText(160, menuStartY, Integer.toString(menuStringRef >> 8));
                        tooltipRef = getUnitStat(menuStringRef & 255, 6);
                        break;
                    }
                    case 2: {
                        // An entry with any bit set in 8..15 is not drawn and cannot be selected.
                        if ((menuStringRef & 65280) != 0) {
                            if (idx == selectedIdx) {
                                greyedOut = true;
                            }
                            break drawRow;
                        }
                        displayStringRef = readTableEntry(menuStringRef, 0);
                        tooltipRef = readTableEntry(menuStringRef, 5);
                        int cost = readTableEntry(menuStringRef, 1);
                        int tc = readTableEntry(menuStringRef, 2);
                        // unitStats[14 + n] is the current value that adjustGauge raises in mode
                        // 2, and it must cover the cost.
                        if (unitStats[14 + gameVars[11]] < cost) {
                            setDrawColor(12632256);
                            if (idx == selectedIdx) {
                                greyedOut = true;
                            }
                        } else if (frameCount == 10 && (tc & 16384) != 0) {
                            setDrawColor(12632256);
                            if (idx == selectedIdx) {
                                greyedOut = true;
                            }
                        }
                        drawShadowedText(160, menuStartY, Integer.toString(cost));
                        break;
                    }
                    case 3:
                        displayStringRef = menuStringRef;
                        break;
                    case 4: {
                        // Row 0 is the fixed entry read from game data; buildMenuList leaves
                        // itemCounts[0] free for it.
                        if (idx == 0) {
                            displayStringRef = textTable[readGameData(7)];
                            break;
                        }
                        displayStringRef = getUnitStat(itemCounts[idx], 0);
                        tooltipRef = getUnitStat(itemCounts[idx], 6);
                        if (gameVars[33] != 0 && gameVars[33] != 1) {
                            break;
                        }
                        int slotStat = getUnitStat(getCategoryIdx(getPlayerSlot(gameVars[49]), 12 + gameVars[33]), 3);
                        int itemStat = getUnitStat(itemCounts[idx], 3);
                        // Red when the item in the equipped slot has the higher stat 3, green when
                        // this item's is higher, and the default colour when they are equal. The
                        // comparison is made only when gameVars[33] is 0 or 1.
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
                drawEncodedText(menuX, menuStartY, displayStringRef);
                if (idx == selectedIdx) {
                    drawMessage(tooltipRef);
                }
                menuStartY += itemHeight;
            }
            row++;
        }
        if (entriesPerPage != 0) {
            drawProgressBar(menuX + menuWidth, contentStartY, sbHeight, itemCount, totalMenuHeight, cursor[1]);
        }
        if (type == 0 || frameCount == 9) {
            int i;
            // The money line goes to y 20 when the selected row comes within 8 px of the page
            // bottom, and to y 167 when the row is in the top 24 px. Otherwise gameVars[66] keeps
            // its earlier value. With 10 rows, row 9 gives 168 >= 160, so y 20.
            if ((i = cursor[0] - cursor[1]) * 16 + 16 + 8 >= totalMenuHeight * 16) {
                gameVars[66] = 20;
            } else if (i * 16 < 24) {
                gameVars[66] = 167;
            }
            drawMoneyLine(79, gameVars[66]);
        }
        // Movement changes cursor[0] only after this frame is drawn, so the new selection shows on
        // the next call. A select returns the row that was drawn, or -1 if that row was greyed out
        // or past the end.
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
            cursor[0] -= totalMenuHeight;
            if (cursor[0] < 0) {
                cursor[0] = 0;
            }
        } else if (actionMode == 4) {
            cursor[0] += totalMenuHeight;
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

    // Raises a current value by currentValue/256 of its maximum, capped at the maximum
    private boolean adjustGauge(int param1, int param2, int currentValue) {
        int unitRef = 0;
        boolean applied = false;
        // Only type nibble 1 is handled (bits 8..11 equal to 256). It returns true even when the
        // low nibble is neither 1 nor 2 and nothing changes.
        if ((param2 & 3840) == 256) {
            unitRef = unitStats[0 + param1];
            applied = true;
            if ((param2 & 15) == 1) {
                int i = unitStats[7 + param1];
                // When the value is already at its maximum, nothing changes and false is returned.
                if (i == unitStats[126 + param1]) {
                    return false;
                }
                // Multiplication binds before the shift: with maximum 200, current 50 and
                // currentValue 64, the result is 50 + 64*200/256 = 100.
                i += currentValue * unitStats[126 + param1] >> 8;
                if (i > unitStats[126 + param1]) {
                    i = unitStats[126 + param1];
                }
                // The sub-table cell and unitStats are written together so both copies hold the
                // same value.
                setSubTableCell(unitRef, 0, i);
                unitStats[7 + param1] = i;
            } else if ((param2 & 15) == 2) {
                int i = unitStats[14 + param1];
                if (i == unitStats[133 + param1]) {
                    return false;
                }
                i += currentValue * unitStats[133 + param1] >> 8;
                if (i > unitStats[133 + param1]) {
                    i = unitStats[133 + param1];
                }
                setSubTableCell(unitRef, 1, i);
                unitStats[14 + param1] = i;
            }
        }

        return applied;
    }
}
