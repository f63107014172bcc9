/*
 * Text view that turns on subpixel positioning, kerning and anti-aliasing in every constructor.
 * When it is built from XML attributes, it also applies a custom font through FontUtil, read from
 * the FontableView styleable's font attribute.
 */
package ch.tordevia.passsecurium.ui.components;

import android.content.Context;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import ch.tordevia.passsecurium.R;
import ch.tordevia.passsecurium.core.util.FontUtil;

public class FontableTextView extends AppCompatTextView {

    public FontableTextView(Context context)
    {
        super(context);
        init();
    }

    public FontableTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
        // Only the attribute-taking constructors apply a font; a view built in code gets just the
        // paint flags.
        FontUtil.setCustomFont(this, attrs, R.styleable.ch_tordevia_passsecurium_ui_components_FontableView, R.styleable.ch_tordevia_passsecurium_ui_components_FontableView_font);
    }

    public FontableTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
        FontUtil.setCustomFont(this, attrs, R.styleable.ch_tordevia_passsecurium_ui_components_FontableView, R.styleable.ch_tordevia_passsecurium_ui_components_FontableView_font);
    }

    private void init()
    {
        // The flags are OR-ed into the current ones, so flags already set by the superclass stay
        // on.
        setPaintFlags(getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG | Paint.DEV_KERN_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
    }
}
