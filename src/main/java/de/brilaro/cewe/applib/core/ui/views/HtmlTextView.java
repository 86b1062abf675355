package de.brilaro.cewe.applib.core.ui.views;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.widget.TextView;

import de.brilaro.cewe.applib.core.utils.CustomTagHandler;
import de.brilaro.cewe.applib.core.utils.WDYHtml;

/**
 * A text view whose plain texts are HTML: they are shown formatted, with links that react to taps.
 * Texts that are already formatted are shown as they are.
 */
public class HtmlTextView extends TextView {

    public HtmlTextView(Context context) {
        super(context);
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    public HtmlTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        if (text instanceof String && !((String) text).isEmpty()) {
            Spanned html = WDYHtml.fromHtml((String) text, Html.FROM_HTML_MODE_COMPACT, null, new CustomTagHandler());
            super.setText(html, type);
        } else {
            super.setText(text, type);
        }
    }
}
