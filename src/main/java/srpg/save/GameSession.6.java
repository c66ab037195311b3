package srpg.save;

import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

// Script interpreter (value stack, call frames and command dispatch), text layout and unit stat helpers.
public final class GameSession extends GameCanvas implements Runnable {
    private final byte[][] charData;
    private final byte[][] attackDamageTable;
    private final byte[][] byteRows;
    private final int[][][] spriteFrames;
    private final byte[] expThresholds;
    private final byte[][] dataBlocks;
    private final int[] drawOrder;
    boolean paused;
    private boolean isMenuOpen;
    private boolean busy;
    // Unit stats, stored as one block of 7 entries per stat
    private int[] unitStats;
    private Image loadedImage;
    private Image[] cachedImages;
    Image screenImage;
    private byte currentPhase;
    String statusText;
    private final Font font;
    private int cursorIndex;
    private String helpTitle;
    short[][] shortTable;
    byte[] byteData;
    int[][] altIntTable;
    private int[][] grid;
    private int[] gameVars;
    private int command;
    private Random random;
    int frameCounter;
    int tickCounter;
    int viewWidth;
    int viewHeight;
    int viewX;
    int viewY;
    int keyStates;
    private int[][] actionCounters;
    private int dialogIndex;
    private boolean interruptFlag;
    private int[] choices;
    // Length of each laid-out text line
    byte[] dataBytes;
    // Start offset of each laid-out text line
    int[] dataInts;
    char[] textChars;
    private int frameTop;
    private int[] callFrames;
    private byte[] scriptCode;
    private char[] dataChars2;
    private int scriptPc;
    private int[] dialogOffsets;
    private int stackTop;
    private int[] scriptStack;
    private char[] stringTable;
    private int argCount;
    private boolean dialogVisible;

    private void layoutText(int textId, int maxWidth, int maxHeight) {
        // A repeated id returns at once, so a new width or height for the id laid out last has no
        // effect.
        if (this.gameVars[52] == textId) {
            return;
        }
        this.gameVars[52] = textId;
        this.gameVars[53] = maxWidth;
        this.gameVars[55] = maxHeight;
        this.gameVars[54] = 0;
        // Lines per page, 20 pixels each
        this.gameVars[51] = maxHeight / 20;
        if (textId < 0) {
            this.textChars = this.stringTable;
            // A negative id picks stringTable, starting at dialogOffsets[-textId], so -3 uses
            // entry 3. An id of 0 or more is an offset into dataChars2.
            textId = this.dialogOffsets[-textId];
        } else {
            this.textChars = this.dataChars2;
        }

        // The first char holds the text length
        int end = this.textChars[textId] + textId + 1;
        ++textId;
        this.gameVars[56] = 0;

        // Only the first page's line lengths are cleared.
        for (int line = 0; line < this.gameVars[51]; ++line) {
            this.dataBytes[line] = 0;
        }

        int headerDone = 0;

        while (true) {
            int lineWidth = 0;
            this.dataInts[this.gameVars[56]] = textId;

            // Skip two-char control codes at the line start
            while (this.textChars[textId] == '\b') {
                ++textId;
                ++textId;
            }

            if (this.gameVars[70] != 0 && headerDone == 0) {
                headerDone = 1;
                // The header line spans the leading control codes and one more char. The next line
                // starts on that same char.
                this.dataBytes[this.gameVars[56]] = (byte)(textId + 1 - this.dataInts[this.gameVars[56]]);
                ++this.gameVars[56];
                continue;
            }

            // Wrapping happens per char, not per word. Lengths are stored as bytes, so a line over
            // 127 chars wraps negative.
            while (true) {
                char ch = this.textChars[textId];
                int charWidth = 0;
                if (ch == '\n') {
                    this.dataBytes[this.gameVars[56]] = (byte)(textId - this.dataInts[this.gameVars[56]]);
                    ++this.gameVars[56];
                    ++textId;
                    break;
                }

                // '\f' and '\r' close the line without being consumed, unlike '\n'.
                if (ch == '\f' || ch == '\r') {
                    this.dataBytes[this.gameVars[56]] = (byte)(textId - this.dataInts[this.gameVars[56]]);
                    ++this.gameVars[56];
                    break;
                }

                if (ch == '\b') {
                    textId += 2;
                } else {
                    charWidth = this.font.charWidth(ch);
                    lineWidth += charWidth;
                    ++textId;
                }

                // The overflowing char moves to the next line. With maxWidth 100, a 6-wide char
                // after 96 gives 102, so the line ends at 96. gameVars[54] is raised only by lines
                // that end at the width limit.
                if (lineWidth > maxWidth) {
                    this.dataBytes[this.gameVars[56]] = (byte)(textId - this.dataInts[this.gameVars[56]] - 1);
                    ++this.gameVars[56];
                    --textId;
                    int fittedWidth = lineWidth - charWidth;
                    if (fittedWidth > this.gameVars[54]) {
                        this.gameVars[54] = fittedWidth;
                    }
                    break;
                }

                // An exact fit keeps the last char on the line.
                if (lineWidth == maxWidth) {
                    this.dataBytes[this.gameVars[56]] = (byte)(textId - this.dataInts[this.gameVars[56]]);
                    ++this.gameVars[56];
                    if (lineWidth > this.gameVars[54]) {
                        this.gameVars[54] = lineWidth;
                    }
                    break;
                }

                if (textId >= end) {
                    if (lineWidth > 0) {
                        this.dataBytes[this.gameVars[56]] = (byte)(textId - this.dataInts[this.gameVars[56]]);
                        ++this.gameVars[56];
                    }

                    int pageLines = this.getDataValue(41);
                    // With 6 lines and 4 per page, filled is 2, and empty lines are added until it
                    // reaches getDataValue(41).
                    int filled = this.gameVars[56] % this.gameVars[51];
                    if (filled != 0) {
                        // Pad the last page with empty lines
                        for (; filled < pageLines; ++filled) {
                            this.dataBytes[this.gameVars[56]] = 0;
                            ++this.gameVars[56];
                        }
                        return;
                    }

                    return;
                }
            }
        }
    }

