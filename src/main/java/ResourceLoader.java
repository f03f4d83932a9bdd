/*
 * Loads MIDlet resources from the jar root: images and raw bytes on demand, plus a fixed list of
 * files read ahead of use on a background thread. startLoading sets a countdown and starts that
 * thread. run fills a shared table entry by entry, drawLoading turns the countdown into a progress
 * bar, and readBytes hands out the cached bytes afterwards.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ResourceLoader implements Runnable {
    // what the loading thread reads before the font and the sound clips are set up
    private static final String[] preloadNames = { "a.f", "a.txt", "0.amr", "1.amr", "2.amr", "3.amr", "4.amr" };
    /**
     * Hashtable's own locking lets the loading thread put entries while other threads read them.
     */
    private static final Hashtable preloaded = new Hashtable();
    /**
     * Volatile so the drawing thread sees each decrement the loading thread makes.
     */
    static volatile int pending;
    /**
     * Size of the last loadBytes result, or 0 after a failure.
     */
    static int lastSize;

    static Image loadImage( final String name ) {
        try {
            return Image.createImage( "/" + name );
        }
        catch ( Exception ex ) {
            return null;
        }
    }

    static byte[] loadBytes( final String name ) {
        try {
            // A missing resource gives a null stream, so the read throws and the catch returns
            // null.
            final InputStream stream = ResourceLoader.class.getResourceAsStream( "/" + name );
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final byte[] buffer = new byte[512];
            int n;
            while ( ( n = stream.read( buffer ) ) > 0 ) {
                bytes.write( buffer, 0, n );
            }
            stream.close();
            ResourceLoader.lastSize = bytes.size();
            return bytes.toByteArray();
        }
        catch ( Exception ex ) {
            ResourceLoader.lastSize = 0;
            return null;
        }
    }

    static void startLoading() {
        // Set before the thread starts, so the first frame drawn shows an empty bar.
        ResourceLoader.pending = ResourceLoader.preloadNames.length;
        new Thread( new ResourceLoader() ).start();
    }

    public final void run() {
        for ( int i = 0; i < ResourceLoader.preloadNames.length; ++i ) {
            final byte[] bytes = loadBytes( ResourceLoader.preloadNames[i] );
            if ( bytes != null ) {
                ResourceLoader.preloaded.put( ResourceLoader.preloadNames[i], bytes );
            }
            // Counted down for failed files too, so the bar still fills to the end.
            --ResourceLoader.pending;
        }
    }

    static void drawLoading( final Graphics graphics ) {
        final int total = ResourceLoader.preloadNames.length;
        graphics.setColor( 0 );
        graphics.fillRect( 0, 0, 132, 176 );
        graphics.setColor( 0xFFFFFF );
        graphics.drawRect( 16, 160, 100, 8 );
        // Multiplying before dividing keeps integer precision: with 7 files and 3 pending, 96 * 4
        // / 7 = 54 pixels.
        graphics.fillRect( 18, 162, 96 * ( total - ResourceLoader.pending ) / total, 4 );
    }

    /**
     * Null until the loading thread has stored that name, and for a name that failed to load.
     */
    static byte[] readBytes( final String name ) {
        return (byte[]) ResourceLoader.preloaded.get( name );
    }
}
