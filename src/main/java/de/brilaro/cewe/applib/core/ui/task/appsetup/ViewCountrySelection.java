/*
 * Lists the given entries through an adapter. The base class calls createAdapter with the tile
 * width, height and gravity, and each tile is a TextView showing the entry's country name in the
 * device language.
 */
package de.brilaro.cewe.applib.core.ui.task.appsetup;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.mvw.modlay.MLListLayoutParams;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.resources.provider.keyaccountgroupprovider.KeyaccountGroupProvider;

import java.util.List;
import java.util.Locale;

/**
 * The countries of the keyaccount group to choose from, one tile each, named in the user's
 * language. A click chooses at once.
 */
public class ViewCountrySelection extends AbsViewListSelection<KeyaccountGroupProvider.Entry> {
    /**
     * Read by the adapter on every call, so it must stay in step with what the list shows.
     */
    private final List<KeyaccountGroupProvider.Entry> mEntries;

    public ViewCountrySelection(UIController ctrl, Context context, List<KeyaccountGroupProvider.Entry> entries) {
        super(ctrl, context, UIProperties.IsScreenTablet(), false, true, true);
        mEntries = entries;
        // mTextTitle comes from the base class.
        mTextTitle.setText(R.string.appsetup_choose_country);
    }

    @Override
    protected Adapter createAdapter(final int w, final int h, final int gravity) {
        return new BaseAdapter() {
            @Override
            public int getCount() {
                // An empty list yields no tiles.
                return mEntries.size();
            }

            @Override
            public KeyaccountGroupProvider.Entry getItem(int position) {
                return mEntries.get(position);
            }

            @Override
            public long getItemId(int position) {
                // The position serves as the id, so ids follow the order of mEntries.
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled view is reused only if it is a TextView. Every property is set again
                // below, since a recycled tile may still carry another entry's values.
                TextView tile = convertView instanceof TextView ? (TextView) convertView : new TextView(getContext());
                tile.setLayoutParams(new MLListLayoutParams(w, h));
                // The base's gravity is combined with vertical centring.
                tile.setGravity(gravity | Gravity.CENTER_VERTICAL);
                // With this overload the size is read in scaled pixels.
                tile.setTextSize(18);
                // Padding is horizontal only; the vertical position comes from the gravity.
                tile.setPadding(UIProperties.GetPadding(), 0, UIProperties.GetPadding(), 0);
                // Named in the default locale. Example: country "AT" reads "Austria" on an English
                // device and "Österreich" on a German one.
                tile.setText(getItem(position).getLocale().getDisplayCountry(Locale.getDefault()));
                return tile;
            }
        };
    }
}