    private void applyEffects(int unitIndex, int spellOffset) {
        int effectIndex;
        int effect;
        int effectType;

        // Record fields 12..15 hold up to four effect ids, and 0 marks an empty slot.
        for (effectIndex = 0; effectIndex < 4; ++effectIndex) {
            effect = getRecordValue(spellOffset, 12 + effectIndex);
            if (effect != 0) {
                effectType = getShortValue(effect, 2);

                // 0x100 or 0x300 in bits 8..11 adds field 3 to the entries from 21 or 28 and keeps
                // the low nibble in the entries from 63 or 70.
                if ((effectType & 0xF00) == 256) {
                    unitStats[21 + unitIndex] += getShortValue(effect, 3);
                    unitStats[63 + unitIndex] = effectType & 15;
                } else if ((effectType & 0xF00) == 768) {
                    unitStats[28 + unitIndex] += getShortValue(effect, 3);
                    unitStats[70 + unitIndex] = effectType & 15;
                } else if ((effectType & 15) == 8) {
                    busy = true;
                } else {
                    // The low nibble picks the stat block, which starts at nibble * 7.
                    int statIndex = unitIndex + (effectType & 15) * 7;
                    // The multiply runs before the shift, so the change is stat * b / 128 rounded
                    // toward minus infinity. A stat of 100 gains 25 with b = 32 and loses 50 with
                    // b = -64, and 10 with b = -1 loses 1.
                    unitStats[statIndex] += unitStats[statIndex] * (byte) getShortValue(effect, 3) >> 7;
                }
            }
        }

        // This pass runs after all four additive effects, so its scaling applies to the already
        // boosted values.
        for (effectIndex = 0; effectIndex < 4; ++effectIndex) {
            effect = getRecordValue(spellOffset, 12 + effectIndex);
            if (effect != 0) {
                effectType = getShortValue(effect, 5);

                if ((effectType & 0xF000) == 4096) {
                    int statIndex = unitIndex + ((effectType & 0xF00) >> 8) * 7;
                    int effectValue = effectType & 0xFF;
                    // Bit 7 selects a reduction instead of a boost
                    if ((effectValue & 0x80) != 0) {
                        // The low seven bits scale by /128. 0x13C0 takes 64/128 off stat block 3
                        // (entries from 21), halving it, while 0x1340 raises it by half.
                        unitStats[statIndex] -= unitStats[statIndex] * (effectValue & 0x7F) >> 7;
                    } else {
                        unitStats[statIndex] += unitStats[statIndex] * effectValue >> 7;
                    }
                } else {
                    // Any other value is OR'd into the entries from 140, so the same bit from two
                    // effects counts once.
                    unitStats[140 + unitIndex] |= effectType;
                }
            }
        }

    }

