package srpg.save;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import testkit.Phone;

public class StartTest {
    @Test
    public void midletShowsGameSessionAndStartsItsThread() {
        Phone.start("srpg.save.MIDletApp", 240, 320);
        assertTrue(Phone.current() instanceof GameSession);
        assertTrue(Phone.get(MIDletApp.instance, "thread") instanceof Thread);
    }
}
