/*
 * Builds the about page as a vertical list. The version line is filled at once, while the licenses
 * view starts empty. The license listing is assembled on a forked thread from the XML info bundles
 * and written into that view on the main thread once it is complete.
 */
package de.brilaro.cewe.applib.core.ui.task.info;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.applib.core.AppLibSpecificsFactory;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.info.licenses.license.InfoBundle;
import de.brilaro.core.concurrent.Forked;

import java.util.Map;

/**
 * The page about the software: the app's version and the libraries it contains with their
 * licenses.
 */
public class ViewAbout extends AbsInfoView {

    public ViewAbout(Context context) {
        super(context);
    }

    @Override
    protected View getUI() {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView version = new TextView(getContext());
        version.setText(getContext().getString(R.string.view_about_version, AppLibSpecificsFactory.getAppSpecifics().getVersionName()));
        layout.addView(version);

        TextView licenses = new TextView(getContext());
        // The view is added empty so that the layout can be returned at once; its text arrives
        // later from the forked task.
        layout.addView(licenses);
        Forked.fork(() -> {
            StringBuilder sb = new StringBuilder();
            for (InfoBundle bundle : InfoBundle.getXMLBundles()) {
                // Each bundle starts a new line with its name, and its licenses follow, indented
                // by two spaces, as "name (link)".
                sb.append('\n').append(bundle.getName());
                for (Map<String, String> license : bundle.getLicenses()) {
                    sb.append("\n  ").append(license.get("name"));
                    // The part in parentheses is appended only when the license map has a "link"
                    // entry.
                    if (license.get("link") != null) {
                        sb.append(" (").append(license.get("link")).append(')');
                    }
                }
            }
            // Views may only be changed on the main thread, so the finished text is handed over
            // there.
            main.run(() -> licenses.setText(sb.toString()));
        });
        return layout;
    }
}