    /**
     * Every block is 7 entries wide, so trackIndex must be 0..6.
     */
    private void initTrack(int trackIndex, int spellOffset) {
        unitStats[0 + trackIndex] = spellOffset;
        unitStats[21 + trackIndex] = getRecordValue(spellOffset, 5);
        unitStats[28 + trackIndex] = getRecordValue(spellOffset, 6) >> 1;
        unitStats[35 + trackIndex] = getRecordValue(spellOffset, 7);
        unitStats[42 + trackIndex] = getRecordValue(spellOffset, 7) >> 1;
        unitStats[49 + trackIndex] = getRecordValue(spellOffset, 6);
        unitStats[56 + trackIndex] = 0;
        unitStats[126 + trackIndex] = getRecordValue(spellOffset, 3);
        unitStats[133 + trackIndex] = getRecordValue(spellOffset, 4);
        unitStats[7 + trackIndex] = getRecordValue(spellOffset, 0);
        unitStats[14 + trackIndex] = getRecordValue(spellOffset, 1);
        // Field 9 forms the high half and field 10 the low half, masked so a negative field 10
        // cannot spill over. Fields of 1 and 0x86A0 give 100000.
        unitStats[154 + trackIndex] = getRecordValue(spellOffset, 9) << 16 | getRecordValue(spellOffset, 10) & 0xFFFF;
        unitStats[147 + trackIndex] = findLevel(unitStats[154 + trackIndex]);
        int flags = getRecordValue(spellOffset, 8);
        // Only the high nibble of the low byte survives, so 0x1A7 keeps 0xA0.
        unitStats[161 + trackIndex] = flags & 0xFF & 0xF0;
        unitStats[168 + trackIndex] = unitStats[161 + trackIndex];
        // The value is stored negated, so a low byte of 5 gives -5.
        unitStats[91 + trackIndex] = -(getRecordValue(spellOffset, 16) & 0xFF);
        unitStats[175 + trackIndex] = 0;
        unitStats[98 + trackIndex] = extractSecondByte(getRecordValue(spellOffset, 16)) & 15;
        // Effects are applied last because their scaling reads the base values set above.
        applyEffects(trackIndex, spellOffset);
    }

    private void addMoney(int amount) {
        gameVars[5] += amount;
        // Money is clamped to 0..9999999, seven digits.
        if (gameVars[5] > 9999999) {
            gameVars[5] = 9999999;
        } else {
            if (gameVars[5] < 0) {
                gameVars[5] = 0;
            }
        }

    }

    // Each call frame holds four ints: flags, stack top, return address and argument count
    private final void pushFrame(int address, int flags, int argc, int returnAddress) {
        // Address 0 leaves the frames, argCount and scriptPc untouched.
        if (address != 0) {
            if (flags == 1) {
                this.interruptFlag = true;
            }

            this.frameTop += 4;
            this.callFrames[this.frameTop + 1] = this.stackTop;
            this.callFrames[this.frameTop + 3] = argc;
            this.callFrames[this.frameTop + 2] = returnAddress;
            this.callFrames[this.frameTop + 0] = flags;
            // argCount is consumed here, so opcode 41 must set it again right before every call
            // that passes arguments.
            this.argCount = 0;
            this.scriptPc = address;
        }

    }

    // Little-endian 16-bit value from the script code
    private final short readShort(int offset) {
        return (short)(this.scriptCode[offset] & 0xFF | this.scriptCode[offset + 1] << 8 & 0xFF00);
    }

