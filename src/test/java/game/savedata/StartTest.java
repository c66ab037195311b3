package game.savedata;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import testkit.Phone;

public class StartTest {
    @Test
    public void midletShowsSrpgCanvasAndStartsItsThread() {
        Phone.start("game.savedata.MIDletApp", 176, 208);
        assertTrue(Phone.current() instanceof SrpgCanvas);
        assertTrue(Phone.get(MIDletApp.instance, "thread") instanceof Thread);
    }
}
