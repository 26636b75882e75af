/*
 * Static helpers that each make one platform call: reading from or getting the length of a
 * MediaParser.InputReader, creating a SurfaceControl.Transaction or a named SurfaceSyncGroup,
 * setting a decode color space, or setting gesture exclusion rects. The methods share no state and
 * need no call order.
 */
package androidx.tracing;

import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.media.MediaParser;
import android.view.SurfaceControl;
import android.window.SurfaceSyncGroup;

import androidx.media3.ui.DefaultTimeBar;

import java.util.List;

public final class Trace$$ExternalSyntheticApiModelOutline0 {
    /**
     * Returns the count from reader.read unchanged, and lets its IOException propagate.
     */
    public static int m(MediaParser.InputReader reader, byte[] buffer, int offset, int length) throws java.io.IOException {
        return reader.read(buffer, offset, length);
    }

    public static long m(MediaParser.InputReader reader) {
        return reader.getLength();
    }

    /**
     * The cast throws ClassCastException when obj is not an InputReader.
     */
    public static MediaParser.InputReader m(Object obj) {
        return (MediaParser.InputReader) obj;
    }

    public static SurfaceControl.Transaction m() {
        return new SurfaceControl.Transaction();
    }

    public static SurfaceSyncGroup m(String str) {
        return new SurfaceSyncGroup(str);
    }

    public static void m(BitmapFactory.Options options, ColorSpace colorSpace) {
        options.inPreferredColorSpace = colorSpace;
    }

    /**
     * The raw list is passed through unchecked.
     */
    public static void m(DefaultTimeBar defaultTimeBar, List list) {
        defaultTimeBar.setSystemGestureExclusionRects(list);
    }
}