    private final int pop() {
        // Entries are ints but each pop narrows to 16 bits, so an arithmetic result of 40000 left
        // on the stack pops as -25536.
        short value = (short)this.scriptStack[this.stackTop];
        --this.stackTop;
        return value;
    }

    private final void push(short value) {
        ++this.stackTop;
        this.scriptStack[this.stackTop] = value;
    }

    private int popFrame() {
        this.scriptPc = this.callFrames[this.frameTop + 2];
        // Going argc slots below the saved top drops the arguments the caller pushed before the
        // call.
        this.stackTop = this.callFrames[this.frameTop + 1] - this.callFrames[this.frameTop + 3];
        int flags = this.callFrames[this.frameTop + 0];
        this.frameTop -= 4;
        return flags;
    }

    private boolean runScript() {
        int value = 0;

        while (true) {
            // Cases that break get the shared increment at the bottom of the loop. Cases that
            // continue have already set scriptPc to the next instruction.
            byte opcode = this.scriptCode[this.scriptPc];
            switch (opcode) {
                case 1:
                    value = this.pop();
                    this.scriptStack[this.stackTop] += value;
                    break;
                case 2:
                    value = this.pop();
                    this.scriptStack[this.stackTop] -= value;
                    break;
                case 3:
                    value = this.pop();
                    this.scriptStack[this.stackTop] *= value;
                    break;
                case 6:
                    value = this.pop();
                    this.scriptStack[this.stackTop] &= value;
                    break;
                case 7:
                    value = this.pop();
                    this.scriptStack[this.stackTop] |= value;
                    break;
                case 8:
                    value = this.pop();
                    this.scriptStack[this.stackTop] ^= value;
                    break;
                case 9:
                    this.scriptStack[this.stackTop] = ~this.scriptStack[this.stackTop];
                    break;
                case 10:
                    this.scriptStack[this.stackTop] = -this.scriptStack[this.stackTop];
                    break;
                case 11: {
                    int shift = this.pop();
                    this.scriptStack[this.stackTop] <<= shift;
                    break;
                }
                case 12: {
                    int shift = this.pop();
                    this.scriptStack[this.stackTop] >>= shift;
                    break;
                }
                case 13: {
                    int shift = this.pop();
                    this.scriptStack[this.stackTop] >>>= shift;
                    break;
                }
                case 14:
                    // Load a frame-local value
                    value = this.callFrames[this.frameTop + 1] + this.pop();
                    this.push((short)this.scriptStack[value]);
                    break;
                case 15:
                    // Store a frame-local value
                    value = this.callFrames[this.frameTop + 1] + this.pop();
                    this.scriptStack[value] = this.pop();
                    break;
                case 17:
                    this.push(this.readShort(this.scriptPc + 1));
                    this.scriptPc += 3;
                    continue;
                case 18:
                    this.push((short)this.dataChars2[this.pop()]);
                    break;
                case 19: {
                    int address = this.pop();
                    this.dataChars2[address] = (char)this.pop();
                    break;
                }
                case 22:
                    --this.stackTop;
                    break;
                case 23:
                    this.push((short)this.scriptStack[this.stackTop]);
                    break;
                case 24:
                    ++this.scriptPc;
                    return false;
                case 25:
                    ++this.scriptPc;
                    // The command number is the next byte, read unsigned as 0..255.
                    if (this.runCommand(this.scriptCode[this.scriptPc] & 0xFF)) {
                        ++this.scriptPc;
                        // scriptPc is left past the command so that a resumed run continues after
                        // it.
                        return this.dialogVisible;
                    }
                    break;
                case 26:
                case 28: {
                    // Return, with a value for opcode 26
                    if (opcode == 26) {
                        value = this.pop();
                    }

                    // popFrame rewinds stackTop, so the return value is held in value across it
                    // and pushed back onto the caller's stack.
                    int frameFlags = this.popFrame();
                    if (opcode == 26) {
                        this.push((short)value);
                    }

                    // Leaving a frame pushed with flag 1 ends this run, with scriptPc already at
                    // the return address.
                    if ((frameFlags & 1) != 0) {
                        this.interruptFlag = false;
                        return false;
                    }
                    continue;
                }
                case 27:
                    value = 0;
                    this.pushFrame(this.readShort(this.scriptPc + 1), 0, this.argCount, this.scriptPc + 3);
                    continue;
                case 30:
                    this.pushFrame(this.pop(), 0, this.argCount, this.scriptPc + 1);
                    continue;
                case 31:
                    // Jump offsets are signed and counted from the opcode's own address. An
                    // untaken conditional skips its 3-byte instruction.
                    this.scriptPc += this.readShort(this.scriptPc + 1);
                    continue;
                case 32:
                    if (this.pop() != 0) {
                        this.scriptPc += this.readShort(this.scriptPc + 1);
                        continue;
                    }
                    this.scriptPc += 3;
                    continue;
                case 33:
                    if (this.pop() == 0) {
                        this.scriptPc += this.readShort(this.scriptPc + 1);
                        continue;
                    }
                    this.scriptPc += 3;
                    continue;
                case 34:
                    if (this.pop() > 0) {
                        this.scriptPc += this.readShort(this.scriptPc + 1);
                        continue;
                    }
                    this.scriptPc += 3;
                    continue;
                case 35:
                    if (this.pop() >= 0) {
                        this.scriptPc += this.readShort(this.scriptPc + 1);
                        continue;
                    }
                    this.scriptPc += 3;
                    continue;
                case 36:
                    if (this.pop() < 0) {
                        this.scriptPc += this.readShort(this.scriptPc + 1);
                        continue;
                    }
                    this.scriptPc += 3;
                    continue;
                case 37:
                    if (this.pop() <= 0) {
                        this.scriptPc += this.readShort(this.scriptPc + 1);
                        continue;
                    }
                    this.scriptPc += 3;
                    continue;
                case 38: {
                    // Jump table: entry count followed by 16-bit offsets
                    int count = this.scriptCode[this.scriptPc + 1] & 0xFF;
                    int index = this.pop();
                    if (index >= 0 && index < count) {
                        // Entry i sits at scriptPc + 2 + 2*i, right after the count byte, so index
                        // 0 reads scriptPc + 2.
                        this.scriptPc += this.readShort(this.scriptPc + (1 + index << 1));
                        continue;
                    }
                    // An index outside 0..count-1 takes no entry and moves scriptPc on by 1 +
                    // 2*count.
                    this.scriptPc += 1 + (count << 1);
                    continue;
                }
                case 41:
                    this.argCount = this.pop();
                    break;
                case 42:
                    this.stackTop += this.pop();
                    break;
                default:
                    // Small constants are packed into the opcode itself
                    if (opcode < -96) {
                        this.push((short)(112 + opcode));
                        break;
                    }
                    if (opcode < 0) {
                        // Opcodes -96..-1 carry a second byte and push ((-1 - opcode) << 8 | next
                        // byte) + 16. Opcode -3 with next byte 16 pushes 512 + 16 + 16 = 544, and
                        // the top value (opcode -96, byte 255) is 24591.
                        this.push((short)((-1 - opcode << 8 | this.scriptCode[this.scriptPc + 1] & 0xFF) + 16));
                        this.scriptPc += 2;
                        continue;
                    }
                    // Any opcode 0..127 without a case is a one-byte command numbered 127 -
                    // opcode, so opcode 127 is command 0 and opcode 95 is command 32.
                    if (this.runCommand(127 - opcode)) {
                        ++this.scriptPc;
                        return this.dialogVisible;
                    }
                    break;
            }
            ++this.scriptPc;
        }
    }

