package srpg.save;

import static org.junit.Assert.assertEquals;
import static srpg.save.GamePlay.BACK;
import static srpg.save.GamePlay.FIRE;
import static srpg.save.GamePlay.POTION;
import static srpg.save.GamePlay.RIGHT;
import static srpg.save.GamePlay.STAR;
import static srpg.save.GamePlay.SWORD;
import static srpg.save.GamePlay.held;
import static srpg.save.GamePlay.hero;
import static srpg.save.GamePlay.money;
import static srpg.save.GamePlay.press;
import static srpg.save.GamePlay.pressTo;
import static srpg.save.GamePlay.row;
import static srpg.save.GamePlay.state;
import static srpg.save.GamePlay.talk;
import static srpg.save.GamePlay.varIs;


import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import testkit.Phone;

/**
 * The party menu's entries other than skills (BattleTest casts Heal), the shop, and the end of
 * the game at the gate. The cases run in name order, each from where the last one left the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuShopTest {

    @Test
    public void a_partyMenuItemsUseAPotion() {
        GamePlay.boot();
        GamePlay.newGame();
        pressTo(STAR, 57);
        GamePlay.partyEntry(0, 9);
        // The sword is no item to use: picking it does nothing.
        row(1, 1);
        Phone.press(FIRE);
        Phone.sleep(300);
        assertEquals(9, state());
        row(1, 0);
        pressTo(FIRE, 13);
        press(FIRE, "the potion used", new Phone.Condition() {
            public boolean holds() {
                return held(POTION) == 2;
            }
        });
        pressTo(BACK, 9);
        pressTo(BACK, 57);
    }

    @Test
    public void b_partyMenuEquipmentTakesTheSword() {
        GamePlay.partyEntry(2, 53);
        pressTo(FIRE, 58);
        pressTo(FIRE, 7);
        row(4, 1);
        pressTo(FIRE, 58);
        assertEquals("weapon", SWORD, hero(12));
        assertEquals(0, held(SWORD));
        pressTo(BACK, 53);
        pressTo(BACK, 57);
    }

    @Test
    public void c_partyMenuStatusAndTitle() {
        GamePlay.partyEntry(3, 53);
        pressTo(FIRE, 30);
        pressTo(BACK, 53);
        pressTo(BACK, 57);
        GamePlay.partyEntry(4, 59);
        pressTo(BACK, 57);
        pressTo(BACK, 3);
    }

    @Test
    public void d_shopSellsThenBuys() {
        GamePlay.waitField();
        talk(RIGHT);
        pressTo(FIRE, 44);
        // With no money every item in the buy list is greyed: picking one does nothing.
        pressTo(FIRE, 45);
        Phone.press(FIRE);
        Phone.sleep(300);
        assertEquals(45, state());
        pressTo(BACK, 44);

        row(3, 1);
        pressTo(FIRE, 47);
        pressTo(FIRE, 48);
        press(RIGHT, "two to sell", varIs(3, 2));
        pressTo(FIRE, 47);
        assertEquals(10, money());
        assertEquals(0, held(POTION));
        pressTo(BACK, 44);

        row(3, 0);
        pressTo(FIRE, 45);
        pressTo(FIRE, 46);
        pressTo(FIRE, 45);
        assertEquals(0, money());
        assertEquals(1, held(POTION));
        pressTo(BACK, 44);
        row(3, 2);
        pressTo(FIRE, 28);
        pressTo(FIRE, 3);
    }
}
