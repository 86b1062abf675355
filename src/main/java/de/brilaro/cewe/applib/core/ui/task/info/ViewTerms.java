/*
 * Shows the partner's terms as rendered HTML with clickable links, plus an action-bar share button
 * that sends the raw HTML on. Both the page and sharing read the terms through TimedCacheTerms on
 * a forked thread, so the second read can come from its day-long cache. Each then hands its result
 * to the main thread.
 */
package de.brilaro.cewe.applib.core.ui.task.info;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.utils.SafeURLSpan;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.core.concurrent.Forked;

/**
 * The info page with the partner's terms and conditions.
 */
public class ViewTerms extends AbsInfoShareableView {

    public ViewTerms(Context context) {
        super(context);
    }

    @Override
    protected View getUI() {
        TextView tv = new TextView(getContext());
        tv.setLinkTextColor(getContext().getResources().getColor(R.color.href));
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        Forked.fork(() -> {
            final UIController controller = UIController.getInstance(getContext());
            // The HTML conversion also runs on the forked thread, leaving only the setText call
            // for the main thread. Terms that cannot be had come back as "", which gives an empty
            // page.
            final Spanned text = Html.fromHtml(TimedCacheTerms.getTerms(controller, controller.getCEWE().getModule(CWMXTCIService.class).getXTCI()));
            // Link spans are replaced through SafeURLSpan before display; post runs the update on
            // the view's UI thread.
            post(() -> tv.setText(SafeURLSpan.replaceURLSpans(text)));
        });
        return tv;
    }

    @Override
    public void share() {
        Forked.fork(() -> {
            final UIController controller = UIController.getInstance(getContext());
            // Shares the HTML source rather than the rendered spans, under the terms title.
            final String html = TimedCacheTerms.getTerms(controller, controller.getCEWE().getModule(CWMXTCIService.class).getXTCI());
            main.run(() -> AbsUISInfo.sendHtml(getContext(), html, getContext().getString(R.string.tabs_agb)));
        });
    }

    @Override
    public void setCustomActionBarView(UIController.CWActionbarConfigurator configurator) {
        configurator.setCustomView(createShareButton());
    }
}
