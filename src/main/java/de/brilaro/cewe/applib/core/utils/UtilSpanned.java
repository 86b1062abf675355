package de.brilaro.cewe.applib.core.utils;

import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;

import java.util.Arrays;

/**
 * Texts with links that run actions of the app instead of opening urls.
 */
public final class UtilSpanned {

    private UtilSpanned() {
    }

    /**
     * The links of the text (HTML if it is a plain string) run onLink; a text without links is one
     * link as a whole. If onRest is given, a tap on the rest of the text runs it.
     */
    public static Spanned asClickableLinkText(CharSequence text, Runnable onLink, Runnable onRest) {
        CharSequence formatted = text instanceof String ? WDYHtml.fromHtml((String) text, Html.FROM_HTML_MODE_COMPACT, null, null) : text;
        SpannableStringBuilder result = new SpannableStringBuilder(formatted);
        URLSpan[] links = result.getSpans(0, result.length(), URLSpan.class);
        if (links.length == 0) {
            result.setSpan(action(onLink), 0, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return result;
        }
        int restStart = 0;
        Arrays.sort(links, (a, b) -> Integer.compare(result.getSpanStart(a), result.getSpanStart(b)));
        for (URLSpan link : links) {
            int start = result.getSpanStart(link);
            int end = result.getSpanEnd(link);
            result.removeSpan(link);
            result.setSpan(action(onLink), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (onRest != null && start > restStart) {
                result.setSpan(action(onRest), restStart, start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            restStart = end;
        }
        if (onRest != null && restStart < result.length()) {
            result.setSpan(action(onRest), restStart, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return result;
    }

    private static ClickableSpan action(Runnable runnable) {
        return new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Runnables.runIfNotNull(runnable);
            }
        };
    }
}
