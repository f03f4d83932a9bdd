/*
 * MIDlet entry point: shows the shared game canvas on start, acts on a pause only in one game
 * screen, and ends the application when the render thread asks.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {
    static MainMidlet instance;
    /**
     * Built in the static initializer, which also runs GameView's static setup and starts the
     * render thread.
     */
    static final GameView canvas;
    static String version;

    public MainMidlet() {
    MainMidlet.instance = this;
    try {
           // Dots in the version become colons. If the property is missing, the exception is
           // ignored and the default set at class load stays.
           MainMidlet.version = this.getAppProperty( "MIDlet-Version" ).replace('.',':');
    }
    catch( Exception e ) {
    }
	}

    public void startApp() {
        Display.getDisplay( this ).setCurrent( MainMidlet.canvas );
	}

    public void pauseApp() {
        try {
            if ( BattleshipGame.screenState != 4 ) {
                return;
            }
            // In screen state 4, a pause sets keyState to bit 32 alone, as if key 0 had been
            // pressed.
            GameView.keyState = 0x20;
        }
        catch ( Exception e ) {
        }
	}

    public void destroyApp( final boolean b ) {
	}

    public static void shutdown() {
        MainMidlet.instance.destroyApp( true );
        MainMidlet.instance.notifyDestroyed();
        MainMidlet.instance = null;
    }

    static {
    canvas = new GameView();
    MainMidlet.version = "1:00:00";
	}
}
