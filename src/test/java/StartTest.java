import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {

    @Test
    public void logoThenIntroThenMenu() throws Exception {
        Emulator.start();
        Emulator.waitFor("the menu", 15000, () -> Emulator.state() == GameMIDlet.MENU);
    }
}
