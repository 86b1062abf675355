/*
 * Lists the visible sources that are not online as vertical cells with an icon and a name. The
 * list is a snapshot taken in the constructor and taken again in notifyDataSetChanged before
 * observers are told, so views rebuild against the new list.
 */
package de.brilaro.android.filepicker;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.datasourceviewgetter.Utils;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.ISourceManager.ISource;

/**
 * The sources on the device (not online), each as icon and name; the item id is the name's
 * resource id.
 */
class SourceAdapterLocal extends BaseAdapter {
    private final ISourceManager mSM;
    private List<ISource> mSources = new ArrayList<>();

    SourceAdapterLocal(ISourceManager sm) {
        mSM = sm;
        updateList();
    }

    private void updateList() {
        List<ISource> list = new ArrayList<>();
        for (ISource s : mSM.getSources()) {
            if (s.isVisible() && !s.isOnlineSource()) {
                list.add(s);
            }
        }
        // A new list is filled and then swapped in as a whole, so the adapter never sees a
        // half-built list.
        mSources = list;
    }

    @Override
    public void notifyDataSetChanged() {
        // Refilled before super notifies, so observers read the new count and items.
        updateList();
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mSources.size();
    }

    @Override
    public ISource getItem(int position) {
        return mSources.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Sources that share a name resource also share an item id.
        return mSources.get(position).getResIdName();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ISource source = getItem(position);
        // Builds a fresh cell on each call: an icon 48 dp square on top, centred, with the name
        // below it.
        LinearLayout ll = new LinearLayout(parent.getContext());
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setGravity(Gravity.CENTER);
        int pad = UIProperties.GetPadding();
        ll.setPadding(pad, pad, pad, pad);
        ImageView ico = new ImageView(parent.getContext());
        ico.setImageBitmap(Utils.colorBitmapOnline(parent.getContext(), source.getResIdIcon()));
        int size = UIProperties.dipToPix(48f);
        ll.addView(ico, new LinearLayout.LayoutParams(size, size));
        TextView label = new TextView(parent.getContext());
        label.setText(source.getResIdName());
        label.setTextColor(Color.DKGRAY);
        label.setGravity(Gravity.CENTER);
        ll.addView(label);
        return ll;
    }
}
