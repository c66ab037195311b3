/*
 * Starts the MIDlet, checks that its GameSession is the current screen and its loop thread exists,
 * then sends FIRE during loading and checks that the sound question (state -1) still waits.
 */
package srpg.save;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Assume;
import org.junit.Test;

import testkit.Phone;

public class StartTest {
    @Test
    public void midletShowsGameSessionAndStartsItsThread() {
        Phone.start("srpg.save.MIDletApp", 240, 320);
        assertTrue(Phone.current() instanceof GameSession);
        assertTrue(Phone.get(MIDletApp.instance, "thread") instanceof Thread);
        // A key pressed while the loading bar fills is dropped: the sound question waits for one.
        Phone.display().keyPressed(GamePlay.FIRE);
        Phone.display().keyReleased(GamePlay.FIRE);
        // Skips the rest when loading was already done at the press, as a key then could rightly
        // answer the question.
        Assume.assumeTrue("pressed before the bar was full", Phone.getInt(GamePlay.game(), "loadProgress") < 100);
        GamePlay.waitState(-1);
        Phone.sleep(500);
        assertEquals(-1, GamePlay.state());
    }
}
