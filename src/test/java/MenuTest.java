/*
 * Drives the main menu by key presses on the running MIDlet. It checks sound toggling, help
 * scrolling, the about screen, leaving and resuming a battle, and the exit confirmation. The tests
 * run in name order because each starts from the main menu (screen 3) that the one before left,
 * and test4 ends the MIDlet. choose is the shared path: it resets menuIndex to the top, steps down
 * and fires.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu's items, in the order a player meets them; EXIT ends the MIDlet, so it comes last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void startUp() throws Exception {
        Phone.start();
        Phone.toMainMenu(0);
    }

    private static void choose(int item) throws Exception {
        // Climbing to the top first makes the item count absolute, whatever item the previous test
        // left highlighted.
        while (Phone.gameInt("menuIndex") > 0) {
            Phone.press(Phone.UP);
        }
        for (int i = 0; i < item; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
    }

    @Test
    public void test1SoundFlipsItsLabelAndIsStored() throws Exception {
        byte[][] labels = (byte[][]) Phone.game("soundLines");
        assertTrue(GameView.soundOn);
        choose(2);
        assertFalse(GameView.soundOn);
        assertFalse(ScoreStore.isSoundEnabled());
        assertSame(labels[0], ((byte[][]) Phone.game("activeMenuLines"))[3]);
        // The cursor stays on the sound item, so this FIRE turns sound back on and the slot shows
        // the other line of soundLines, compared by identity.
        Phone.press(Phone.FIRE);
        assertTrue(ScoreStore.isSoundEnabled());
        assertSame(labels[1], ((byte[][]) Phone.game("activeMenuLines"))[3]);
    }

    @Test
    public void test2HelpScrollsAndAboutShowsTheVersion() throws Exception {
        choose(3);
        Phone.waitForScreen(8);
        // The scroll's limit is the help line count minus 9; pressing DOWN once more than that
        // checks that the limit is not passed.
        int last = ((byte[][]) Phone.game("helpLines")).length - 9;
        for (int i = 0; i <= last; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(last, Phone.gameInt("helpScroll"));
        Phone.press(Phone.UP);
        assertEquals(last - 1, Phone.gameInt("helpScroll"));
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(3);

        choose(4);
        Phone.waitForScreen(9);
        assertEquals("1:0:0", MainMidlet.version);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(3);
    }

    @Test
    public void test3BackAndPauseLeaveTheBattleAndContinueResumesIt() throws Exception {
        choose(0);
        Phone.waitForScreen(128);
        Phone.press(Phone.FIRE);
        Phone.startBattle();
        int[][] battle = BattleshipGame.cpuFleet;

        Phone.press(Phone.BACK);
        Phone.waitForScreen(3);
        // Once a battle is under way the menu gains a seventh line, CONTINUE, as item 0, which
        // resumes it.
        assertEquals(7, ((byte[][]) Phone.game("activeMenuLines")).length);
        choose(0);
        Phone.waitForScreen(4);
        // The same fleet array shows the battle resumed rather than restarted.
        assertSame(battle, BattleshipGame.cpuFleet);

        // Pausing the MIDlet also drops back to the menu and keeps the battle.
        MainMidlet.instance.pauseApp();
        Phone.waitForScreen(3);
        choose(0);
        Phone.waitForScreen(4);
        assertSame(battle, BattleshipGame.cpuFleet);
        Phone.press(Phone.BACK);
        Phone.waitForScreen(3);
    }

    @Test
    public void test4ExitAsksNoReturnsYesEnds() throws Exception {
        choose(6);
        Phone.waitForScreen(11);
        assertFalse(((Boolean) Phone.game("exitConfirmed")).booleanValue());
        // The confirmation opens on No, so FIRE returns to the menu; menuIndex is still 6, so the
        // next FIRE asks again.
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(3);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(11);
        // UP moves the choice to Yes.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the MIDlet to end", new Phone.Check() {
            public boolean ok() {
                return MainMidlet.instance == null;
            }
        });
        assertTrue(GameView.exitRequested);
    }
}
