/*
 * Applies a custom typeface to a view, where the font file name comes from a styled XML attribute.
 * Fonts load from assets/fonts, and each loaded Typeface is cached by file name through a
 * SoftReference. The garbage collector may drop a cached font under memory pressure, in which case
 * it is loaded again on the next request.
 */
package ch.tordevia.passsecurium.core.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.Hashtable;

public class FontUtil {

    public final static String TAG = FontUtil.class.getSimpleName();
    /**
     * This cache is the only state the file keeps, and all access to it goes through getFont.
     * getFont also synchronizes on the cache, so its check-then-insert runs as one step.
     */
    private static final Hashtable<String, SoftReference<Typeface>> fontCache = new Hashtable<String, SoftReference<Typeface>>();

    public static void setCustomFont(View textView, AttributeSet attrs, int[] attributeSet, int fontId) {
        TypedArray customFont = textView.getContext().obtainStyledAttributes(attrs, attributeSet);
        // fontId is an index into the attributeSet array, not a resource id. If the attribute is
        // absent, the result is null and no font is applied.
        String fontFileName = customFont.getString(fontId);

        setCustomFont(textView, fontFileName);
        // The name has already been copied out, so the TypedArray can be recycled after it is
        // used.
        customFont.recycle();
    }

    /**
     * @param textView   View to apply custom font.
     * @param asset Name of the font asset.
     * @return true if the font was successfully loaded.
     */
    private static boolean setCustomFont(View textView, String asset) {
        boolean result = false;
        // A null or empty asset name returns false without touching the view.
        if (!TextUtils.isEmpty(asset)) {
            try {
                Typeface font = getFont(textView.getContext(), asset);
                // A view that is not a TextView still causes the font to load and the method to
                // return true, even though no typeface is set on it.
                if (textView instanceof TextView) {
                    ((TextView) textView).setTypeface(font);
                }
                result = true;
            } catch (Exception e) {
                // Any failure, such as a missing asset file, is logged and the method returns
                // false. The public overload ignores this result.
                Log.e(TAG, "Could not get typeface: " + asset, e);
            }
        }
        return result;
    }

    private static Typeface getFont(Context context, String name) {
        synchronized (fontCache) {
            Typeface tf;
            // A cache hit needs both the map entry and its referent. A SoftReference that has been
            // cleared falls through to a reload that replaces the entry.
            if (fontCache.get(name) != null && fontCache.get(name).get() != null) {
                tf = fontCache.get(name).get();
            } else {
                // For example, the name "Roboto.ttf" is read from the asset path
                // "fonts/Roboto.ttf".
                tf = Typeface.createFromAsset(context.getAssets(), "fonts" + File.separator + name);
                fontCache.put(name, new SoftReference<>(tf));
            }

            return tf;
        }
    }
}
