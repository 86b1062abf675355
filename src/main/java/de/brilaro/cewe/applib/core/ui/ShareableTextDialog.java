/*
 * Builds a dialog that shows an HTML text in a padded, scrolling view with tappable links, and
 * offers buttons to share that HTML or close the dialog.
 */
package de.brilaro.cewe.applib.core.ui;

import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.ScrollView;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.info.AbsUISInfo;
import de.brilaro.cewe.applib.core.utils.SafeURLSpan;

/**
 * Shows a text (HTML, e.g. terms and conditions) in a dialog from which it can be shared.
 */
public final class ShareableTextDialog {
    private ShareableTextDialog() {
    }

    public static void showShareableText(UIController controller, String title, String html) {
        TextView text = new TextView(controller.getContext());
        int p = UIProperties.dipToPix(16);
        text.setPadding(p, p, p, p);
        text.setMovementMethod(LinkMovementMethod.getInstance());
        // A null html shows as empty text. The parsed spans pass through
        // SafeURLSpan.replaceURLSpans, but the share button sends the raw html argument as given,
        // even when it is null.
        text.setText(SafeURLSpan.replaceURLSpans(Html.fromHtml(html == null ? "" : html)));
        ScrollView scroll = new ScrollView(controller.getContext());
        scroll.addView(text);
        Dlg.buildContent(controller.getContext())
           .setTitle(title)
           .setContent(scroll)
           .addButton(R.string.abc_shareactionprovider_share_with, dialog -> AbsUISInfo.sendHtml(controller.getContext(), html, title))
           .addButton(R.string.button_close, dialog -> dialog.dismiss())
           .create().show();
    }
}