    // Returns true when the script has to pause
    private final boolean runCommand(int commandId) {
        switch (commandId) {
            case 0: {
                int remaining = this.pop();
                // gameVars[67] is set only while it is zero, so it holds across repeats. Both it
                // and record 42 are reset when the count runs out.
                if (this.gameVars[67] == 0) {
                    this.gameVars[67] = this.getDataValue(42) != 0 ? 10 : 20;
                    this.setRecordChar(42, 1);
                }

                if (remaining <= 0) {
                    this.setRecordChar(42, 0);
                    this.gameVars[67] = 0;
                    break;
                }

                // Repeat this command with the counter decremented
                this.push((short)(remaining - 1));
                // When this comes through a one-byte command opcode, stepping back one makes the
                // caller's increment land on the same opcode. On resume the command runs again
                // with the pushed count.
                --this.scriptPc;
                return true;
            }
            case 1: {
                this.pop();
                int result = 0;
                break;
            }
            case 2:
                if (this.command == 6) {
                    this.actionCounters[3][0] = 0;
                    this.pushState(11);
                    break;
                }
                if (this.command == 8) {
                    for (int i = 0; i < this.getDataValue(10); ++i) {
                        this.initTrack(i, this.readTableByteA(i));
                    }

                    this.gameVars[60] = 0;
                    this.pushState(57);
                }
                break;
            case 3:
                this.dialogIndex = 1;
                break;
            case 4:
                this.loadUnits(this.pop());
                break;
            case 5:
                this.gameVars[45] = this.pop();
                this.gameVars[46] = 0;
                this.pushState(28);
                // Commands that switch state return true so the script pauses until it is resumed.
                return true;
            case 6:
                this.gameVars[35] = this.pop();
                this.pushState(32);
                return true;
            case 7:
                this.gameVars[65] = this.pop();
                break;
            case 8: {
                int target = this.pop();
                int param = this.pop();
                this.pushAction(extractSecondByte(target), target & 0xFF, 3, (byte)(param & 0xFF), (byte)extractSecondByte(param));
                break;
            }
            case 9: {
                int target = this.pop();
                int param = this.pop();
                this.pushAction(target, 1, 7, (byte)(param & 0xFF), (byte)extractSecondByte(param));
                break;
            }
            case 10: {
                int target = this.pop();
                this.pushAction(extractSecondByte(target), 1, 6, target & 0xFF, 0);
                break;
            }
            case 11: {
                int target = this.pop();
                this.pushAction(extractSecondByte(target), 1, 8, target & 0xFF, target & 0xFF);
                break;
            }
            case 12: {
                int target = this.pop();
                this.pushAction(extractSecondByte(target), 1, 1, target & 0xFF, 0);
                break;
            }
            case 13: {
                int flag = this.pop();
                this.push((short)(this.isFlagSet(this.getDataValue(36), flag) ? 1 : 0));
                break;
            }
            case 14: {
                // Set or clear a bit in the flag area
                int flag = this.pop();
                int set = this.pop();
                // Flags pack 16 to a char, starting at getDataValue(36). Flag 37 is bit 5 of the
                // char at offset 2.
                int address = this.getDataValue(36) + (flag >> 4);
                int bit = flag & 15;
                if (set != 0) {
                    this.dataChars2[address] |= 1 << bit;
                    break;
                }
                this.dataChars2[address] &= ~(1 << bit);
                break;
            }
            case 15:
                // Java evaluates arguments left to right, so the first argument is the value on
                // top of the stack.
                if (this.consumeItem(this.pop(), this.pop(), false)) {
                    this.push((short)1);
                    break;
                }
                this.push((short)0);
                break;
            case 16:
                this.addItem(this.pop(), this.pop());
                break;
            case 17:
                this.pushState(38);
                return true;
            case 18:
                this.gameVars[57] = this.pop();
                return true;
            case 19:
                this.gameVars[34] = 4;
                this.setRecordChar(20, 1);
                this.pushState(34);
                return true;
            case 20:
                this.gameVars[34] = 4;
                this.setRecordChar(20, 0);
                this.pushState(35);
                return true;
            case 21: {
                this.gameVars[2] = 0;
                int offset = this.pop();
                this.gameVars[1] = offset;
                char count = this.dataChars2[offset++];
                this.choices = new int[count];
                int i = 0;
                while (i < count) {
                    this.choices[i] = this.findIdByCode(this.dataChars2[offset]);
                    ++i;
                    ++offset;
                }
                this.pushState(44);
                return true;
            }
            case 22: {
                // Append a member to the party list
                int member = this.pop();
                int size = this.getDataValue(10);
                this.dataChars2[this.getDataValue(11) + size] = (char)member;
                this.setRecordChar(10, size + 1);
                break;
            }
            case 23: {
                // Remove a member from the party list
                int member = this.pop();
                int size = this.getDataValue(10);
                for (int i = 0; i < size; ++i) {
                    if (this.readTableByteA(i) == member) {
                        // Later entries shift down one slot to close the gap.
                        for (int j = i; j < size - 1; ++j) {
                            this.dataChars2[this.getDataValue(11) + j] = this.dataChars2[this.getDataValue(11) + j + 1];
                        }
                    }
                }
                this.setRecordChar(10, size - 1);
                break;
            }
            case 24:
                this.cursorIndex = this.pop();
                this.push(this.currentPhase);
                // The phase pushed just above is popped straight back, so initBattle receives
                // currentPhase as a 16-bit value.
                this.initBattle(this.pop());
                return true;
            case 25: {
                // Random encounter roll
                short table = (short)this.dataChars2[this.getDataValue(31) + (this.getDataValue(32) - 1) * 5 + 2];
                int spawnBase = this.getDataValue(33);
                // Bit 0 of grid[7][1] suppresses encounters, and 0 is pushed.
                if (table != 0 && (this.grid[7][1] & 1) == 0) {
                    char header = this.dataChars2[table];
                    int roll = this.nextRandomByte();
                    if (this.gameVars[58] > 0) {
                        --this.gameVars[58];
                    }

                    // An encounter needs the cooldown gameVars[58] at zero, isMenuOpen set and the
                    // roll below the header's low byte. The cooldown still counts down on rolls
                    // that miss.
                    if (this.gameVars[58] <= 0 && this.isMenuOpen && roll < (header & 0xFF)) {
                        for (int i = 0; i < 3; ++i) {
                            this.dataChars2[spawnBase + i] = '\0';
                        }

                        // The roll gives 1..4 and 4 is capped to 3, so 3 enemies come up half the
                        // time and 1 or 2 a quarter of the time each.
                        int count = (this.random.nextInt() & 3) + 1;
                        if (count > 3) {
                            count = 3;
                        }

                        for (int i = 0; i < count; ++i) {
                            int pick = this.nextRandomByte();
                            // Entries are tried in order and the first whose threshold is at least
                            // pick wins. If none matches, the slot keeps the 0 written above.
                            for (int j = 1; j <= extractSecondByte(header); ++j) {
                                char entry = this.dataChars2[table + j];
                                if (pick <= extractSecondByte(entry)) {
                                    this.dataChars2[spawnBase + i] = (char)(entry & 0xFF);
                                    break;
                                }
                            }
                        }

                        this.push((short)1);
                        break;
                    }
                }

                this.push((short)0);
                break;
            }
            case 26:
                this.gameVars[23] = this.pop();
                this.gameVars[22] = 0;
                this.helpTitle = this.getText(this.pop());
                this.pushState(29);
                return true;
            case 27:
                this.gameVars[68] = 36;
                break;
            case 28:
                this.pushState(55);
                return true;
            case 29: {
                int range = this.pop();
                // A range of 0 throws ArithmeticException.
                this.push((short)(this.nextRandomByte() % range));
                break;
            }
            case 30: {
                this.pop();
                int result = 0;
                break;
            }
            case 31: {
                int packed = this.pop();
                this.gameVars[47] = extractSecondByte(packed);
                // The low byte splits into 5 bits and 3 bits. Packed 0x012B gives gameVars[48] =
                // 43 >> 3 = 5 and gameVars[69] = 43 & 7 = 3.
                this.gameVars[48] = (packed & 0xFF) >> 3;
                this.gameVars[69] = packed & 7;
                int param = this.pop();
                // A nonzero gameVars[70] makes layoutText emit a header line first.
                this.gameVars[70] = param;
                break;
            }
            case 32:
                if (this.consumeItem(this.pop(), this.pop(), true)) {
                    this.push((short)1);
                    break;
                }
                this.push((short)0);
                break;
            default:
                break;
        }

        return false;
    }
}
