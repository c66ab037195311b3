package game.savedata;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import testkit.Phone;

/**
 * What the game.savedata tests share: its keys, the way to its screens, and reads of what
 * SrpgCanvas holds (its state, the header values and records of the data table, money).
 */
final class Play {
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    /** The right soft key: back, and talk or examine on the map. */
    static final int BACK = -7;
    static final int STAR = 42;

    /** Unit record 0, the hero; item 1 is the potion, item 2 the sword. */
    static final int HERO = 0;
    static final int POTION = 1;
    static final int SWORD = 2;

    private Play() {
    }

    static SrpgCanvas game() {
        return (SrpgCanvas) Phone.get(MIDletApp.instance, "engine");
    }

    static int state() {
        return game().state;
    }

    static void waitState(final int state) {
        Phone.waitFor("state " + state + " (now " + state() + ")", new Phone.Condition() {
            public boolean holds() {
                return state() == state;
            }
        });
    }

    /** Presses a key and waits until the game is in the given state. */
    static void press(int key, int state) {
        Phone.press(key);
        waitState(state);
    }

    static int[] vars() {
        return (int[]) Phone.get(game(), "gameVars");
    }

    static char[] table() {
        return (char[]) Phone.get(game(), "dataTable");
    }

    /** A header value of the data table (readGameData). */
    static int header(int entry) {
        return table()[vars()[65] + entry];
    }

    static int unitField(int unit, int field) {
        return (short) table()[header(8) + unit * 17 + field];
    }

    static int money() {
        return vars()[5];
    }

    /** How many of an item the inventory holds. */
    static int count(int item) {
        char[] chars = table();
        for (int i = header(17); chars[i] != 0; i++) {
            if ((chars[i] & 0xff) == item) {
                return chars[i] >> 8;
            }
        }
        return 0;
    }

    /** Whether the unit's skill list has the skill learned (its entry's level byte is 0). */
    static boolean knows(int unit, int skill) {
        char[] chars = table();
        int list = unitField(unit, 11);
        for (int i = 1; i <= chars[list]; i++) {
            if (chars[list + i] == skill) {
                return true;
            }
        }
        return false;
    }

    static int heroX() {
        return ((int[]) Phone.get(game(), "unitX"))[1];
    }

    static int heroY() {
        return ((int[]) Phone.get(game(), "unitY"))[1];
    }

    /** The unit table of a battle: slot s of field block b is unitStats[b + s]. */
    static int battle(int index) {
        return ((int[]) Phone.get(game(), "unitStats"))[index];
    }

    /** Starts the MIDlet and answers the sound question, skips the splashes: title menu. */
    static void toTitleMenu() {
        Phone.start("game.savedata.MIDletApp", 176, 208);
        waitState(62);
        press(FIRE, 1);
        press(FIRE, 2);
        press(FIRE, 60);
        press(FIRE, 33);
        press(FIRE, 31);
    }

    /** Moves the cursor of the box menu on screen (runMenu type 3) to an item. */
    static void select(final int item) {
        final int[] cursor = ((int[][]) Phone.get(game(), "menuCursors"))[3];
        while (cursor[0] != item) {
            final int from = cursor[0];
            Phone.press(from < item ? DOWN : UP);
            Phone.waitFor("the menu cursor to move from " + from, new Phone.Condition() {
                public boolean holds() {
                    return cursor[0] != from;
                }
            });
        }
    }

    /** Chooses an item of the box menu on screen and waits for the state it leads to. */
    static void choose(int item, int state) {
        select(item);
        press(FIRE, state);
    }

    static void waitHeader(final int entry, final int value) {
        Phone.waitFor("header " + entry + " = " + value, new Phone.Condition() {
            public boolean holds() {
                return header(entry) == value;
            }
        });
    }

    static void waitCount(final int item, final int value) {
        Phone.waitFor(value + " of item " + item, new Phone.Condition() {
            public boolean holds() {
                return count(item) == value;
            }
        });
    }

    /** Title menu: New game, onto the map at the hero's start tile once it has faded in. */
    static void newGame() {
        choose(0, 3);
        Phone.waitFor("the map faded in, the hero on his start tile", new Phone.Condition() {
            public boolean holds() {
                return header(20) == 1 && state() == 3 && heroX() == 96 && heroY() == 96;
            }
        });
    }

    /** On the map: turns the hero to a neighbour (he can't step there) and talks. */
    static void talkTo(int direction) {
        Phone.press(direction);
        press(BACK, 28);
    }

    /** Shows another screen for a moment, as the phone does for a call, then the game again. */
    static void interrupt() {
        final Displayable game = Phone.current();
        final Form call = new Form("call");
        Phone.display().setCurrent(call);
        Phone.waitFor("the call on the screen", new Phone.Condition() {
            public boolean holds() {
                return Phone.current() == call;
            }
        });
        Phone.display().setCurrent(game);
        Phone.waitFor("the game on the screen again", new Phone.Condition() {
            public boolean holds() {
                return Phone.current() == game;
            }
        });
    }

    /** Waits for the party command bar of a battle (state 6, the hero's turn). */
    static void waitTurn() {
        Phone.waitFor("the hero's turn or the battle's end", new Phone.Condition() {
            public boolean holds() {
                int current = state();
                return current == 6 || current == 37 || current == 50;
            }
        });
    }

    /** In the command bar: moves the cursor to a command (0 attack .. 4 escape). */
    static void command(final int index) {
        while (vars()[62] != index) {
            final int from = vars()[62];
            Phone.press(index == 4 ? LEFT : RIGHT);
            Phone.waitFor("the command cursor to move from " + from, new Phone.Condition() {
                public boolean holds() {
                    return vars()[62] != from;
                }
            });
        }
    }
}
