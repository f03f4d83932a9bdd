/*
 * Preloads five AMR clips from bundled resources and starts one on request, letting only one clip
 * sound at a time. loadPlayers must run before playClip, because playClip indexes the shared
 * players array.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class AudioPlayer {
    private static Player[] players;
    
    /**
     * Returns false only when some clip is still STARTED, so callers can hold back a key and retry
     * it on a later frame. Sound being off, or any exception, counts as success.
     */
    static boolean playClip( final int n ) {
        try {
            if ( !GameView.soundOn ) {
                return true;
            }
            int i = 5;
            // refuse while any clip is still playing
            while (--i >= 0) {
                if (AudioPlayer.players[i].getState() == Player.STARTED) {
                    return false;
                }
            }
            AudioPlayer.players[n].start();
        }
        catch (Exception ex) {}
        return true;
    }
    
    static void loadPlayers() {
        try {
            AudioPlayer.players = new Player[5];
            int j = 5;
            while (--j >= 0) {
                // The resource names run from "0.amr" to "4.amr", because 48 + j is the digit
                // character j.
                AudioPlayer.players[j] = Manager.createPlayer(new ByteArrayInputStream(ResourceLoader.readBytes(new StringBuffer().append((char)(48 + j)).append(".amr").toString())), "audio/amr");
                AudioPlayer.players[j].realize();
                AudioPlayer.players[j].prefetch();
            }
        }
        catch (Exception ex) {}
    }
}
