/*
 * Picks the usable font closest to the asked style, copies its file from the provider into a
 * temporary file in the cache directory, and builds the Typeface from that copy with the style
 * applied. The copy is deleted afterwards, and any failure yields null.
 */
package typeface;

import android.content.Context;
import android.graphics.Typeface;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import font.FontFetcher;

public abstract class TypefaceFactory {
    /**
     * Builds the Typeface from the font file that best matches the style (bold: weight 700,
     * italic), read from the provider. Returns null when no font file can be read.
     */
    public static Typeface createFromFonts(Context context, CancellationSignal cancellationSignal, FontFetcher.FontRequest[] fonts, int style) {
        FontFetcher.FontRequest best = null;
        int bestScore = Integer.MAX_VALUE;
        int weight = (style & Typeface.BOLD) != 0 ? 700 : 400;
        boolean italic = (style & Typeface.ITALIC) != 0;
        for (FontFetcher.FontRequest font : fonts) {
            // The score is the weight gap plus 1000 for an italic mismatch: asking bold upright
            // (700), a 600 italic scores 1100 and a 400 upright 300, so the upright one wins.
            int score = Math.abs(font.getWeight() - weight) + (font.isItalic() == italic ? 0 : 1000);
            // Fonts with a non-zero result code are skipped, and on a tie the earlier font stays.
            if (font.getResultCode() == 0 && score < bestScore) {
                best = font;
                bestScore = score;
            }
        }
        if (best == null) {
            return null;
        }
        File copy = null;
        try (ParcelFileDescriptor descriptor = context.getContentResolver().openFileDescriptor(best.getUri(), "r", cancellationSignal)) {
            if (descriptor == null) {
                return null;
            }
            copy = File.createTempFile("font", ".ttf", context.getCacheDir());
            try (FileInputStream in = new FileInputStream(descriptor.getFileDescriptor());
                 FileOutputStream out = new FileOutputStream(copy)) {
                in.getChannel().transferTo(0, Long.MAX_VALUE, out.getChannel());
            }
            return Typeface.create(Typeface.createFromFile(copy), style);
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            // Runs on success and failure alike, so no temporary copy is left behind.
            if (copy != null) {
                copy.delete();
            }
        }
    }
}
