/*
 * Plays a whole game against the computer by keys: NEW GAME, the fleet box, one miss and the
 * computer's reply, then hits on every ship until the win screen and the name entry. The tests
 * share one battle and run in name order, each picking up the screen the previous one left. fireAt
 * and moveCursor drive the canvas directly, then poll the game's static fields through Phone's
 * reflection until the frame loop has acted.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One player against the computer, from NEW GAME to the high-score table. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnePlayerTest {
    @BeforeClass
    public static void startUp() throws Exception {
        Phone.start();
        Phone.toMainMenu(0);
    }

    private static void waitForPlayersTurn() throws Exception {
        Phone.waitFor("the player's turn", new Phone.Check() {
            public boolean ok() throws Exception {
                // All three must hold, because turnMode is already 1 while the shot animation or
                // the scroll to backScrollMax is still running.
                return Phone.gameInt("turnMode") == 1 && Phone.gameInt("animTick") == 0
                        && Phone.gameInt("backScrollPos") == Phone.gameInt("backScrollMax");
            }
        });
    }

    /** Puts the cursor on a cell of the computer's board and fires by keys; returns that cell's state once marked. */
    private static int fireAt(int col, int row) throws Exception {
        waitForPlayersTurn();
        // Row-major index: on a 13-wide board, column 2 of row 1 is cell 15.
        final int cell = row * Phone.gameInt("mapWidth") + col;
        // Both coordinates change under the canvas lock, so no frame sees one moved and not the
        // other.
        synchronized (MainMidlet.canvas) {
            Phone.set("centerX", col);
            Phone.set("centerY", row);
        }
        Phone.press(Phone.FIRE);
        if (((Boolean) Phone.game("choosingWeapon")).booleanValue()) {
            // hits earned: the weapon menu opens, its first item is the plain shot
            Phone.press(Phone.DOWN);
            // DOWN then UP shows that the menu moves, and leaves the plain shot selected.
            assertEquals(1, Phone.gameInt("fireSelectIdx"));
            Phone.press(Phone.UP);
            Phone.press(Phone.FIRE);
        }
        Phone.waitFor("the shot and its mark", new Phone.Check() {
            public boolean ok() throws Exception {
                // The top four bits stay zero until the player's shot has marked the cell.
                return (((int[]) Phone.game("cellState"))[cell] & 0xF000) != 0;
            }
        });
        return ((int[]) Phone.game("cellState"))[cell];
    }

    @Test
    public void test1FleetBoxShufflesAndStartsTheBattle() throws Exception {
        // menuIndex 0 is NEW GAME; the next FIRE keeps the computer as the opponent and opens the
        // fleet box (screen 7).
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(128);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(7);
        int[][] fleet = (int[][]) Phone.game("playerFleet");
        // The fleet box's first item shuffles, so a new array replaces the fleet.
        Phone.press(Phone.FIRE);
        assertNotSame("shuffle lays the fleet out anew", fleet, Phone.game("playerFleet"));
        Phone.startBattle();

        // RADAR flips showFleet on each press.
        Phone.press(Phone.RADAR);
        assertFalse(BattleshipGame.showFleet);
        Phone.press(Phone.RADAR);
        assertTrue(BattleshipGame.showFleet);
    }

    /** Where the battle cursor's cell is drawn. */
    private static int[] cursor() throws Exception {
        // cellX and cellY hold each cell's drawing position, so the cursor is tracked on screen
        // rather than by grid numbers.
        int cell = Phone.gameInt("centerY") * Phone.gameInt("mapWidth") + Phone.gameInt("centerX");
        return new int[] { ((int[]) Phone.game("cellX"))[cell], ((int[]) Phone.game("cellY"))[cell] };
    }

    /** Holds a key until the cursor leaves its cell, then lets it go; returns where the cursor is drawn now. */
    private static int[] moveCursor(int key) throws Exception {
        // One press may not move the cursor within a frame, so the key is held until the drawn
        // position changes.
        final int[] from = cursor();
        MainMidlet.canvas.keyPressed(key);
        Phone.waitFor("the cursor to move", new Phone.Check() {
            public boolean ok() throws Exception {
                return !Arrays.equals(from, cursor());
            }
        });
        MainMidlet.canvas.keyReleased(key);
        return cursor();
    }

    @Test
    public void test2UpMovesTheCursorUpTheScreenAndDownDown() throws Exception {
        waitForPlayersTurn();
        int[] start = cursor();
        int[] up = moveCursor(Phone.UP);
        assertEquals(start[0], up[0]);
        assertTrue("drawn higher", up[1] < start[1]);
        assertTrue("drawn lower", moveCursor(Phone.DOWN)[1] > up[1]);
    }

    @Test
    public void test3BattleToTheWinScreen() throws Exception {
        // a miss leaves a distance mark and hands the turn to the computer, which fires back
        int[][] cpuFleet = BattleshipGame.cpuFleet;
        int width = Phone.gameInt("mapWidth");
        int empty = 0;
        // Scans cells in row-major order, where cell k is column k % width and row k / width,
        // until one holds no ship or mine.
        while (isShipCell(cpuFleet, empty % width, empty / width)) {
            empty++;
        }
        int state = fireAt(empty % width, empty / width);
        // Bits 0x300 are 0x100 for a miss and 0x200 for a hit; the top four bits carry the
        // distance mark.
        assertEquals(0x100, state & 0x300);
        assertTrue("distance mark", (state & 0xF000) > 0x1000);
        waitForPlayersTurn();
        int computerShots = 0;
        for (int cellState : (int[]) Phone.game("cellState")) {
            // The low two bits of a cell are set by the computer's shots on the player's sea.
            computerShots += (cellState & 3) != 0 ? 1 : 0;
        }
        assertTrue(computerShots > 0);

        // then every ship but the mines: each hit keeps the turn
        for (int[] ship : cpuFleet) {
            // The low byte of a ship's first entry is its length; length 1 is a mine, which is
            // skipped because a mine hands over the turn.
            if ((ship[0] & 255) > 1) {
                // After the first entry come column and row pairs, one per cell.
                for (int pos = 1; pos < ship.length; pos += 2) {
                    assertEquals(0x200, fireAt(ship[pos], ship[pos + 1]) & 0x300);
                }
            }
        }
        Phone.waitForScreen(13);
    }

    /**
     * Mines count as ship cells here, so the first shot misses everything.
     */
    private static boolean isShipCell(int[][] fleet, int col, int row) {
        for (int[] ship : fleet) {
            for (int pos = 1; pos < ship.length; pos += 2) {
                if (ship[pos] == col && ship[pos + 1] == row) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void test4WinningScoreIsNamedSavedAndShownInScores() throws Exception {
        // Read before the name entry, while the win screen still holds the final score.
        final int score = Phone.gameInt("scoreMine");
        Phone.waitFor("the name entry", new Phone.Check() {
            public boolean ok() throws Exception {
                return ((Boolean) Phone.game("isHighScore")).booleanValue() && Phone.gameInt("menuSlideTick") == Phone.gameInt("menuSlideMax");
            }
        });
        // UP turns the first letter from A to Z, RIGHT moves to the second letter, and DOWN turns
        // it to B, so the name saved is ZBA.
        Phone.press(Phone.UP);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(10);
        String[][] scores = ScoreStore.loadScores();
        // The new score tops the table and pushes the 900 entry to second place.
        assertEquals("ZBA", scores[0][0]);
        assertEquals(String.valueOf(score), scores[0][1]);
        assertEquals("900", scores[1][1]);
        assertTrue(Phone.game("scoreRows") != null);
    }
}
