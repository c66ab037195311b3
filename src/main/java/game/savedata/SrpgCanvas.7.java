package game.savedata;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Image;

public final class SrpgCanvas extends FullCanvas implements Runnable {
    private final byte[][] chunkData;
    private final int[][][] mapLayers;
    private final byte[] byteBuffer;
    private final byte[][] messages;
    boolean aiEnabled;
    private boolean encountersEnabled;
    private int[] unitStats;
    private Image[] itemIcons;
    private int[] damageTable;
    Image background;
    Image iconImage;
    private byte sceneId;
    String statusText;
    private int selectedTarget;
    private String dialogText;
    int[][] frameOffsets;
    private int[][] actorAttrs;
    private int[] gameVars;
    private int actionMode;
    private Random random;
    int unitCount;
    int bgmId;
    int cursorIndex;
    int targetRow;
    int targetCol;
    int offsetX;
    int offsetY;
    private int[][] attackQueue;
    private int requestCode;
    private boolean eventsDisabled;
    private int[] listEntries;
    int[] fileInts;
    char[] charBuffer;
    private int callDepth;
    private int[] callStack;
    private byte[] code;
    private char[] textTable;
    private int dialogIndex;
    private int dialogLength;
    private int[] dialogColors;
    private int stackPointer;
    private boolean suspendResult;

    private void addMoney(int amount) {
        gameVars[5] += amount;
        // Money is clamped to 0..9999999, so 9999990 + 20 stores 9999999 and a result below zero
        // stores 0.
        if (gameVars[5] > 9999999) {
            gameVars[5] = 9999999;
        } else if (gameVars[5] < 0) {
            gameVars[5] = 0;
        }
    }

    // Each call frame takes four slots: flags, stack base, return address, argument count.
    private final void pushCall(int targetPc, int flags, int argCount, int returnPc) {
        // A target of 0 pushes no frame and leaves the pc where it was.
        if (targetPc == 0) return;
        if (flags == 1) {
            eventsDisabled = true;
        }

        // The depth is advanced before writing, so the new frame occupies callDepth..callDepth+3.
        // popCall reads the same four slots and then steps back by 4.
        callDepth += 4;
        // The stack base is the stack top at call time. Locals are addressed relative to it, and
        // on return the stack is cut back to it minus the argument count.
        callStack[callDepth + 1] = dialogLength;
        callStack[callDepth + 3] = argCount;
        callStack[callDepth + 2] = returnPc;
        callStack[callDepth + 0] = flags;
        // The argument count set by opcode 0x29 applies to one call only.
        stackPointer = 0;
        dialogIndex = targetPc;
    }

    private final short readShort(int offset) {
        // Reads a signed little-endian 16-bit value: bytes 0x34 0x12 give 0x1234, and 0xFE 0xFF
        // give -2.
        return (short) ((code[offset] & 0xFF) | ((code[offset + 1] << 8) & 0xFF00));
    }

    private final int pop() {
        // Stack slots are ints and arithmetic can push them past 16 bits, so every pop keeps only
        // the low 16 bits, sign-extended. For example, 0x18000 pops as -32768.
        short value = (short) dialogColors[dialogLength];
        dialogLength--;
        return value;
    }

    private final void push(short value) {
        dialogLength++;
        dialogColors[dialogLength] = value;
    }

    private int popCall() {
        dialogIndex = callStack[callDepth + 2];
        // The caller's arguments sit just under the saved base, so subtracting the count discards
        // them.
        dialogLength = callStack[callDepth + 1] - callStack[callDepth + 3];
        int result = callStack[callDepth + 0];
        callDepth -= 4;
        return result;
    }

