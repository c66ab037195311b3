package game.savedata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Assume;
import org.junit.Test;

import testkit.Phone;

public class StartTest {
    @Test
    public void midletShowsSrpgCanvasAndStartsItsThread() {
        Phone.start("game.savedata.MIDletApp", 176, 208);
        assertTrue(Phone.current() instanceof SrpgCanvas);
        assertTrue(Phone.get(MIDletApp.instance, "thread") instanceof Thread);
        // A key pressed while the loading bar fills is dropped: the sound question waits for one.
        Phone.display().keyPressed(Play.FIRE);
        Phone.display().keyReleased(Play.FIRE);
        Assume.assumeTrue("pressed before the bar was full", Phone.getInt(Play.game(), "loadProgress") < 100);
        Play.waitState(62);
        Phone.sleep(500);
        assertEquals(62, Play.state());
    }
}
