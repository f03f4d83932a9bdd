import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void loadsChoosesRussianAndReachesTheMainMenu() throws Exception {
        Phone.start();
        assertEquals(0, ResourceLoader.pending);
        // Choice 1 must select the ".ru" suffix, as the next assertion checks.
        Phone.toMainMenu(1);
        assertEquals(".ru", Phone.get(BitmapFont.class, "langSuffix"));
        assertEquals(3, BattleshipGame.screenState);
        // the menu shows its six items (CONTINUE only once a battle runs), in Russian glyphs (0xC0 and up)
        byte[][] lines = (byte[][]) Phone.game("activeMenuLines");
        assertEquals(6, lines.length);
        // The expected last byte works out as (0xC2 & 0x7F) - 21 = 66 - 21 = 45.
        assertEquals((0xC2 & 0x7F) - 21, lines[0][lines[0].length - 1]);
    }
}