    private boolean runScript() {
        int operand = 0;
        while (true) {
            byte opcode;
            switch (opcode = code[dialogIndex]) {
                case 0x01: // Add
                    // Binary operators pop the right operand and overwrite the new top in place,
                    // so Subtract leaves second minus top.
                    operand = pop();
                    dialogColors[dialogLength] += operand;
                    break;
                case 0x02: // Subtract
                    operand = pop();
                    dialogColors[dialogLength] -= operand;
                    break;
                case 0x03: // Multiply
                    operand = pop();
                    dialogColors[dialogLength] *= operand;
                    break;
                case 0x06: // Bitwise AND
                    operand = pop();
                    dialogColors[dialogLength] &= operand;
                    break;
                case 0x07: // Bitwise OR
                    operand = pop();
                    dialogColors[dialogLength] |= operand;
                    break;
                case 0x08: // Bitwise XOR
                    operand = pop();
                    dialogColors[dialogLength] ^= operand;
                    break;
                case 0x09: // Bitwise NOT
                    dialogColors[dialogLength] = ~dialogColors[dialogLength];
                    break;
                case 0x0A: // Negate
                    dialogColors[dialogLength] = -dialogColors[dialogLength];
                    break;
                case 0x0B: // Left shift
                    {
                        int shift = pop();
                        dialogColors[dialogLength] <<= shift;
                        break;
                    }
                case 0x0C: // Arithmetic right shift
                    {
                        int shift = pop();
                        dialogColors[dialogLength] >>= shift;
                        break;
                    }
                case 0x0D: // Logical right shift
                    {
                        int shift = pop();
                        dialogColors[dialogLength] >>>= shift;
                        break;
                    }
                case 0x0E: // Load local variable
                    // The popped offset is relative to the current frame's stack base, so a
                    // negative offset reaches the caller's arguments.
                    operand = callStack[callDepth + 1] + pop();
                    push((short) dialogColors[operand]);
                    break;
                case 0x0F: // Store local variable
                    operand = callStack[callDepth + 1] + pop();
                    dialogColors[operand] = pop();
                    break;
                case 0x11: // Push 16-bit immediate
                    push(readShort(dialogIndex + 1));
                    dialogIndex += 3;
                    // continue skips the shared one-byte advance, so each multi-byte instruction
                    // moves the pc itself: 3 here for the opcode plus two operand bytes.
                    continue;
                case 0x12: // Load from script memory
                    push((short) textTable[pop()]);
                    break;
                case 0x13: // Store to script memory
                    {
                        int index = pop();
                        textTable[index] = (char) pop();
                        break;
                    }
                case 0x16: // Pop (discard)
                    dialogLength--;
                    break;
                case 0x17: // Dup
                    push((short) dialogColors[dialogLength]);
                    break;
                case 0x18: // Yield
                    dialogIndex++;
                    return false;
                case 0x19: // Built-in operation with operand byte
                    dialogIndex++;
                    if (execOp(code[dialogIndex] & 0xFF)) {
                        dialogIndex++;
                        return suspendResult;
                    }
                    break;
                case 0x1A: // Return with value
                case 0x1C: // Return void
                    {
                        // The return value is popped before popCall, because popCall rewinds the
                        // stack to below the callee's arguments. It is then pushed onto the
                        // caller's stack.
                        if (opcode == 0x1A) {
                            operand = pop();
                        }
                        int flags = popCall();
                        if (opcode == 0x1A) {
                            push((short) operand);
                        }
                        // Flag bit 0 marks a frame entered from outside the script. Returning from
                        // it re-enables events and leaves runScript instead of resuming a caller.
                        if ((flags & 1) != 0) {
                            eventsDisabled = false;
                            return false;
                        }
                        continue;
                    }
                case 0x1B: // Call
                    operand = 0;
                    // Call targets are absolute addresses, unlike jump offsets. The return address
                    // skips the 2-byte target.
                    pushCall(readShort(dialogIndex + 1), 0, stackPointer, dialogIndex + 3);
                    continue;
                case 0x1E: // Call indirect
                    pushCall(pop(), 0, stackPointer, dialogIndex + 1);
                    continue;
                case 0x1F: // Jump
                    // Jump offsets are signed and relative to the opcode's address. A branch that
                    // is not taken skips the 3-byte instruction.
                    dialogIndex += readShort(dialogIndex + 1);
                    continue;
                case 0x20: // Jump if non-zero
                    if (pop() != 0) {
                        dialogIndex += readShort(dialogIndex + 1);
                        continue;
                    }
                    dialogIndex += 3;
                    continue;
                case 0x21: // Jump if zero
                    if (pop() == 0) {
                        dialogIndex += readShort(dialogIndex + 1);
                        continue;
                    }
                    dialogIndex += 3;
                    continue;
                case 0x22: // Jump if positive
                    if (pop() > 0) {
                        dialogIndex += readShort(dialogIndex + 1);
                        continue;
                    }
                    dialogIndex += 3;
                    continue;
                case 0x23: // Jump if non-negative
                    if (pop() >= 0) {
                        dialogIndex += readShort(dialogIndex + 1);
                        continue;
                    }
                    dialogIndex += 3;
                    continue;
                case 0x24: // Jump if negative
                    if (pop() < 0) {
                        dialogIndex += readShort(dialogIndex + 1);
                        continue;
                    }
                    dialogIndex += 3;
                    continue;
                case 0x25: // Jump if non-positive
                    if (pop() <= 0) {
                        dialogIndex += readShort(dialogIndex + 1);
                        continue;
                    }
                    dialogIndex += 3;
                    continue;
                case 0x26: // Jump table
                    {
                        int count = code[dialogIndex + 1] & 0xFF;
                        int index;
                        if ((index = pop()) >= 0 && index < count) {
                            // The table follows the opcode as a count byte, then count 16-bit
                            // offsets. Because of operator precedence entry i is read at pc + 2 +
                            // 2*i, and the jump is relative to the opcode's own address.
                            dialogIndex += readShort(dialogIndex + (1 + index << 1));
                            continue;
                        }
                        dialogIndex += 1 + (count << 1);
                        continue;
                    }
                case 0x29: // Set argument count for the next call
                    stackPointer = pop();
                    break;
                case 0x2A: // Stack adjustment
                    // Adds a popped amount to the stack top index, which reserves slots when
                    // positive and drops them when negative.
                    dialogLength += pop();
                    break;
                default:
                    // Small constants are encoded directly in the opcode byte
                    if (opcode < -96) {
                        push((short) (112 + opcode));
                        break;
                    }
                    // Two-byte constant
                    if (opcode < 0) {
                        // Opcodes from 0xA0 to 0xFF take one more byte and continue the range
                        // above 15. The high part is -1 - opcode (0..95), so 0xFF 0x05 pushes 5 +
                        // 16 = 21 and 0xA0 0xFF pushes 24591.
                        push((short) ((-1 - opcode << 8 | code[dialogIndex + 1] & 0xFF) + 16));
                        dialogIndex += 2;
                        continue;
                    }
                    // Any other non-negative opcode is a built-in with the number reversed, so
                    // 0x7F runs op 0 and 0x60 runs op 31. On suspend the pc moves past this single
                    // byte before returning.
                    if (execOp(127 - opcode)) {
                        dialogIndex++;
                        return suspendResult;
                    }
                    break;
            }
            dialogIndex++;
        }
    }

