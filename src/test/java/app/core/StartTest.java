package app.core;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void musicPromptLeadsToMainMenu() throws Exception {
        Phone.start();
        assertTrue((Boolean) Phone.get("app.core.GameCanvas", "soundEnabled"));
    }
}
