package srpg.save;

import static org.junit.Assert.assertEquals;

import testkit.Phone;

/**
 * Plays srpg.save's GameSession by its keys and reads what it holds, for the job tests. State
 * numbers are those of the design's srpg-jobs.md; the data is the one data/make_data.py writes.
 */
final class GamePlay {
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int BACK = -7;
    static final int STAR = '*';

    static final int POTION = 1;
    static final int SWORD = 2;

    private GamePlay() {
    }

    static GameSession game() {
        return (GameSession) Phone.get(MIDletApp.instance, "canvas");
    }

    static int state() {
        return Phone.getInt(game(), "state");
    }

    static int var(int index) {
        return ((int[]) Phone.get(game(), "gameVars"))[index];
    }

    static char[] chars() {
        return (char[]) Phone.get(game(), "dataTable");
    }

    /** Entry k of the data directory (getDataValue). */
    static int data(int entry) {
        return chars()[var(65) + entry];
    }

    /** Field of the hero's unit record (unit 0): 0 HP, 1 MP, 3 max HP, 10 exp, 12 weapon. */
    static int hero(int field) {
        return (short) chars()[data(8) + field];
    }

    /** Skill id in slot n of the hero's skill list. */
    static int heroSkill(int slot) {
        return chars()[hero(11) + 1 + slot];
    }

    static int held(int item) {
        for (int slot = 0; slot < 120; slot++) {
            int entry = chars()[data(17) + slot];
            if ((entry & 0xFF) == item) {
                return entry >> 8;
            }
        }
        return 0;
    }

    static int money() {
        return var(5);
    }

    static int menuRow(int menu) {
        return ((int[][]) Phone.get(game(), "menuCursors"))[menu][0];
    }

    static int heroY() {
        return ((int[]) Phone.get(game(), "unitY"))[1];
    }

    static String message() {
        return (String) Phone.get(game(), "messageText");
    }

    private static int frame() {
        return Phone.getInt(game(), "frameTick");
    }

    static Phone.Condition stateIs(final int wanted) {
        return new Phone.Condition() {
            public boolean holds() {
                return state() == wanted;
            }
        };
    }

    static Phone.Condition varIs(final int index, final int wanted) {
        return new Phone.Condition() {
            public boolean holds() {
                return var(index) == wanted;
            }
        };
    }

    static void waitState(int wanted) {
        Phone.waitFor("state " + wanted + " (now " + state() + ")", stateIs(wanted));
    }

    /**
     * Presses the key until the condition holds. The game reads a key once, at its next frame,
     * and a key that comes while a frame is drawn is lost; a key the game went past for a few
     * frames without the condition coming true is pressed again.
     */
    static void press(int key, String what, Phone.Condition done) {
        for (int tries = 0; tries < 8; tries++) {
            Phone.press(key);
            int pressed = frame();
            long end = System.currentTimeMillis() + 20000;
            while (System.currentTimeMillis() < end && frame() - pressed < 6) {
                if (Phone.holds(done)) {
                    return;
                }
                Phone.sleep(20);
            }
            if (Phone.holds(done)) {
                return;
            }
        }
        throw new AssertionError("no " + what + " (state " + state() + ")");
    }

    static void pressTo(int key, int wanted) {
        press(key, "state " + wanted, stateIs(wanted));
    }

    /**
     * Moves the cursor of menu slot n to the row: 1 item lists, 2 skill lists, 3 box menus
     * (title, pause, choice, shop), 4 equipment list.
     */
    static void row(final int menu, final int wanted) {
        while (menuRow(menu) != wanted) {
            final int from = menuRow(menu);
            Phone.Condition moved = new Phone.Condition() {
                public boolean holds() {
                    return menuRow(menu) != from;
                }
            };
            press(from < wanted ? DOWN : UP, "row " + wanted + " of menu " + menu, moved);
        }
    }

    /** Waits for the field with the script idle in its loop (state 3 for a number of frames). */
    static void waitField() {
        waitState(3);
        int since = frame();
        long end = System.currentTimeMillis() + 20000;
        while (frame() - since < 10) {
            if (state() != 3) {
                waitState(3);
                since = frame();
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the field did not settle (state " + state() + ")");
            }
            Phone.sleep(20);
        }
    }

    /** From the start of the MIDlet to the title menu, answering yes to the sound. */
    static void boot() {
        Phone.start("srpg.save.MIDletApp", 240, 320);
        waitState(-1);
        pressTo(FIRE, 1);
        assertEquals("music on", 1, data(5));
        assertEquals("sound effects on", 1, data(6));
        // Any key skips a splash (1, 2, -2); each also ends by itself after 20 frames.
        while (state() != -3) {
            final int splash = state();
            press(FIRE, "the end of splash " + splash, new Phone.Condition() {
                public boolean holds() {
                    return state() != splash;
                }
            });
        }
        pressTo(FIRE, 31);
    }

    /** Title menu, New game: the hero stands on his start tile in the field. */
    static void newGame() {
        row(3, 0);
        pressTo(FIRE, 3);
        waitField();
        assertEquals(96, heroY());
    }

    /** The hero turns (a tap towards a unit beside him) and talks: the event's first page. */
    static void talk(final int key) {
        final int facing = key == LEFT ? 3 : key == RIGHT ? 4 : key == DOWN ? 2 : 1;
        press(key, "the hero facing " + facing, new Phone.Condition() {
            public boolean holds() {
                return ((byte[]) Phone.get(game(), "unitDirs"))[1] == facing;
            }
        });
        pressTo(FIRE, 28);
    }

    /** Moves the party menu's top bar (0 items ... 4 title) and opens the entry. */
    static void partyEntry(int entry, int wanted) {
        while (var(60) != entry) {
            press(RIGHT, "party menu entry " + entry, varIs(60, var(60) + 1));
        }
        pressTo(FIRE, wanted);
    }

    /** Presses the key until the game leaves the given state. */
    static void leave(int key, final int from) {
        press(key, "a state after " + from, new Phone.Condition() {
            public boolean holds() {
                return state() != from;
            }
        });
    }

    /** In the battle command menu (6), picks command n (0 attack ... 4 escape) and confirms. */
    static void command(int commandIndex) {
        waitState(6);
        while (var(62) != commandIndex) {
            press(RIGHT, "battle command " + commandIndex, varIs(62, (var(62) + 1) % 5));
        }
        leave(FIRE, 6);
    }

    /**
     * Gives the command at each of the party's turns (attack on the first enemy the cursor
     * shows) until the battle reaches the state; fails after a minute and a half.
     */
    static void fight(int commandIndex, int until) {
        long end = System.currentTimeMillis() + 90000;
        while (state() != until) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no state " + until + " (state " + state() + ")");
            }
            if (state() == 6) {
                command(commandIndex);
                if (commandIndex == 0) {
                    leave(FIRE, 8);
                }
            }
            Phone.sleep(20);
        }
    }
}