    // Returns true when the script has to be suspended.
    private final boolean execOp(int op) {
        switch (op) {
            case 0: // Wait: repeats while the counter on the stack runs down
                {
                    int count = pop();
                    // gameVars[67] is zero only on the first pass of a wait. It is set to 10 or 20
                    // depending on var 42, and var 42 is set while the wait runs. Both are reset
                    // when the count reaches zero.
                    if (gameVars[67] == 0) {
                        gameVars[67] = getVar(42) != 0 ? 10 : 20;
                        setVar(42, 1);
                    }
                    if (count <= 0) {
                        setVar(42, 0);
                        gameVars[67] = 0;
                        break;
                    }
                    push((short) (count - 1));
                    // Stepping the pc back by one makes the caller's one-byte advance land on the
                    // same single-byte opcode. The wait is then fetched again with the reduced
                    // count on the stack.
                    dialogIndex--;
                    return true;
                }
            case 1:
                {
                    // The argument is popped so the stack stays balanced, even though it is not
                    // used.
                    pop();
                    int ignored = 0;
                    break;
                }
            case 2:
                if (actionMode == 5) {
                    attackQueue[3][0] = 0;
                    pushState(11);
                    break;
                }
                if (actionMode == 8) {
                    for (int i = 0; i < getVar(10); i++) {
                        initChannel(i, getPlayerSlot(i));
                    }
                    gameVars[60] = 0;
                    pushState(57);
                }
                break;
            case 3:
                requestCode = 1;
                break;
            case 4:
                loadUnits(pop());
                break;
            case 5:
                gameVars[45] = pop();
                gameVars[46] = 0;
                // Returning true suspends the script so that the pushed state can run before the
                // script resumes.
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
                    queueAction(highByte(value), value & 0xFF, 3, (byte) (value2 & 0xFF), (byte) highByte(value2));
                    break;
                }
            case 9:
                {
                    int value = pop();
                    int value2 = pop();
                    queueAction(value, 1, 7, (byte) (value2 & 0xFF), (byte) highByte(value2));
                    break;
                }
            case 10:
                {
                    int value = pop();
                    queueAction(highByte(value), 1, 6, value & 0xFF, 0);
                    break;
                }
            case 11:
                {
                    int value = pop();
                    queueAction(highByte(value), 1, 8, value & 0xFF, value & 0xFF);
                    break;
                }
            case 12:
                {
                    int value = pop();
                    queueAction(highByte(value), 1, 1, value & 0xFF, 0);
                    break;
                }
            case 13: // Test flag bit
                {
                    int value = pop();
                    push((short) (testFlag(getVar(36), value) ? 1 : 0));
                    break;
                }
            case 14: // Set or clear flag bit
                {
                    int value = pop();
                    int enabled = pop();
                    int index = getVar(36) + (value >> 4);
                    // The upper bits select the 16-bit word and the low 4 bits select the bit in
                    // it: 0x23 is bit 3 of word var36 + 2.
                    int bit = value & 0xF;
                    if (enabled != 0) {
                        textTable[index] |= 1 << bit;
                        break;
                    }
                    textTable[index] &= ~(1 << bit);
                    break;
                }
            case 15:
                // Java evaluates arguments left to right, so the first parameter receives the top
                // of the stack.
                if (checkCondition(pop(), pop(), false)) {
                    push((short) 1);
                    break;
                }
                push((short) 0);
                break;
            case 16:
                triggerEvent(pop(), pop());
                break;
            case 17:
                pushState(38);
                return true;
            case 18:
                gameVars[57] = pop();
                return true;
            case 19:
                gameVars[34] = 4;
                setVar(20, 1);
                pushState(34);
                return true;
            case 20:
                gameVars[34] = 4;
                setVar(20, 0);
                pushState(35);
                return true;
            case 21: // Build a list from a length-prefixed table in script memory
                {
                    gameVars[2] = 0;
                    int address = pop();
                    gameVars[1] = address;
                    char count = textTable[address++];
                    // The first word at the address is the entry count, and the entries follow it.
                    // A count of 0 gives an empty list.
                    listEntries = new int[count];
                    int index = 0;
                    while (index < count) {
                        listEntries[index] = resolveEntry(textTable[address]);
                        index++;
                        address++;
                    }
                    pushState(44);
                    return true;
                }
            case 22: // Append to list
                {
                    int value = pop();
                    int count = getVar(10);
                    textTable[getVar(11) + count] = (char) value;
                    setVar(10, count + 1);
                    break;
                }
            case 23: // Remove from list
                {
                    int value = pop();
                    int count = getVar(10);
                    for (int i = 0; i < count; i++) {
                        if (getPlayerSlot(i) == value) {
                            for (int j = i; j < count - 1; j++) {
                                textTable[getVar(11) + j] = textTable[getVar(11) + j + 1];
                            }
                        }
                    }
                    setVar(10, count - 1);
                    break;
                }
            case 24:
                {
                    selectedTarget = pop();
                    // The push and pop round trip hands sceneId to enterMode.
                    push(sceneId);
                    enterMode(pop());
                    return true;
                }
            case 25: // Random encounter check
                {
                    // Rows at var 31 are 5 words wide and var 32 is 1-based. Field 2 holds the
                    // address of the encounter table, and 0 means no encounters.
                    short table = (short) textTable[getVar(31) + (getVar(32) - 1) * 5 + 2];
                    int base = getVar(33);
                    if (table != 0 && (actorAttrs[7][1] & 1) == 0) {
                        char count = textTable[table];
                        int roll = rollRandom();
                        // gameVars[58] is a cooldown that counts down on every check. An encounter
                        // can start only once it reaches 0.
                        if (gameVars[58] > 0) {
                            gameVars[58]--;
                        }
                        // The low byte of the table's first word is the chance threshold that the
                        // roll is compared with.
                        if (gameVars[58] <= 0 && encountersEnabled && roll < (count & 0xFF)) {
                            // All three slots are cleared first, so slots past the group size, or
                            // slots whose roll matches no entry, stay 0.
                            for (int i = 0; i < 3; i++) {
                                textTable[base + i] = '\0';
                            }
                            int groupSize;
                            // (nextInt & 3) + 1 gives 1..4, and 4 is clamped to 3, so a group of 3
                            // is twice as likely as 1 or 2.
                            if ((groupSize = (random.nextInt() & 3) + 1) > 3) {
                                groupSize = 3;
                            }
                            for (int i = 0; i < groupSize; i++) {
                                int slotRoll = rollRandom();
                                for (int j = 1; j <= highByte(count); j++) {
                                    char entry = textTable[table + j];
                                    // Each entry holds an id in its low byte. The first entry
                                    // whose high-byte threshold is at least the roll wins, so
                                    // thresholds work as cumulative limits.
                                    if (slotRoll <= highByte(entry)) {
                                        textTable[base + i] = (char) (entry & 0xFF);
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
                dialogText = getString(pop());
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
                    // range must be nonzero, because % by zero throws ArithmeticException.
                    push((short) (rollRandom() % range));
                    break;
                }
            case 30:
                {
                    pop();
                    int ignored = 0;
                    break;
                }
            case 31:
                {
                    int value = pop();
                    gameVars[47] = highByte(value);
                    // The low byte is split into its top 5 bits and bottom 3 bits: 0x2D gives 5
                    // and 5.
                    gameVars[48] = (value & 0xFF) >> 3;
                    gameVars[69] = value & 7;
                    int value2 = pop();
                    gameVars[70] = value2;
                    break;
                }
            case 32:
                if (checkCondition(pop(), pop(), true)) {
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
