/*
 * Runs the game's single render thread and gathers key input. The thread ticks about every 50 ms,
 * moving through a state machine from loading, to the language menu, to the splash screen, to the
 * game. Each frame is drawn off-screen and then copied to the canvas. Key handlers fold keypad
 * digits and game actions into the shared keyState bitmask (1 up, 2 down, 4 left, 8 right, 16
 * fire, 32 for key 0 or keys with no game action), which other classes read and clear through
 * resetKeys.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

final class GameView extends GameCanvas implements Runnable {
    /**
     * Counts frames only while online, to set the polling rate.
     */
    private static int frameTick;
    static boolean online;
    /**
     * State 1 starts up, 2 waits for resources, 3 runs the language menu, 5 shows the splash, and
     * 6 runs the game.
     */
    private static int gameState;
    static boolean exitRequested;
    static int keyState;
    static boolean soundOn;
    private static Image splashImage;
    private static byte[] pressText;
    static boolean ready;
    
    static {
    // Creating one instance of each class forces its static initialization now; the objects
    // themselves are not kept.
    final LoginForm loginForm = new LoginForm();
    GameView.online = false;
    GameView.gameState = 1;
    GameView.exitRequested = false;
    final ResourceLoader resourceLoader = new ResourceLoader();
    final AudioPlayer audioPlayer = new AudioPlayer();
    final BitmapFont bitmapFont = new BitmapFont();
    final ScoreStore scoreStore = new ScoreStore();
    final BattleshipGame battleshipGame = new BattleshipGame();
    GameView.ready = true;
	}
    
    /**
     * Constructing the canvas starts the render thread at once, at top priority.
     */
    public GameView() {
        super( false );
        this.setFullScreenMode( true );
    final Thread thread = new Thread( this );
        thread.setPriority( Thread.MAX_PRIORITY );
        thread.start();
	}
    
    @Override
    protected final void hideNotify() {
        try {
            MainMidlet.instance.pauseApp();
        }
        catch ( Exception ex ) {
        }
	}
    
    public final void run() {
        try {
        Graphics gameCanvasGraphics = this.getGraphics();
        // All drawing goes to this 132 x 176 off-screen image, which is copied to the canvas after
        // each frame.
        Image image = Image.createImage( 132, 176 );
        final Graphics graphics = image.getGraphics();
            while ( !GameView.exitRequested ) {
                final long frameStart = System.currentTimeMillis();
                if ( GameView.ready ) {
                    synchronized ( this ) {
                        graphics.setClip( 0, 0, 132, 176 );
                        try {
                            switch ( GameView.gameState ) {
                                case 1: {
                                    this.setFullScreenMode( true );
                                    // Startup runs once: resources start loading, the score stores
                                    // open, and the saved sound setting is read before any clip
                                    // can play.
                                    ResourceLoader.startLoading();
                                    ScoreStore.initStores();
                                    GameView.soundOn = ScoreStore.isSoundEnabled();
                                    GameView.gameState = 2;
                                    break;
                                }
                                case 2: {
                                    ResourceLoader.drawLoading( graphics );
                                    // Fonts and audio are built only once no resource is pending,
                                    // since both read loaded data.
                                    if ( ResourceLoader.pending == 0 ) {
                                        BitmapFont.loadGlyphs();
                                        AudioPlayer.loadPlayers();
                                        GameView.gameState = 3;
                                        break;
                                    }
                                    break;
                                }
                                case 3: {
                                    if ( BitmapFont.updateLangMenu( graphics ) ) {
                                        GameView.gameState = 5;
                                        break;
                                    }
                                    break;
                                }
                                case 5: {
                                    // The splash image and prompt are loaded on the first splash
                                    // frame only. Clearing keyState means only a press made on the
                                    // splash counts.
                                    if ( GameView.splashImage == null ) {
                                        System.gc();
                                        GameView.splashImage = ResourceLoader.loadImage( "splash.png" );
                                        BitmapFont.setFrame( 0 );
                                        GameView.pressText = BitmapFont.decodeResource( "press" );
                                        GameView.keyState = 0;
                                    }
                                    graphics.setClip( 0, 0, 132, 176 );
                                    graphics.drawImage( GameView.splashImage, 0, 0, 0 );
                                    // blink the prompt
                                    if ( ( System.currentTimeMillis() & 0x2FF ) > 384 ) {
                                        BitmapFont.drawBytes( GameView.pressText, 66, 176 - BitmapFont.lineHeight - 4, graphics );
                                    }
                                    if ( ( GameView.keyState & 0x10 ) != 0x0 ) {
                                        // Dropping both references lets the splash memory be
                                        // reclaimed before the game starts.
                                        GameView.splashImage = null;
                                        GameView.pressText = null;
                                        GameView.gameState = 6;
                                        BattleshipGame.startGame();
                                        break;
                                    }
                                    break;
                                }
                                case 6: {
                                    BattleshipGame.render( graphics );
                                    break;
                                }
                            }
                        }
                        catch ( Exception ex ) {
                            // An exception in one frame is printed, the frame is still shown, and
                            // the loop carries on.
                            ex.printStackTrace();
                        }
                        gameCanvasGraphics.setClip( 0, 0, 132, 176 );
                        gameCanvasGraphics.drawImage( image, 0, 0, 0 );
                        this.flushGraphics();
                    }
                }
                // While online, LoginForm is polled on every sixteenth frame, when the low four
                // bits of the counter are zero.
                if ( GameView.online && ( ++GameView.frameTick & 0xF ) == 0x0 ) {
                    LoginForm.pollUpdate();
                }
                // Sleeps for whatever is left of a 50 ms frame, and for at least 1 ms; a frame
                // that took 30 ms sleeps 20 ms.
                Thread.sleep( Math.max( 1L, 50L - ( System.currentTimeMillis() - frameStart ) ) );
            }
        }
        catch ( Exception ex ) {}
        // Leaving the loop, whether through exitRequested or an exception, ends the MIDlet.
        MainMidlet.shutdown();
	}
    
    @Override
    protected final void keyPressed( final int n ) {
        switch ( n ) {
            case 35: {
                BattleshipGame.showFleet = !BattleshipGame.showFleet;
                return;
            }
            case 42: {
                return;
            }
            case 48: {
                GameView.keyState |= 0x20;
                return;
            }
            case 49:
            case 50: {
                GameView.keyState |= 1;
                return;
            }
            case 51:
            case 54: {
                GameView.keyState |= 8;
                return;
            }
            case 52:
            case 55: {
                GameView.keyState |= 4;
                return;
            }
            case 53: {
                GameView.keyState |= 16;
                return;
            }
            case 56:
            case 57: {
                GameView.keyState |= 2;
                return;
            }
            default: {
                try {
                    switch ( this.getGameAction( n ) ) {
                        // Game action 0 means the key has none, so any unmapped key also sets bit
                        // 32.
                        case 0: {
                            GameView.keyState |= 32;
                            return;
                        }
                        case Canvas.UP: {
                            GameView.keyState |= 1;
                            return;
                        }
                        case Canvas.RIGHT: {
                            GameView.keyState |= 8;
                            return;
                        }
                        case Canvas.DOWN: {
                            GameView.keyState |= 2;
                            return;
                        }
                        case Canvas.LEFT: {
                            GameView.keyState |= 4;
                            return;
                        }
                        case Canvas.FIRE: {
                            GameView.keyState |= 16;
                            return;
                        }
                        default:
                            return;
                    }
                }
                catch ( Exception ex ) {
                    return;
                }
            }
        }
	}
    
    @Override
    protected final void keyReleased( final int n ) {
        // Masking to the low seven bits drops any higher bits before the released key's bit is
        // cleared.
        GameView.keyState &= 0x7F;
        int mask = 0;
        try {
            switch ( this.getGameAction( n ) ) {
                case 0: {
                    mask = 32;
                    break;
                }
                case Canvas.UP: {
                    mask = 1;
                    break;
                }
                case Canvas.RIGHT: {
                    mask = 8;
                    break;
                }
                case Canvas.DOWN: {
                    mask = 2;
                    break;
                }
                case Canvas.LEFT: {
                    mask = 4;
                    break;
                }
                case Canvas.FIRE: {
                    mask = 16;
                    break;
                }
            }
        }
        catch ( Exception ex ) {}
        switch ( n ) {
            case 35:
            // '#' and '*' set no bit when pressed, so their release clears nothing.
            case 42: {
                mask = 0;
                break;
            }
            case 48: {
                mask = 32;
                break;
            }
            case 49:
            case 50: {
                mask = 1;
                break;
            }
            case 51:
            case 54: {
                mask = 8;
                break;
            }
            case 52:
            case 55: {
                mask = 4;
                break;
            }
            case 53: {
                mask = 16;
                break;
            }
            case 56:
            case 57: {
                mask = 2;
                break;
            }
        }
        GameView.keyState &= ~mask;
	}
    
    @Override
    protected final void keyRepeated( final int n ) {
        this.keyPressed( n );
	}
    
    /**
     * Callers clear every key bit after acting on a key, so the same press is not handled again
     * next frame.
     */
    static void resetKeys() {
        GameView.keyState = 0;
	}
}
