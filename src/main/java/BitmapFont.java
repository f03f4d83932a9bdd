/*
 * Draws text with bitmap fonts whose glyphs are stacked in one vertical image per font, and looks
 * up localized strings by a key plus a language suffix. loadGlyphs reads the font table and
 * images, then the string table, and must run before any lookup or drawing. decodeResource turns a
 * stored string into reversed glyph rows for the current font, and splitRecords breaks that into
 * lines. The draw methods render each glyph by clipping to one glyph row and shifting the strip
 * image up. The current font, its sizes and charBase are shared static state set by setFrame, so
 * rows must be decoded under the same font they are drawn with.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class BitmapFont {
    static int lineSpacing;
    private static String langSuffix;
    private static int selectedLang;
    /**
     * Holds one font per line of the font table. It is only ever incremented, so loadGlyphs gets a
     * correct count on its first call only.
     */
    private static int frameCount;
    /**
     * Holds the number of string-table lines, which is also the length of the parallel keys and
     * values arrays.
     */
    private static int entryCount;
    private static byte[][] keys;
    private static byte[][] values;
    private static Image[] glyphImages;
    /**
     * Per font: [0] is the advance width, [1] the height of one glyph, [2] the character code of
     * the first glyph, and [3] the number of glyphs in the image.
     */
    private static int[][] glyphMetrics;
    /**
     * Starts at -1, so the first setFrame call always loads a font.
     */
    private static int currentGlyph;
    private static Image currentImage;
    static int glyphWidth;
    static int lineHeight;
    static int glyphHeight;
    /**
     * Holds the character code drawn by glyph row zero of the current font; it is subtracted from
     * characters to get row indices.
     */
    private static int charBase;
    
    static {
    BitmapFont.lineSpacing = 0;
    BitmapFont.selectedLang = -1;
    BitmapFont.currentGlyph = -1;
	}
    
    static void loadGlyphs() {
    final byte[] bytes = ResourceLoader.readBytes( "a.f" );
        int n;
        // Counts lines by scanning back from the third-last byte for CR bytes and adding one for
        // byte zero, so a trailing line break does not count as an extra line.
        for (n = bytes.length - 2, --n; n >= 0; --n) {
            if (bytes[n] == 13 || n == 0) {
                ++BitmapFont.frameCount;
            }
        }
        BitmapFont.glyphImages = new Image[BitmapFont.frameCount];
        BitmapFont.glyphMetrics = new int[BitmapFont.frameCount][4];
        int frame = 0;
        int start = 0;
        final int end = bytes.length - 1;
        int i = 0;
        // each line holds "<first character code>,<glyph count>"
        while (true) {
            // Scans for the comma. The first number runs from start up to the comma, and the
            // second from after it up to the next CR. i then steps over the LF, so start lands on
            // the first byte of the next line.
            ++i;
            if (bytes[i] == 44) {
                BitmapFont.glyphMetrics[frame][2] = Integer.parseInt(new String(bytes, start, i - start));
                ++i;
                final int countStart = i;
                while (++i <= end && bytes[i] != 13) {}
                BitmapFont.glyphMetrics[frame++][3] = Integer.parseInt(new String(bytes, countStart, i - countStart));
                ++i;
                start = i + 1;
                if (i >= end) {
                    break;
                }
            }
        }
        for (int frameIndex = BitmapFont.frameCount - 1; frameIndex >= 0; --frameIndex) {
            BitmapFont.glyphImages[frameIndex] = ResourceLoader.loadImage("f" + frameIndex + ".png");
            // Widths of four pixels or less get one extra pixel, so narrow glyphs keep a gap
            // between them.
            BitmapFont.glyphMetrics[frameIndex][0] = ((BitmapFont.glyphImages[frameIndex].getWidth() <= 4) ? (BitmapFont.glyphImages[frameIndex].getWidth() + 1) : BitmapFont.glyphImages[frameIndex].getWidth());
            // Glyph height is the image height divided evenly among its glyphs; for example, an
            // image 80 pixels tall holding 10 glyphs gives 8.
            BitmapFont.glyphMetrics[frameIndex][1] = BitmapFont.glyphImages[frameIndex].getHeight() / BitmapFont.glyphMetrics[frameIndex][3];
        }
        setFrame( 0 );
        loadTranslations();
    }
    
    /**
     * A first pass counts the lines and finds the longest one, which sizes a single scratch buffer
     * reused for every key and value. The second pass copies each key and value out at its exact
     * length.
     */
    private static void loadTranslations() {
        System.gc();
        byte b = 0;
        int entry = 0;
        int lineLength = 0;
        int maxLength = 0;
        final byte[] bytes = ResourceLoader.readBytes("a.txt");
        int n = bytes.length - 2;
        while (--n >= 0) {
            if (bytes[n] != 13 && n != 0) {
                ++lineLength;
                continue;
            }
            ++BitmapFont.entryCount;
            if (maxLength < lineLength) {
                maxLength = lineLength;
            }
            lineLength = 0;
        }
        final byte[] buffer = new byte[maxLength + 1];
        BitmapFont.keys = new byte[BitmapFont.entryCount][];
        BitmapFont.values = new byte[BitmapFont.entryCount][];
        int i = 0;
        final int end = bytes.length - 1;
        // each line is "<key> <value>"; a line without a value gets a single space
        while (true) {
            int keyLength = 0;
            // A key ends at the first space or CR. Running out of bytes while reading a key ends
            // all parsing.
            while (i <= end && (b = bytes[i++]) != 32 && b != 13) {
                buffer[keyLength++] = b;
            }
            if (i > end) {
                return;
            }
            BitmapFont.keys[entry] = new byte[keyLength];
            System.arraycopy(buffer, 0, BitmapFont.keys[entry], 0, keyLength);
            int valueLength = 0;
            if (b == 13) {
                // Skips the LF after the CR. A key with no value maps to one space, so a lookup
                // still returns a drawable, non-empty array.
                ++i;
                BitmapFont.values[entry] = new byte[1];
                BitmapFont.values[entry][0] = 32;
            }
            else {
                while (i <= end && (b = bytes[i++]) != 13) {
                    buffer[valueLength++] = b;
                }
                // Steps over the LF that follows the value's CR.
                ++i;
                BitmapFont.values[entry] = new byte[valueLength];
                System.arraycopy(buffer, 0, BitmapFont.values[entry], 0, valueLength);
            }
            ++entry;
        }
    }
    
    /**
     * Looks up s plus the current language suffix by scanning all entries from the last, comparing
     * lengths first and then bytes from the end. The match is returned reversed and mapped to
     * glyph rows of the current font, because the draw methods walk arrays from the end. For
     * example, with charBase 32 the value "AB" becomes {66 - 32, 65 - 32} = {34, 33}. Returns null
     * when no key matches or on any exception.
     */
    static byte[] decodeResource(final String s) {
        try {
            final byte[] bytes = new StringBuffer(s).append(BitmapFont.langSuffix).toString().getBytes();
            final int length = bytes.length;
            int n = BitmapFont.entryCount;
            while (--n >= 0) {
                if (BitmapFont.keys[n].length == length) {
                    int i = BitmapFont.keys[n].length;
                    while (--i >= 0 && BitmapFont.keys[n][i] == bytes[i]) {}
                    if (i < 0) {
                        final int last = BitmapFont.values[n].length - 1;
                        final byte[] array = new byte[BitmapFont.values[n].length];
                        int j = array.length;
                        // reversed into glyph indices; bytes with the high bit set use a fixed offset
                        while (--j >= 0) {
                            final byte b = BitmapFont.values[n][last - j];
                            // Which offset applies depends only on whether the current glyph
                            // height is 5, so the font must be selected before decoding.
                            array[j] = (byte)((b >= 0) ? (b - BitmapFont.charBase) : ((b & 0x7F) - ((BitmapFont.glyphHeight == 5) ? 38 : 21)));
                        }
                        return array;
                    }
                }
            }
        }
        catch (Exception ex) {}
        return null;
    }
    
    /**
     * Splits a decoded string into lines at each '/' glyph. Because the decoded array is reversed,
     * the segment nearest its end is the first line of text and goes in the last slot; each
     * segment stays reversed for the draw methods. Trace for the text "AB/C": decoded is
     * [C,/,B,A], the slash at index 1 stores [B,A] in slot 1, and the leftover [C] goes in slot 0,
     * so drawLines shows AB above C. If decodeResource returns null, reading its length throws.
     */
    static byte[][] splitRecords(final String s) {
        final byte[] decoded = decodeResource( s );
        int n = decoded.length;
        int count = 1;
        int partLength = 0;
        while (--n >= 0) {
            // The slash is compared as its glyph row, 47 minus charBase, because the decoded bytes
            // are already rows.
            if (decoded[n] == 47 - BitmapFont.charBase) {
                ++count;
            }
        }
        final byte[][] array = new byte[count][];
        int pos = decoded.length;
        while (--pos >= 0) {
            if (decoded[pos] == 47 - BitmapFont.charBase) {
                --count;
                array[count] = new byte[partLength];
                System.arraycopy(decoded, pos + 1, array[count], 0, partLength);
                partLength = 0;
            }
            else {
                ++partLength;
            }
        }
        array[0] = new byte[partLength];
        System.arraycopy(decoded, 0, array[0], 0, partLength);
        return array;
    }
    
    /**
     * Selecting the font that is already current returns at once. Otherwise the cached image and
     * sizes change for every later draw.
     */
    static void setFrame( final int n ) {
        if ( n == BitmapFont.currentGlyph ) {
            return;
        }
        BitmapFont.currentGlyph = n;
        BitmapFont.currentImage = BitmapFont.glyphImages[n];
        BitmapFont.glyphWidth = BitmapFont.glyphMetrics[n][0];
        BitmapFont.glyphHeight = BitmapFont.glyphMetrics[n][1];
        BitmapFont.lineHeight = BitmapFont.glyphHeight + BitmapFont.lineSpacing;
        BitmapFont.charBase = BitmapFont.glyphMetrics[n][2];
    }
    
    /**
     * Runs one frame of the language chooser and returns true once a language is confirmed. The
     * first call shades the screen and draws the title. Each call then handles keys and redraws
     * both choices, with the selected one in font 1. A key only acts if playClip accepts the click
     * sound; otherwise keyState is kept and the key is tried again next frame.
     */
    static boolean updateLangMenu( final Graphics graphics ) {
        // Sets the top of a five-line block centred in the 176-pixel height. With lineHeight 10 it
        // is (176 - 50) / 2 = 63, which makes listTop 83.
        final int n = ( 176 - BitmapFont.lineHeight * 5 ) >> 1;
        if ( BitmapFont.selectedLang < 0 ) {
            BitmapFont.selectedLang = 0;
            graphics.setColor( 12632256 );
            int i = 176;
            // Lines on every second row, from 174 up to 0, give a striped backdrop that later
            // frames do not redraw.
            while ( ( i -= 2 ) >= 0 ) {
                graphics.drawLine( 0, i, 132, i );
            }
            setLangSuffix( BitmapFont.selectedLang );
            setFrame( 0 );
            drawBytes( decodeResource( "choose_lang" ), 66, n, graphics );
        }
        final int listTop = n + (BitmapFont.lineHeight  << 1);
        switch ( GameView.keyState ) {
            case 1:
            case 4: {
                if ( BitmapFont.selectedLang > 0 && AudioPlayer.playClip( 0 ) ) {
                    GameView.resetKeys();
                    --BitmapFont.selectedLang;
                    break;
                }
                break;
            }
            case 2:
            case 8: {
                // Only two choices exist, so the index stays at 0 or 1.
                if ( BitmapFont.selectedLang < 1 && AudioPlayer.playClip( 0 ) ) {
                    GameView.resetKeys();
                    ++BitmapFont.selectedLang;
                    break;
                }
                break;
            }
            case 16:
            case 32: {
                if ( AudioPlayer.playClip( 0 ) ) {
                    GameView.resetKeys();
                    setLangSuffix( BitmapFont.selectedLang );
                    return true;
                }
                break;
            }
            default:
                break;
        }
        // Each choice is the "lang" string looked up under its own suffix. On frames without a
        // confirm the suffix of choice 0 stays in effect; a confirm sets the chosen suffix before
        // returning.
        int j = 2;
        while (--j >= 0) {
            setLangSuffix( j );
            setFrame( (j == BitmapFont.selectedLang) ? 1 : 0 );
            drawBytes(decodeResource("lang"), 66, listTop + j * BitmapFont.lineHeight, graphics);
        }
        return false;
    }
    
    private static void setLangSuffix( final int n ) {
        switch ( n ) {
            case 0: {
                BitmapFont.langSuffix = ".en";
                break;
            }
            case 1: {
                BitmapFont.langSuffix = ".ru";
                break;
            }
            default:
                break;
        }
    }
    
    /**
     * Centres s on x 66 by starting half its width right of centre and placing characters
     * leftwards from the last one. Each glyph is chosen by moving the strip up by its row times
     * the glyph height under a one-row clip.
     */
    static void drawString(final String s, final int n, final int y, final Graphics graphics) {
        graphics.setClip(0, y, 132, BitmapFont.glyphHeight);
        int length = s.length();
        int i = 66 + (length * BitmapFont.glyphWidth >> 1);
        while (--length >= 0) {
            i -= BitmapFont.glyphWidth;
            graphics.drawImage(BitmapFont.currentImage, i, y - (s.charAt(length) - BitmapFont.charBase) * BitmapFont.glyphHeight, 0);
        }
    }
    
    static void drawBytes(final byte[] array, final int n, final int y, final Graphics graphics) {
        graphics.setClip(0, y, 132, BitmapFont.glyphHeight);
        int length = array.length;
        // Also centres the text, but starts at the left edge and steps right, because the array
        // holds glyph rows in reverse order.
        int i = 66 - (length * BitmapFont.glyphWidth >> 1);
        while (--length >= 0) {
            graphics.drawImage(BitmapFont.currentImage, i, y - array[length] * BitmapFont.glyphHeight, 0);
            i += BitmapFont.glyphWidth;
        }
    }
    
    /**
     * Draws lines from the last slot, which splitRecords fills with the first line, down to slot
     * 0. Each line is centred and placed lower than the one before by lineHeight plus lineSpacing.
     */
    static void drawLines(final byte[][] array, final int n, int y, final Graphics graphics) {
        int intX = array.length;
        while (--intX >= 0) {
            graphics.setClip(0, y, 132, BitmapFont.glyphHeight);
            int i = array[intX].length;
            int intW = 66 - (i * BitmapFont.glyphWidth >> 1);
            while (--i >= 0) {
                graphics.drawImage(BitmapFont.currentImage, intW, y - array[intX][i] * BitmapFont.glyphHeight, 0);
                intW += BitmapFont.glyphWidth;
            }
            y += BitmapFont.lineHeight + BitmapFont.lineSpacing;
        }
    }
    
    /**
     * Draws intX lines after skipping the first skip lines of text; with 5 lines, skip 1 and intX
     * 2, it draws slots 3 and 2. Lines step down by lineHeight only.
     */
    static void drawLinesFrom(final byte[][] array, final int n, int y, final int skip, int intX, final Graphics graphics) {
        int line = array.length - skip;
        while (--intX >= 0) {
            graphics.setClip(0, y, 132, BitmapFont.glyphHeight);
            int i = array[--line].length;
            int intW = 66 - (i * BitmapFont.glyphWidth >> 1);
            while (--i >= 0) {
                graphics.drawImage(BitmapFont.currentImage, intW, y - array[line][i] * BitmapFont.glyphHeight, 0);
                intW += BitmapFont.glyphWidth;
            }
            y += BitmapFont.lineHeight;
        }
    }
    
    /**
     * Draws reversed glyph rows left-aligned from x n and returns the x after the last glyph, so
     * further text can follow.
     */
    static int drawBytesAdvance(final byte[] array, int n, final int y, final Graphics graphics) {
        graphics.setClip(0, y, 132, BitmapFont.glyphHeight);
        int length = array.length;
        while (--length >= 0) {
            graphics.drawImage(BitmapFont.currentImage, n, y - array[length] * BitmapFont.glyphHeight, 0);
            n += BitmapFont.glyphWidth;
        }
        return n;
    }
    
    /**
     * Characters are in reading order and become rows by subtracting charBase; the returned x lets
     * drawing continue to the right.
     */
    static int drawBufferAdvance(final StringBuffer sb, int n, final int y, final Graphics graphics) {
        graphics.setClip(0, y, 132, BitmapFont.glyphHeight);
        int index = 0;
        for (int length = sb.length(); index < length; ++index) {
            graphics.drawImage(BitmapFont.currentImage, n, y - (sb.charAt(index) - BitmapFont.charBase) * BitmapFont.glyphHeight, 0);
            n += BitmapFont.glyphWidth;
        }
        return n;
    }
    
    static int drawStringAdvance(final String s, int n, final int y, final Graphics graphics) {
        graphics.setClip(0, y, 132, BitmapFont.glyphHeight);
        int index = 0;
        for (int length = s.length(); index < length; ++index) {
            graphics.drawImage(BitmapFont.currentImage, n, y - (s.charAt(index) - BitmapFont.charBase) * BitmapFont.glyphHeight, 0);
            n += BitmapFont.glyphWidth;
        }
        return n;
    }
}
