/*
 * Checks the game's rules by calling its private methods through Phone.call on the running MIDlet.
 * It covers font frames and translations, the frame rate, the score table, fleet layout, the turn
 * rules for hits, misses and mines, and the computer's hunting. startUp sets screenState to 0
 * under the canvas lock, so each test can set fields and step shots itself under the same lock.
 * Where a test changes screenState it sets it back to 0. english restores language 0 and font
 * frame 0 after each test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, called on the running MIDlet while its frame loop idles. */
public class RulesTest {
    @BeforeClass
    public static void startUp() throws Exception {
        Phone.start();
        Phone.toMainMenu(0);
        synchronized (MainMidlet.canvas) {
            BattleshipGame.screenState = 0;
        }
    }

    @After
    public void english() throws Exception {
        Phone.call(BitmapFont.class, "setLangSuffix", 0);
        BitmapFont.setFrame(0);
    }

    /** What decodeResource makes of a text: glyph indices, last character first. */
    private static byte[] glyphs(String text, int charBase, int cyrillicOffset) throws Exception {
        // Windows-1251 gives one byte per character: ASCII below 128 and Cyrillic above.
        byte[] bytes = text.getBytes("windows-1251");
        byte[] result = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            byte b = bytes[bytes.length - 1 - i];
            // ASCII bytes lose charBase; Cyrillic bytes drop their top bit and lose
            // cyrillicOffset. With base 48 and offset 21, C (67) gives 19, and В (0xC2) gives 0x42
            // - 21 = 45.
            result[i] = (byte) (b >= 0 ? b - charBase : (b & 0x7F) - cyrillicOffset);
        }
        return result;
    }

    @Test
    public void fontFramesAndTranslationsInBothLanguages() throws Exception {
        BitmapFont.setFrame(0);
        // Frame 0 is the 6 by 8 font.
        assertEquals(6, BitmapFont.glyphWidth);
        assertEquals(8, BitmapFont.glyphHeight);
        byte[][] menu = BitmapFont.splitRecords("menu");
        assertEquals(7, menu.length);
        // Records come last first: CONTINUE, the top menu item, is record 6, and EXIT is record 0.
        assertArrayEquals(glyphs("CONTINUE", 48, 21), menu[6]);
        assertArrayEquals(glyphs("EXIT", 48, 21), menu[0]);

        // setLangSuffix 1 switches the same keys to Russian text.
        Phone.call(BitmapFont.class, "setLangSuffix", 1);
        assertArrayEquals(glyphs("ВЫХОД", 48, 21), BitmapFont.splitRecords("menu")[0]);
        assertArrayEquals(glyphs("ЗВУК: ВКЛ", 48, 21), BitmapFont.splitRecords("sound")[1]);
        // the small font: narrow glyphs get a pixel of spacing, Cyrillic has its own offset
        BitmapFont.setFrame(3);
        assertEquals(5, BitmapFont.glyphWidth);
        assertEquals(5, BitmapFont.glyphHeight);
        assertArrayEquals(glyphs("ОГОНЬ", 65, 38), BitmapFont.splitRecords("fire_select")[3]);
        // An unknown key gives null.
        assertEquals(null, BitmapFont.decodeResource("no_such_key"));
    }

    @Test
    public void theFrameLoopDrawsAboutTwentyFramesASecond() throws Exception {
        int before = Phone.gameInt("frameCounter");
        Thread.sleep(1000);
        int frames = Phone.gameInt("frameCounter") - before;
        // The upper bound of 22 allows slack over twenty frames; zero would mean the loop has
        // stopped.
        assertTrue(frames + " frames in a second", frames > 0 && frames <= 22);
    }

    @Test
    public void scoreTableStartsWithNineRecordsAndKeepsItsOrder() throws Exception {
        String[][] scores = ScoreStore.loadScores();
        assertEquals(9, scores.length);
        for (int i = 0; i < 9; i++) {
            assertEquals("AAA", scores[i][0]);
            assertEquals(String.valueOf(900 - 100 * i), scores[i][1]);
        }
        // A score equal to the lowest entry, 100, still qualifies; 99 does not.
        assertTrue(ScoreStore.isHighScore(100));
        assertFalse(ScoreStore.isHighScore(99));
        // TIE lands after the existing 600 and TOP at the head. With nine rows kept, 200 and 100
        // fall off, which leaves 300 last.
        ScoreStore.addScore("TIE", 600);
        ScoreStore.addScore("TOP", 1000);
        scores = ScoreStore.loadScores();
        assertEquals("TOP", scores[0][0]);
        assertEquals("600", scores[4][1]);
        assertEquals("TIE", scores[5][0]);
        assertEquals("300", scores[8][1]);
    }

    /** A small board: a two-cell ship at (1,1)-(2,1), a mine at (6,6), on each side. */
    private static int[][] smallFleet() {
        // Each row is a length, then column and row pairs; length 1 is a mine.
        return new int[][] { { 2, 1, 1, 2, 1 }, { 1, 6, 6 } };
    }

    private static void smallBoard() throws Exception {
        Phone.call("resetBoard");
        Phone.set("playerFleet", smallFleet());
        BattleshipGame.cpuFleet = smallFleet();
        Phone.set("slotCount", 2);
        // turnMode 1 gives the player the first shot.
        Phone.set("turnMode", 1);
    }

    /** Runs one shot's animation to its end, as the frame loop does. */
    private static void shoot(int col, int row, boolean player) throws Exception {
        Graphics g = Phone.graphics();
        do {
            // One call advances the shot by one frame, as the frame loop would, and the loop
            // repeats until animTick returns to 0.
            Phone.call("fireAt", col, row, player, g);
        } while (Phone.gameInt("animTick") != 0);
    }

    private static int cell(int col, int row) throws Exception {
        // Row-major index into cellState.
        return ((int[]) Phone.game("cellState"))[row * Phone.gameInt("mapWidth") + col];
    }

    @Test
    public void layoutPlacesTheWholeFleetApart() throws Exception {
        synchronized (MainMidlet.canvas) {
            Phone.call("resetBoard");
            // Retried because layoutFleet returns false when a layout attempt fails.
            while (!((Boolean) Phone.call("layoutFleet", 16, 8, 4, 2, 1, true)).booleanValue()) {
            }
            int[][] fleet = (int[][]) Phone.game("playerFleet");
            int[] perLength = new int[6];
            for (int[] ship : fleet) {
                // Counted by length: the expected counts run from 16 mines and 8 two-cell ships
                // down to 1 five-cell ship.
                perLength[ship[0] & 255]++;
                for (int[] other : fleet) {
                    // other != ship in the loop guard skips comparing a ship with itself.
                    for (int a = 1; a < ship.length && other != ship; a += 2) {
                        for (int b = 1; b < other.length; b += 2) {
                            // Cells of two ships may not be side by side (distance 1), but may
                            // touch diagonally (distance 2); a mine only may not share a cell.
                            int distance = Math.abs(ship[a] - other[b]) + Math.abs(ship[a + 1] - other[b + 1]);
                            assertTrue(distance >= ((ship[0] & 255) == 1 || (other[0] & 255) == 1 ? 1 : 2));
                        }
                    }
                }
            }
            assertArrayEquals(new int[] { 0, 16, 8, 4, 2, 1 }, perLength);
        }
    }

    @Test
    public void hitsKeepTheTurnMissesPassItAndSinkingTheLastShipWins() throws Exception {
        synchronized (MainMidlet.canvas) {
            smallBoard();
            shoot(1, 1, true);
            assertEquals(0x200, cell(1, 1) & 0x300);
            // A hit scores 25 and keeps the turn.
            assertEquals(25, Phone.gameInt("scoreMine"));
            assertEquals(1, Phone.gameInt("turnMode"));
            shoot(4, 4, true);
            assertEquals(0x100, cell(4, 4) & 0x300);
            // The nearest ship or mine to (4,4) is the mine at (6,6), 4 away, so the mark holds 4,
            // the value for distance 3 and more.
            assertEquals("distance 3 and more", 4 << 12, cell(4, 4) & 0xF000);
            assertEquals(2, Phone.gameInt("turnMode"));
            shoot(3, 1, false);
            assertEquals(1, cell(3, 1) & 3);
            // The computer's marks use the low bits: 1 for its miss, and the distance in bits 4 to
            // 7. (3,1) touches the ship cell (2,1), distance 1, which is stored as 2.
            assertEquals("distance 1", 2 << 4, cell(3, 1) & 0xF0);
            assertEquals(1, Phone.gameInt("turnMode"));
            shoot(2, 1, true);
            // Bit 512 of the first entry marks a sunk ship; the mine does not have to be hit, so
            // sinking the two-cell ship wins (screen 13).
            assertTrue("sunk", (BattleshipGame.cpuFleet[0][0] & 512) != 0);
            assertEquals(13, BattleshipGame.screenState);
            // Reset so the frame loop stays idle.
            BattleshipGame.screenState = 0;
        }
    }

    @Test
    public void aMineGivesTheOtherSideTwoShots() throws Exception {
        synchronized (MainMidlet.canvas) {
            smallBoard();
            shoot(6, 6, true);
            // messageKind 1 shows for the mine, which scores nothing and passes the turn.
            assertEquals(1, BattleshipGame.messageKind);
            assertEquals(0, Phone.gameInt("hitsMine"));
            assertEquals(0, Phone.gameInt("scoreMine"));
            assertEquals(2, Phone.gameInt("turnMode"));
            shoot(9, 9, false);
            // After a mine the computer gets two shots, so its first miss keeps turnMode at 2.
            assertEquals("the computer shoots again after a miss", 2, Phone.gameInt("turnMode"));
            shoot(10, 10, false);
            assertEquals(1, Phone.gameInt("turnMode"));
            // Both computer shots missed the small fleet, and screenState stays 0 because no side
            // has won.
            assertEquals(0, BattleshipGame.screenState);
        }
    }

    @Test
    public void theComputerHuntsAroundAHitThenAlongTheShip() throws Exception {
        synchronized (MainMidlet.canvas) {
            smallBoard();
            // A three-cell ship at (4,5)-(6,5) and a mine at (0,0) on the player's side.
            Phone.set("playerFleet", new int[][] { { 3, 4, 5, 5, 5, 6, 5 }, { 1, 0, 0 } });
            Phone.set("turnMode", 2);
            Phone.set("backScrollPos", 0);
            // turnPhase 1 with firstHit means the computer has one hit, at (5,5), to hunt around.
            Phone.set("turnPhase", 1);
            Phone.set("firstHitX", 5);
            Phone.set("firstHitY", 5);
            BattleshipGame.screenState = 4;
            // Rendering on screen 4 runs one frame of the computer's turn, which puts its next
            // target into lastX and lastY.
            BattleshipGame.render(Phone.graphics());
            int x = Phone.gameInt("lastX"), y = Phone.gameInt("lastY");
            assertEquals("next to the hit", 1, Math.abs(x - 5) + Math.abs(y - 5));

            // animTick is cleared so the next render picks a fresh target.
            Phone.set("animTick", 0);
            // A second hit at (4,5) makes the line horizontal, so the next shot goes on past (4,5)
            // to (3,5).
            Phone.set("turnPhase", 2);
            Phone.set("secondHitX", 4);
            Phone.set("secondHitY", 5);
            BattleshipGame.render(Phone.graphics());
            assertEquals("on along the line", 3, Phone.gameInt("lastX"));
            assertEquals(5, Phone.gameInt("lastY"));
            // Cleared again so no animation is left running when screenState returns to 0.
            Phone.set("animTick", 0);
            BattleshipGame.screenState = 0;
        }
    }
}
