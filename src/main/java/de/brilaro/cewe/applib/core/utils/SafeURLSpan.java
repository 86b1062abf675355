package de.brilaro.cewe.applib.core.utils;

import android.content.ActivityNotFoundException;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Toast;

import org.slf4j.LoggerFactory;

/**
 * A link that does not crash the app when no app on the device opens its address.
 */
public class SafeURLSpan extends URLSpan {
    public SafeURLSpan(String url) {
        super(url);
    }

    @Override
    public void onClick(View widget) {
        try {
            super.onClick(widget);
        } catch (ActivityNotFoundException e) {
            LoggerFactory.getLogger(SafeURLSpan.class).warn("no app opens " + getURL(), e);
            Toast.makeText(widget.getContext(), getURL(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A copy of the text in which every link is a {@link SafeURLSpan}.
     */
    public static Spanned replaceURLSpans(Spanned text) {
        SpannableString res = new SpannableString(text);
        for (URLSpan span : res.getSpans(0, res.length(), URLSpan.class)) {
            int start = res.getSpanStart(span);
            int end = res.getSpanEnd(span);
            int flags = res.getSpanFlags(span);
            res.removeSpan(span);
            res.setSpan(new SafeURLSpan(span.getURL()), start, end, flags);
        }
        return res;
    }
}
