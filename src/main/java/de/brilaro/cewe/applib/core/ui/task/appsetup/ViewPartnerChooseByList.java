/*
 * Shows a country's partners as a list of tiles that can be selected. Each tile is a name text
 * with a logo image above it; a background task loads the partner's landscape logo URL into the
 * image and, when that works, hides the name on the main thread. The constructor fixes the limit
 * state once. The base class asks createAdapter for the list adapter, whose count reads
 * mAccountLimitEnabled on every call, so clearing the flag and dropping the adapter is enough to
 * show all partners. Two buttons pass their listeners straight through, and a third appears only
 * while the limit is on.
 */
package de.brilaro.cewe.applib.core.ui.task.appsetup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.mvw.modlay.MLListLayoutParams;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.resources.provider.keyaccountgroupprovider.KeyaccountGroupProvider;
import de.brilaro.cewe.xtci.model.Keyaccount;
import de.brilaro.core.concurrent.ListeningExecutorService;

import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * The partners of the country to choose from, one tile each with the partner's logo (loaded on
 * the given executor) or else its name. With the limit on, only the first {@link #LIMIT} partners
 * show, until "show all" lifts it. Buttons lead to the country choice and to the code entry.
 */
public class ViewPartnerChooseByList extends AbsViewListSelection<Keyaccount> {
    /**
     * With 8, a country with 9 or more partners starts limited to 8 tiles. A country with exactly
     * 8 shows no "show all" button, since the limit needs more than LIMIT partners to turn on.
     */
    static final int LIMIT = 8;

    private final List<Keyaccount> mPartners;
    private final ListeningExecutorService mExec;
    /**
     * Set once in the constructor and cleared only by the "show all" button; nothing sets it back
     * to true.
     */
    private boolean mAccountLimitEnabled;

    public ViewPartnerChooseByList(UIController ctrl, Context context, List<Keyaccount> partners,
                                   ListeningExecutorService exec, KeyaccountGroupProvider.Entry entry,
                                   boolean accountLimitEnabled, View.OnClickListener onOtherCountry,
                                   View.OnClickListener onEnterCode) {
        super(ctrl, context, UIProperties.IsScreenTablet(), true, true, true);
        mPartners = partners;
        mExec = exec;
        // The limit turns on only when it would hide something: with 12 partners and the flag
        // given it is true, with 8 it stays false even when asked for.
        mAccountLimitEnabled = accountLimitEnabled && partners.size() > LIMIT;
        mTextTitle.setText(R.string.choose_partner_title);
        // The subtitle is the entry's country, named in the device's language.
        mTextSub.setText(entry.getLocale().getDisplayCountry(Locale.getDefault()));

        mExtraContent.setOrientation(VERTICAL);
        // Buttons stack vertically in the extra area in this order: other country, enter code,
        // then show all.
        addButton(R.string.appsetup_other_country, onOtherCountry);
        addButton(R.string.appsetup_enter_code, onEnterCode);
        if (mAccountLimitEnabled) {
            // The listener is set afterwards because the lambda needs the button itself in order
            // to hide it.
            final Button showAll = addButton(R.string.appsetup_show_all_partners, null);
            showAll.setOnClickListener(v -> {
                // Clearing the flag first makes the rebuilt adapter's getCount return the full
                // list size.
                mAccountLimitEnabled = false;
                showAll.setVisibility(GONE);
                // the adapter is built again with all partners on the next layout
                mViewList.setAdapter(null);
                requestLayout();
            });
        }
    }

    /**
     * Adds a plain button with the given text resource to the extra content and returns it so the
     * caller can change it further; a null listener leaves it without a click action.
     */
    private Button addButton(int text, View.OnClickListener listener) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setOnClickListener(listener);
        mExtraContent.addView(button);
        return button;
    }

    /**
     * @return true while only the first partners are shown
     */
    public boolean getAccoutLimitEnabled() {
        return mAccountLimitEnabled;
    }

    /**
     * Clears the list's current selection through its selection handler.
     */
    public void deselect() {
        mViewList.getSelectedHandler().deselect();
    }

    @Override
    protected Adapter createAdapter(final int w, final int h, final int gravity) {
        return new BaseAdapter() {
            @Override
            public int getCount() {
                // Read on every call, so the count follows the flag: 20 partners give 8 while
                // limited and 20 after.
                return mAccountLimitEnabled ? Math.min(LIMIT, mPartners.size()) : mPartners.size();
            }

            @Override
            public Keyaccount getItem(int position) {
                return mPartners.get(position);
            }

            @Override
            public long getItemId(int position) {
                // Item ids come from the partner, so the list can tell items apart by partner id
                // rather than by position.
                return getItem(position).getId();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                Keyaccount partner = getItem(position);
                // Each call builds a fresh tile and starts its own logo load.
                FrameLayout tile = new FrameLayout(getContext());
                tile.setLayoutParams(new MLListLayoutParams(w, h));
                TextView name = new TextView(getContext());
                name.setText(partner.getShortName());
                name.setGravity(gravity | Gravity.CENTER_VERTICAL);
                // The name goes in first, so the logo, added second, draws above it in the frame;
                // both fill the full w by h.
                tile.addView(name, new FrameLayout.LayoutParams(w, h));
                ImageView logo = new ImageView(getContext());
                logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
                tile.addView(logo, new FrameLayout.LayoutParams(w, h));
                // Until the logo arrives, or if it never does, the name text is what the tile
                // shows.
                loadLogo(partner.getLandscapeLogoURL(), logo, name);
                return tile;
            }
        };
    }

    /**
     * The name stays visible if there is no logo or it cannot be loaded.
     */
    private void loadLogo(final String url, final ImageView logo, final TextView name) {
        // Without a URL nothing is loaded and the name stays the tile's only content.
        if (url == null || url.isEmpty()) {
            return;
        }
        // Download and decode run on the given executor, off the main thread; the task returns
        // null because only its side effect matters.
        mExec.submit(() -> {
            try (InputStream in = new URL(url).openStream()) {
                final Bitmap bitmap = BitmapFactory.decodeStream(in);
                // decodeStream returns null for data it cannot decode as an image; then nothing
                // changes and no warning is logged.
                if (bitmap != null) {
                    // Views may only be touched on the main thread, so the bitmap is handed over
                    // there. The name becomes INVISIBLE, not GONE, so the tile keeps its layout.
                    main.run(() -> {
                        logo.setImageBitmap(bitmap);
                        name.setVisibility(INVISIBLE);
                    });
                }
            } catch (IOException e) {
                // A network or stream failure only logs a warning with the URL; the name stays
                // visible.
                LoggerFactory.getLogger(ViewPartnerChooseByList.class).warn("partner logo not loaded: {}", url, e);
            }
            return null;
        });
    }
}
