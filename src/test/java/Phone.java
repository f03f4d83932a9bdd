import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/** Test helper: the real MIDlet in MicroEmulator's headless host, in this JVM, played by keys. */
final class Phone {
    /**
     * MIDP keypad key codes: UP is KEY_NUM2, DOWN is KEY_NUM8, FIRE is KEY_NUM5, BACK is KEY_NUM0
     * and RADAR is KEY_POUND.
     */
    static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, BACK = 48, RADAR = 35;

    /** Starts the MIDlet (once per JVM: its state is static) and waits for the language menu. */
    static void start() throws Exception {
        // The system class loader lets these tests reach the MIDlet's own static fields. The
        // in-memory store gives each JVM a fresh score table.
        Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory", "MainMidlet", "--propertiesjad", "target/aquastrike.jad" });
        // gameState is boxed to an Integer, so it is compared with equals.
        waitFor("language menu", new Check() { public boolean ok() throws Exception { return get(GameView.class, "gameState").equals(3); } });
    }

    /** From the language menu (lang 0 English, 1 Russian) through the title screen to the main menu. */
    static void toMainMenu(int lang) throws Exception {
        // The language menu starts on English, so Russian is one step down.
        if (lang == 1) {
            press(DOWN);
        }
        press(FIRE);
        // the title screen's first frame clears the keys: wait until it is drawn
        waitFor("title screen", new Check() {
            public boolean ok() throws Exception {
                synchronized (MainMidlet.canvas) {
                    return get(GameView.class, "pressText") != null;
                }
            }
        });
        press(FIRE);
        waitForScreen(3);
    }

    /** From the fleet box: START, with the fleet as laid out, and the battle begins. */
    static void startBattle() throws Exception {
        waitForScreen(7);
        press(DOWN);
        press(FIRE);
        waitForScreen(4);
    }

    /** Holds a key until the game has taken it (it clears the key state), then lets it go. */
    static void press(int key) throws Exception {
        MainMidlet.canvas.keyPressed(key);
        // Waits up to 200 × 5 ms = 1 s for the game to clear the key state, then releases the key
        // regardless.
        for (int i = 0; i < 200 && GameView.keyState != 0; i++) {
            Thread.sleep(5);
        }
        MainMidlet.canvas.keyReleased(key);
        // A short gap after release so the next press is seen as a new key.
        Thread.sleep(20);
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitFor(String what, Check check) throws Exception {
        // Gives up after 20 s and polls every 10 ms.
        long end = System.currentTimeMillis() + 20000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    static void waitForScreen(final int screen) throws Exception {
        waitFor("screen " + screen, new Check() { public boolean ok() { return BattleshipGame.screenState == screen; } });
    }

    static Object get(Class type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // Static fields only, hence the null target.
        return field.get(null);
    }

    static Object game(String name) throws Exception {
        return get(BattleshipGame.class, name);
    }

    static int gameInt(String name) throws Exception {
        // The field must hold an Integer, or the cast fails.
        return ((Integer) game(name)).intValue();
    }

    static void set(String name, Object value) throws Exception {
        Field field = BattleshipGame.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Calls one of BattleshipGame's private rules. */
    static Object call(String name, Object... args) throws Exception {
        return call(BattleshipGame.class, name, args);
    }

    static Object call(Class type, String name, Object... args) throws Exception {
        // Takes the first method with the name; overloads are not told apart.
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Graphics graphics() {
        // An off-screen 132 × 176 image, the screen size drawLoading fills.
        return Image.createImage(132, 176).getGraphics();
    }
}
