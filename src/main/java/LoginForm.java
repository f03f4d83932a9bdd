/*
 * Drives the online log-in screen and the network side of a match, using static state shared with
 * one form instance. Login and Create read the nickname and password, open a ServerConnection
 * through connect() and send a login or register request. The form passes itself to that
 * connection, and its handle and flag methods take the replies. On success onLoginSuccess saves
 * the credentials, announces the name and shows the game canvas. Game code sends its fleet and
 * moves through sendFleet and sendPacket, and reads opponentFleet and pendingReplies. pollUpdate
 * must be called regularly, and shutdown closes both links.
 */
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public final class LoginForm extends Form implements CommandListener {

    /**
     * Set by the constructor and used by every static helper that edits the form, so a LoginForm
     * must exist before showLogin or commandAction runs.
     */
    private static LoginForm instance;

    /**
     * Built once by connect() and reused by later logins; shutdown closes it but keeps the
     * reference.
     */
    static ServerConnection connection;
    /**
     * Filled only when a list reply of type 0 arrives; sendFleet, queuePacket and response 5 use
     * it without a null check.
     */
    private static NameList roster;
    /**
     * registering is true only between a create-account request and its response 50, so a 50 that
     * arrives during a plain login is ignored.
     */
    private static boolean registering = false, loggedIn = false;
    /**
     * Counts polls while a connection exists; the opponent status check runs only when its low
     * three bits are zero.
     */
    private static int tick;

    private static TextField nicknameField = new TextField("Nickname", "", 10, TextField.ANY),
            passwordField = new TextField("Password", "", 10, TextField.PASSWORD);

    private static StringItem waitItem = new StringItem("please wait", "");

    private static Command loginCommand = new Command("Login", Command.OK, 1),
            createCommand = new Command("Create account", Command.OK, 2),
            backCommand = new Command("Back", Command.EXIT, 1);

    /**
     * Four frames cycled by pollUpdate; masking the index with 3 wraps it without a bound check.
     */
    private static byte[] spinner = new byte[]{'|', '/', '-', '\\'};
    private static int spinnerIndex;
    /**
     * busy is true while a request is pending and blocks repeat presses; waitItemIndex is -1
     * whenever the wait item is not on the form.
     */
    private static boolean busy;
    private static int waitItemIndex = -1;

    /**
     * The last packet handed to the roster, kept so it can be resent; queuePacket waits while it
     * is set, and handleStateChange(0) clears it.
     */
    private static byte[] pendingData;
    /**
     * Holds 4-byte packets whose session byte differs from ours, pushed by handleResponse;
     * shutdown empties it.
     */
    static final Stack pendingReplies = new Stack();

    /**
     * Set to 1 by onLoginSuccess and to 0 when response 5 resets the session. It is written into
     * the fourth byte of each packet and the first fleet entry, so our own echoes can be told
     * apart.
     */
    private static int sessionId;
    static String selectedName = null;
    // bit 1: connection closed, bit 2: roster closed
    private static int closedFlags;
    /**
     * Holds the first string of a type 0 message; sendName and shutdown clear it.
     */
    static String serverMessage = null;
    /**
     * Chooses in handleStateChange whether a reconnect resends the fleet or the last packet.
     */
    private static boolean connected = false;
    /**
     * The last fleet Vector built by sendFleet, resent when sendFleet gets null rows.
     */
    private static Vector pendingEntries;
    /**
     * Stays null until response 8 delivers a fleet from another session; after that, response 8 is
     * read as a move packet.
     */
    static int[][] opponentFleet;

    /**
     * Stores itself in the static instance and listens to its own commands; fields and commands
     * are added later by showLogin.
     */
    public LoginForm() {

        super("Online log in");

        instance = this;

        setCommandListener(this);
    }

    /**
     * Bit 1 marks the connection as closed, ending that part of shutdown's wait; the reason is not
     * used.
     */
    public final void setReadyFlag(int reason) {
        closedFlags |= 1;
    }

    /**
     * Bit 2 marks the roster as closed for shutdown's wait loop; the reason is not used.
     */
    public final void setDoneFlag(int reason) {
        closedFlags |= 2;
    }

    /**
     * Every result first removes the wait item. Type 0 with result 0 finishes the login, while
     * type 0 with any other result does nothing more. Other types show an alert, for example 103
     * shows "Password is not valid". Codes not listed show "Unknown error".
     */
    public final void handleResult(int requestType, byte result) {
        String errorText;

        hideWaitItem();
        errorText = "Unknown error";
        switch (requestType) {
            case 0:
                if (result == (byte) 0) {
                    onLoginSuccess();
                }
                break;
            case 101:
                errorText = "Nickname is not registered";
                break;
            case 102:
                errorText = "Already registered, use login";
                break;
            case 103:
                errorText = "Password is not valid";
                break;
            case 119:
                errorText = "Nickname must be at least 3 characters";
                break;
            case 120:
                errorText = "Password must be at least 4 characters";
                break;
            case 202:
            case 203:
                errorText = "Error connecting, please check your settings to allow network connections";
                break;
        }
        if (requestType != 0) {
            showError(errorText);
        }
    }

    /**
     * Only type 0 is kept; case 0 falls through to the return, so every type ends the method.
     */
    public final void handleMessage(int messageType, String[] text) {
        switch (messageType) {
            case 0:
                serverMessage = text[0];
            default:
                return;
        }
    }

    /**
     * Type 0 only stores the roster; any other type completes the login through onLoginSuccess.
     */
    public final void handleListReply(int replyType, String[] data) {
        switch (replyType) {
            case 0:
                roster = connection.getRoster();
                return;

        }
        onLoginSuccess();
    }

    /**
     * State 0 forgets the link and both pending payloads. Any other state resends the stored fleet
     * if connected, and otherwise the stored packet.
     */
    public final void handleStateChange(int state) {
        if (state == 0) {
            connected = false;
            pendingEntries = null;
            pendingData = null;
        } else {
            if (connected) {
                sendFleet(null);
            } else {
                queuePacket(null);
            }
        }
    }

    public final void handleResponse(int responseId, Hashtable data) {

        String[] names;
        byte[] packet;

        switch (responseId) {
            case 50:
                // Response 50 counts only after a create-account request.
                if (!registering) {
                    break;
                }
                registering = false;
                // Registration is accepted only when both UserID and Username equal the untrimmed
                // typed nickname; anything else is treated as a taken name.
                if (((String) data.get("UserID")).compareTo(nicknameField.getString()) != 0
                        || ((String) data.get("Username")).compareTo(nicknameField.getString()) != 0) {
                    showError("Nickname already registered");
                    return;
                }
                onLoginSuccess();

                break;
            case 8:

                // Until the opponent's fleet is known, Data is a Vector. Its first element is an
                // int[] holding the sender's session id, and one int[] per fleet row follows.
                if (opponentFleet == null) {
                    BattleshipGame.waitingForOpponent = false;
                    Vector entries = (Vector) data.get("Data");
                    int[] flags = (int[]) entries.elementAt(0);
                    // Our own fleet echoed back carries our session id and is skipped, leaving
                    // opponentFleet null.
                    if (flags[0] != sessionId) {
                        opponentFleet = new int[entries.size() - 1][];
                        // Copies elements size-1 down to 1 into slots size-2 down to 0, so a
                        // 6-element Vector gives 5 rows.
                        for (int i = entries.size(); --i > 0;) {
                            opponentFleet[i - 1] = (int[]) entries.elementAt(i);
                        }
                        BattleshipGame.cpuFleet = opponentFleet;
                    }

                    return;
                }

                // After the fleet, Data is a 4-byte packet as built by sendPacket; only packets
                // whose last byte is not our session id are queued.
                if ((packet = (byte[]) data.get("Data"))[3] != sessionId) {
                    pendingReplies.push(packet);
                }

                break;
            case 5:
                // Response 5 resets the session only when the roster's current count and total
                // match the recorded ones.
                if (roster.currentCount() != roster.count || roster.total != roster.currentTotal()) {
                    break;
                }
                loggedIn = false;

                roster.clear();
                sessionId = 0;
                break;
            case 4:

                // Scanning from the end and overwriting on each match leaves the lowest-index name
                // that differs from our trimmed nickname. If there is none, selectedName keeps its
                // earlier value.
                loggedIn = false;
                names = roster.names;
                for (int x = names.length; --x >= 0;) {
                    if (names[x] != null && names[x].compareTo(nicknameField.getString().trim()) != 0) {
                        selectedName = names[x];
                    }
                }
                sendName(selectedName);
                break;
        }
    }

    /**
     * Back tears down the session and returns to the canvas offline. Login and Create both need
     * non-blank fields after trimming; otherwise a warning shows over this form.
     */
    public final void commandAction(Command command, Displayable screen) {

        if (command == backCommand) {
            shutdown();
            GameView.online = false;
            GameView.ready = true;
            Display.getDisplay(MainMidlet.instance).setCurrent(MainMidlet.canvas);
            return;
        }

        if (nicknameField.getString().trim().length() > 0 && passwordField.getString().trim().length() > 0) {
            // busy is cleared only by hideWaitItem, so presses are ignored until a result or an
            // error arrives.
            if (busy) {
                return;
            }
            busy = true;
            // append returns the item's index, which hideWaitItem later uses to delete it.
            if (waitItemIndex < 0) {
                waitItemIndex = instance.append(waitItem);

            }

            if (command == createCommand) {
                // On failure the wait item is removed so the user can press again.
                if (connect()) {
                    registering = true;
                    connection.register(nicknameField.getString(),
                            passwordField.getString(), null);

                } else {
                    hideWaitItem();

                }
            } else if (command == loginCommand) {
                if (connect()) {
                    connection.login(nicknameField.getString(),
                            passwordField.getString(), null);

                } else {
                    hideWaitItem();
                }
            }
        } else {
            Display.getDisplay(MainMidlet.instance).setCurrent(new Alert(null, "The nickname or password can't be blank", null, AlertType.WARNING), this);
        }
    }

    /**
     * Builds the connection on the first call, with this form as handler, then opens it on every
     * call and marks the game online.
     */
    private static boolean connect() {
        if (connection == null) {
            connection = new ServerConnection(MainMidlet.instance, "cns://aquastrike-None-DE-", null, "strike", "strike", instance);
        }
        if (connection == null) {
            return false;
        }
        connection.open();
        GameView.online = true;
        return true;
    }

    /**
     * While busy it advances the spinner frame. With a connection it pumps Dispatcher, and on
     * every eighth call it sets messageKind 3 if the selected name's roster status is 3.
     */
    static void pollUpdate() {
        if (busy) {
            ++spinnerIndex;
            waitItem.setText(String.valueOf((char)(255 & spinner[spinnerIndex & 3])));
        }
        if (connection != null) {
            Dispatcher.poll();
            ++tick;
            if (selectedName != null && roster != null && (tick & 7) == 0
                    && roster.getStatus(selectedName) == 3) {
                BattleshipGame.messageKind = 3;
            }
        }
    }

    /**
     * Resetting the index to -1 stops a second call from deleting some other item.
     */
    private static void hideWaitItem() {

        busy = false;
        if (waitItemIndex >= 0) {

            instance.delete(waitItemIndex);
            waitItemIndex = -1;
        }
    }

    /**
     * Deletes items from the last to the first so the remaining indices stay valid; the wait item
     * goes too, hence the index reset.
     */
    private static void resetForm() {
        int x = instance.size();
        while (--x >= 0) {
            instance.delete(x);
        }
        waitItemIndex = -1;
        instance.removeCommand(loginCommand);
        instance.removeCommand(createCommand);
        instance.removeCommand(backCommand);
    }

    /**
     * Resets game flags and the form, then closes each open link. flags records which close
     * callbacks to expect: 1 for the connection, 2 for the roster.
     */
    static void shutdown() {
        try {
            loggedIn = false;
            GameView.online = false;
            GameView.ready = true;
            selectedName = null;
            BattleshipGame.waitingForOpponent = false;
            serverMessage = null;
            pendingReplies.removeAllElements();
            resetForm();
            hideWaitItem();
            closedFlags = 0;
            opponentFleet = null;

            int flags = 0;
            if (connection != null) {
                connection.close();
                flags = 1;
            }
            if (roster != null) {
                roster.close();
                flags |= 2;
            }

            // wait up to 5 seconds for the close callbacks
            long timeout = System.currentTimeMillis() + 5000;
            // Polling Dispatcher lets pending callbacks run and set closedFlags; on timeout the
            // stop goes ahead anyway.
            while (closedFlags != flags) {
                if (System.currentTimeMillis() >= timeout) {

                    break;
                }
                Dispatcher.poll();
            }

            Dispatcher.stop(true);

            Dispatcher.cleanup();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Prefills the fields from records 1 and 2 of "asmp". A new store gets two single-space
     * records, which trim to empty fields. Storage errors are printed, and the form is still
     * rebuilt and shown.
     */
    static void showLogin() {
        // recall nick and pass

        selectedName = null;
        try {
            RecordStore recordStore = RecordStore.openRecordStore("asmp", true);
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(" ".getBytes(), 0, 1);
                recordStore.addRecord(" ".getBytes(), 0, 1);

            }
            nicknameField.setString(new String(recordStore.getRecord(1)).trim());
            passwordField.setString(new String(recordStore.getRecord(2)).trim());
            recordStore.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        resetForm();
        instance.append(nicknameField);
        instance.append(passwordField);
        instance.addCommand(loginCommand);
        instance.addCommand(createCommand);
        instance.addCommand(backCommand);
        GameView.ready = false;
        Display.getDisplay(MainMidlet.instance).setCurrent(instance);
    }

    /**
     * Overwrites records 1 and 2, which showLogin creates, and ignores save errors. It then clears
     * the form, announces the nickname, sets sessionId to 1, registers the application and shows
     * the canvas waiting for an opponent.
     */
    private static void onLoginSuccess() {
        // save nick and pass
        try {
            RecordStore recordStore = RecordStore.openRecordStore("asmp", true);
            byte[] nickname = nicknameField.getString().trim().getBytes();
            byte[] password = passwordField.getString().trim().getBytes();
            recordStore.setRecord(1, nickname, 0, nickname.length);
            recordStore.setRecord(2, password, 0, password.length);
            recordStore.closeRecordStore();
        } catch (Exception ex1) {
        }

        resetForm();
        sendName(nicknameField.getString().trim());

        sessionId = 1;
        BattleshipGame.messageKind = 0;
        connection.setApplication(2, 2, "AquaStrike");
        connected = true;
        BattleshipGame.waitingForOpponent = true;
        GameView.ready = true;
        Display.getDisplay(MainMidlet.instance).setCurrent(MainMidlet.canvas);
        loggedIn = true;
    }

    /**
     * Clears serverMessage, sends command 0 and adds the name as a contact.
     */
    private static void sendName(String name) {
        serverMessage = null;
        connection.sendCommand(0L, (byte) 0, new String[]{}, "");
        connection.addContact(name, 0, 1, "{cw} : {cl}", "o", 0);

    }

    /**
     * Sends command byte 3; any exception, including a missing connection, is swallowed.
     */
    static void reportWin() {
        try {

            connection.sendCommand(0L, (byte) 3, new String[]{}, "");
        } catch (Exception ex) {
        }
    }

    /**
     * Same as reportWin but with command byte 4.
     */
    static void reportLoss() {
        try {
            connection.sendCommand(0L, (byte) 4, new String[]{}, "");

        } catch (Exception ex) {
        }
    }

    /**
     * The first Vector element holds sessionId so receivers can drop their own echo in response 8.
     * Null rows resend pendingEntries. Non-null rows must hold at least one row, because the
     * do-while reads rows[0] first.
     */
    static void sendFleet(int[][] rows) {

        if (opponentFleet == null) {
            BattleshipGame.waitingForOpponent = true;
        }

        connected = true;
        if (rows != null) {
            int i = 0;
            int count = rows.length;
            pendingEntries = new Vector(1);
            pendingEntries.addElement(new int[]{sessionId});
            do {
                pendingEntries.addElement(rows[i]);
            } while (++i < count);
        }

        roster.sendEntries(pendingEntries);
    }

    /**
     * Each value keeps only its low 8 bits. For example (3, 4, 1) with session 1 gives {3, 4, 1,
     * 1}.
     */
    static void sendPacket(int first, int second, int third) {
        byte[] packet = new byte[4];
        packet[0] = (byte) first;
        packet[1] = (byte) second;
        packet[2] = (byte) third;
        packet[3] = (byte) sessionId;
        queuePacket(packet);
    }

    /**
     * A new packet waits, pumping Dispatcher, until pendingData is null, then replaces it. A null
     * argument resends the stored packet.
     */
    private static void queuePacket(byte[] packet) {

        BattleshipGame.waitingForOpponent = true;
        if (packet != null) {
            while (pendingData != null) {
                Dispatcher.poll();
            }
            pendingData = packet;
        }

        roster.sendPacket(pendingData);
    }

    private static void showError(String error) {
        Display.getDisplay(MainMidlet.instance).setCurrent(new Alert(null, error, null, AlertType.WARNING), instance);
    }
}
