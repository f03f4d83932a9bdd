/*
 * Plays online through the log-in form, with a socket-speaking second player. It covers sign-up
 * and log-in alerts, a full match to the win, resending a shot, an opponent leaving, and a quick
 * shutdown. test1 starts StandInServer on port 7707 in this JVM. The later tests depend on that
 * server and on bob, the Raw player that test2 creates and test3 reuses, which is why name order
 * is fixed. The MIDlet is driven by keys and by calling LoginForm's command handler, while Raw
 * writes the server's frames directly and waits for the frames the MIDlet's actions produce.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.Arrays;
import java.util.Objects;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Online play against the stand-in server run here, with a raw socket for the other player. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest {
    /**
     * Shared between tests: test2 logs bob in, and test3 awaits a resent shot on his socket.
     */
    private static Raw bob;

    @BeforeClass
    public static void startUp() throws Exception {
        Phone.start();
        Phone.toMainMenu(0);
    }

    private static Object login(String name) throws Exception {
        // Reads a static field of LoginForm by reflection, private ones included.
        return Phone.get(LoginForm.class, name);
    }

    private static Display display() {
        return Display.getDisplay(MainMidlet.instance);
    }

    /** Fills the form (unless nick is null) and invokes one of its commands as the phone does. */
    private static void command(String nick, String password, String command) throws Exception {
        if (nick != null) {
            ((TextField) login("nicknameField")).setString(nick);
            ((TextField) login("passwordField")).setString(password);
        }
        LoginForm form = (LoginForm) login("instance");
        // Passing the form itself as the displayable matches how the phone delivers a command.
        form.commandAction((Command) login(command), form);
    }

    private static String alert(String nick, String password, String command) throws Exception {
        // Remembered so that an alert already on display is not taken for the new one.
        final Displayable before = display().getCurrent();
        command(nick, password, command);
        Phone.waitFor("an alert", () -> display().getCurrent() instanceof Alert && display().getCurrent() != before);
        return ((Alert) display().getCurrent()).getString();
    }

    /** From the main menu or the NEW GAME choice: ONLINE opens the log-in form. */
    private static void openLoginForm() throws Exception {
        // Screen 3 is the main menu, where FIRE on item 0 opens the NEW GAME choice (screen 128).
        if (BattleshipGame.screenState == 3) {
            Phone.press(Phone.FIRE);
            Phone.waitForScreen(128);
        }
        // The choice starts on the computer when vsComputer is set; one DOWN reaches ONLINE.
        if (((Boolean) Phone.game("vsComputer")).booleanValue()) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.waitFor("the log-in form", () -> display().getCurrent() instanceof LoginForm);
    }

    private static int session() throws Exception {
        return ((Integer) login("sessionId")).intValue();
    }

    @Test
    public void test1LogInFormAlertsAndBack() throws Exception {
        openLoginForm();
        String blank = "The nickname or password can't be blank";
        // These checks run in the form before any connection: an empty nickname and a one-space
        // password both count as blank.
        assertEquals(blank, alert("", "pass1", "loginCommand"));
        assertEquals(blank, alert("alice", " ", "createCommand"));
        // No server is listening yet, so a valid entry fails to connect.
        assertTrue(alert("alice", "pass1", "loginCommand").startsWith("Error connecting"));

        Thread server = new Thread(() -> {
            try {
                StandInServer.main(new String[] { "7707" }); // serves until the JVM ends
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        });
        // A daemon thread, so the never-ending server does not keep the JVM alive after the tests.
        server.setDaemon(true);
        server.start();
        Phone.waitFor("the server", () -> {
            // Loops until a connection succeeds, which means the server socket is open; the probe
            // closes at once.
            try (Socket probe = new Socket("localhost", 7707)) {
                return true;
            } catch (IOException ex) {
                return false;
            }
        });
        // Registers bob directly and disconnects, so the duplicate and bad-password alerts below
        // have an account to hit.
        new Raw("bob", "pass2", ServerConnection.REGISTER).socket.close();
        assertEquals("Nickname must be at least 3 characters", alert("ab", "pass1", "createCommand"));
        assertEquals("Already registered, use login", alert("bob", "pass2", "createCommand"));
        assertEquals("Nickname is not registered", alert("nobody", "pass1", "loginCommand"));
        assertEquals("Password is not valid", alert("bob", "wrong", "loginCommand"));

        command(null, null, "backCommand");
        Phone.waitFor("the game's screen", () -> display().getCurrent() == MainMidlet.canvas);
        // Going back leaves online mode off.
        assertFalse(GameView.online);
    }

    /** Waits between frames for 1 (the MIDlet may fire), 2 (it waits for bob's shot) or -1 (the match is over). */
    private static int turn() throws Exception {
        final int[] turn = new int[1];
        Phone.waitFor("a turn", () -> {
            // Reading under the canvas lock gives a consistent snapshot between frames.
            synchronized (MainMidlet.canvas) {
                int mode = Phone.gameInt("turnMode");
                // Still means no animation, no reply waiting to be handled, and a finished scroll:
                // at backScrollMax on the MIDlet's turn, at 0 on bob's.
                boolean still = Phone.gameInt("animTick") == 0 && LoginForm.pendingReplies.empty()
                        && Phone.gameInt("backScrollPos") == (mode == 1 ? Phone.gameInt("backScrollMax") : 0);
                // Leaving screen 4 ends the match; otherwise 0 keeps the wait going while anything
                // still moves.
                turn[0] = BattleshipGame.screenState != 4 ? -1 : still ? mode : 0;
            }
            return turn[0] != 0;
        });
        return turn[0];
    }

    /** Aims at a cell of bob's sea and fires a plain shot by keys; the shot reaches bob. */
    private static void fire(int col, int row) throws Exception {
        boolean aiming;
        synchronized (MainMidlet.canvas) {
            Phone.set("centerX", col);
            Phone.set("centerY", row);
        }
        Phone.press(Phone.FIRE);
        synchronized (MainMidlet.canvas) { // hits earned: the weapon menu opens, its first item is the plain shot
            // Read under the lock because the frame loop sets it.
            aiming = ((Boolean) Phone.game("choosingWeapon")).booleanValue();
        }
        if (aiming) {
            Phone.press(Phone.FIRE);
        }
        // The packet is the column, the row, weapon kind 0 (plain) and the MIDlet's session byte.
        bob.await(ServerConnection.PACKET, new byte[] { (byte) col, (byte) row, 0, (byte) session() });
    }

    @Test
    public void test2MatchFromLogInToTheWinAndTheRecords() throws Exception {
        openLoginForm();
        command("alice", "pass1", "createCommand");
        // "0 : 0" is a fresh account's record, shown while the MIDlet waits on screen 128.
        Phone.waitFor("the wait for an opponent", () -> display().getCurrent() == MainMidlet.canvas && "0 : 0".equals(LoginForm.serverMessage));
        assertEquals(128, BattleshipGame.screenState);
        assertTrue(BattleshipGame.waitingForOpponent);
        assertNull(LoginForm.selectedName);

        bob = new Raw("bob", "pass2", ServerConnection.LOGIN);
        // COMMAND 3 records a win for bob, so his record reads 1 : 0 below.
        bob.send(ServerConnection.COMMAND, (byte) 3); // bob has won a match before
        // bob asks for alice's record with a template; {cw} and {cl} are filled in, giving the
        // "alice 1:0" awaited after the match.
        bob.send(ServerConnection.WATCH, "alice", "alice {cw}:{cl}");
        // alice joined first, so bob joins second and plays as session 0.
        bob.joinRoom();
        Phone.waitFor("the opponent and his record", () -> "bob".equals(LoginForm.selectedName) && "1 : 0".equals(LoginForm.serverMessage));

        Phone.startBattle();
        // The first row holds the sender's session, and the rest is its fleet, row for row.
        int[][] rows = (int[][]) bob.await(ServerConnection.ENTRIES, null);
        assertEquals(session(), rows[0][0]);
        assertArrayEquals((int[][]) Phone.game("playerFleet"), Arrays.copyOfRange(rows, 1, rows.length));
        // Each row is a length, then column and row pairs. The mines sit at column i % 10, row 10
        // + i / 10, which covers rows 10 to 12; for example, i = 23 gives (3, 12).
        int[][] his = new int[32][]; // a two-cell ship at (0,0)-(1,0), 30 mines on the bottom rows
        his[0] = new int[] { bob.session };
        his[1] = new int[] { 2, 0, 0, 1, 0 };
        for (int i = 0; i < 30; i++) {
            his[i + 2] = new int[] { 1, i % 10, 10 + i / 10 };
        }
        // The cast keeps the int[][] a single field; without it, varargs would spread its rows as
        // separate fields.
        bob.send(ServerConnection.ENTRIES, (Object) his);
        Phone.waitFor("bob's fleet", () -> LoginForm.opponentFleet != null);
        // The received fleet becomes the fleet the battle is played against.
        assertSame(LoginForm.opponentFleet, BattleshipGame.cpuFleet);
        assertArrayEquals(Arrays.copyOfRange(his, 1, his.length), LoginForm.opponentFleet);

        // the MIDlet misses until bob's plain shot, salvo, atom bomb and air strike (then plain shots while he
        // keeps the turn) have each landed on a fresh cell of its sea; then it sinks bob's ship
        final int[] cells = (int[]) Phone.game("cellState");
        // On the 13-wide board, misses start at cell 39 (row 3, column 0), clear of bob's ship in
        // row 0 and his mines in rows 10 to 12. Hits take cells 0 and 1, the ship itself.
        int kind = 0, miss = 3 * 13, hit = 0, turn;
        while ((turn = turn()) > 0) {
            if (turn == 1) {
                // kind counts bob's shots; until four have landed the MIDlet misses, which hands
                // the turn back.
                int cell = kind < 4 ? miss++ : hit++;
                fire(cell % 13, cell / 13);
            } else {
                int target = 0;
                // Finds the first cell of the MIDlet's sea not yet shot at, so each of bob's shots
                // lands fresh.
                while ((cells[target] & 3) != 0) {
                    target++;
                }
                final int cell = target;
                // Weapon kinds 0 to 3 are each used once, then plain shots follow.
                bob.send(ServerConnection.PACKET, new byte[] { (byte) (cell % 13), (byte) (cell / 13), (byte) (kind < 4 ? kind : 0), (byte) bob.session });
                // Waits for the mark, so the next turn() sees the shot's effect.
                Phone.waitFor("bob's shot of kind " + kind, () -> (cells[cell] & 3) != 0);
                kind++;
            }
        }
        assertEquals(13, BattleshipGame.screenState);
        // The record text comes from bob's template after the MIDlet reports the win.
        bob.await(ServerConnection.RECORD, "alice 1:0");
        // COMMAND 4 records a loss for bob, which the MIDlet shows as his record 1 : 1.
        bob.send(ServerConnection.COMMAND, (byte) 4); // bob's phone reports his loss
        Phone.waitFor("bob's record on the MIDlet", () -> "1 : 1".equals(LoginForm.serverMessage));
    }

    @Test
    public void test3AShotReportedNotSentIsSentAgain() throws Exception {
        byte[] shot = { 5, 6, 0, (byte) session() };
        // pendingData is private and holds a sent shot until the server answers with SENT.
        Field pending = LoginForm.class.getDeclaredField("pendingData");
        pending.setAccessible(true);
        pending.set(null, shot); // a shot waiting for its SENT, which the library reports as not sent
        // Posting STATE 1 to the form runs its not-sent path, which resends pendingData.
        Dispatcher.post((LoginForm) login("instance"), Dispatcher.STATE, 1, null);
        bob.await(ServerConnection.PACKET, shot);
        Phone.waitFor("the server's SENT", () -> login("pendingData") == null);
    }

    @Test
    public void test4OpponentLeavingEndsTheMatch() throws Exception {
        Phone.waitFor("the end screen", () -> Phone.gameInt("menuSlideTick") == Phone.gameInt("menuSlideMax"));
        // Up to five presses cover the name entry and the score table; the loop stops as soon as
        // the menu is back.
        for (int i = 0; i < 5 && BattleshipGame.screenState != 3; i++) {
            Phone.press(Phone.FIRE); // a high score (bob's hits count in the combo) asks for a name, then shows the table
        }
        Phone.waitForScreen(3);
        openLoginForm();
        // Null leaves the fields as they were filled in test2.
        command(null, null, "loginCommand"); // the form remembers alice
        Phone.waitFor("alice's record", () -> LoginForm.serverMessage != null);
        // Still 1 : 0, because starting another match sends no record update.
        assertEquals("the won match counted once, NEW GAME after it reports nothing", "1 : 0", LoginForm.serverMessage);
        Raw carol = new Raw("carol", "pass3", ServerConnection.REGISTER);
        carol.joinRoom();
        Phone.startBattle();
        int[][] rows = (int[][]) carol.await(ServerConnection.ENTRIES, null);
        // Echoes alice's fleet back as carol's, with only the session changed.
        rows[0][0] = carol.session; // a whole fleet: alice's layout
        carol.send(ServerConnection.ENTRIES, (Object) rows);
        Phone.waitFor("carol's fleet", () -> LoginForm.opponentFleet != null);

        // Closing carol's socket makes the server tell the MIDlet that its opponent left.
        carol.socket.close();
        boolean left = false; // the message shows for 30 frames, some 40 ms
        // The message lasts only about 40 ms, so it is polled every millisecond, for up to 20 s,
        // until the menu returns.
        for (long end = System.currentTimeMillis() + 20000; BattleshipGame.screenState != 3 && System.currentTimeMillis() < end; Thread.sleep(1)) {
            left |= BattleshipGame.messageKind == 3;
        }
        assertTrue("the left message", left);
        assertEquals(3, BattleshipGame.screenState);
        assertFalse(GameView.online);
        assertNull(LoginForm.selectedName);
        assertNull(LoginForm.opponentFleet);
    }

    @Test
    public void test5ShutdownReturnsOnceBothCloseCallbacksArrive() throws Exception {
        // Kept so that a new roster object shows log-in reached the room.
        final Object roster = login("roster");
        openLoginForm();
        command(null, null, "loginCommand");
        Phone.waitFor("the room", () -> login("roster") != roster && display().getCurrent() == MainMidlet.canvas);
        long start = System.currentTimeMillis();
        // Pressed and released directly rather than through press(), so the time measured covers
        // only the shutdown.
        MainMidlet.canvas.keyPressed(Phone.BACK); // leaves the wait for an opponent
        Phone.waitFor("the menu", () -> BattleshipGame.screenState != 128);
        long took = System.currentTimeMillis() - start;
        MainMidlet.canvas.keyReleased(Phone.BACK);
        assertTrue("shutdown took " + took + " ms", took < 2000);
        // closedFlags 3 means both close callbacks were recorded.
        assertEquals(3, login("closedFlags"));
        Phone.waitForScreen(3);
    }

    /** The other player: a socket speaking the stand-in server's frames (see ServerConnection). */
    static final class Raw {
        final Socket socket;
        final DataInputStream in;
        final DataOutputStream out;
        int session;

        Raw(String nick, String password, byte how) throws IOException {
            socket = new Socket("localhost", 7707);
            // A 20 s read timeout turns a missing frame into an exception instead of a hang.
            socket.setSoTimeout(20000);
            in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());
            // how is REGISTER or LOGIN; either is answered with REPLY, and code 0 is awaited.
            send(how, nick, password);
            await(ServerConnection.REPLY, 0);
        }

        /** Joins a room of two; the first in plays as session 1, the second as 0 (as LoginForm does). */
        void joinRoom() throws IOException {
            send(ServerConnection.JOIN, 2, "AquaStrike");
            // Two names already in the room mean this player is second, so session 0; otherwise 1.
            session = ((String[]) await(ServerConnection.ROOM, null)).length == 2 ? 0 : 1;
            // FULL follows once both players are in.
            await(ServerConnection.FULL, null);
        }

        void send(byte command, Object... fields) throws IOException {
            // A frame is the command byte, then each field: a Byte as one byte, an Integer as
            // four, and a String in writeUTF form.
            out.writeByte(command);
            for (Object field : fields) {
                if (field instanceof Byte) {
                    out.writeByte((Byte) field);
                } else if (field instanceof Integer) {
                    out.writeInt((Integer) field);
                } else if (field instanceof String) {
                    out.writeUTF((String) field);
                } else if (field instanceof byte[]) {
                    // A byte[] is written as its length, then its bytes.
                    out.writeInt(((byte[]) field).length);
                    out.write((byte[]) field);
                } else {
                    // Any other field is taken as an int[][]: the row count, then each row's
                    // length and values.
                    out.writeInt(((int[][]) field).length);
                    for (int[] row : (int[][]) field) {
                        out.writeInt(row.length);
                        for (int value : row) {
                            out.writeInt(value);
                        }
                    }
                }
            }
            // Flushed per frame, so the server gets it at once.
            out.flush();
        }

        /** Reads up to the next frame with this command and, unless null, this field (a code, names, text, fleet or packet). */
        Object await(int command, Object expected) throws IOException {
            while (true) {
                // Each frame is read whole even when it is not the one awaited, so the stream
                // stays aligned on frame starts.
                int got = in.readByte();
                Object field = null;
                if (got == ServerConnection.REPLY) {
                    in.readByte();
                    // REPLY's code is the field; the byte before it and the text after it are
                    // skipped.
                    field = in.readInt();
                    in.readUTF();
                } else if (got == ServerConnection.ROOM) {
                    // The boolean and int before the names are read and dropped.
                    in.readBoolean();
                    in.readInt();
                    String[] names = new String[in.readInt()];
                    for (int i = 0; i < names.length; i++) {
                        names[i] = in.readUTF();
                    }
                    field = names;
                } else if (got == ServerConnection.SENT) {
                    // SENT carries one byte and no field.
                    in.readByte();
                } else if (got == ServerConnection.RECORD) {
                    field = in.readUTF();
                } else if (got == ServerConnection.ENTRIES) {
                    int[][] rows = new int[in.readInt()][];
                    for (int r = 0; r < rows.length; r++) {
                        rows[r] = new int[in.readInt()];
                        for (int x = 0; x < rows[r].length; x++) {
                            rows[r][x] = in.readInt();
                        }
                    }
                    field = rows;
                } else if (got == ServerConnection.PACKET) {
                    in.readFully((byte[]) (field = new byte[in.readInt()]));
                }
                // Objects.deepEquals compares arrays by content, so expected packets and fleets
                // match element by element; any other frame is dropped and reading goes on.
                if (got == command && (expected == null || Objects.deepEquals(expected, field))) {
                    return field;
                }
            }
        }
    }
}
