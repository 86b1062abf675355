/*
 * Shows only sources that are both visible and online sources, each as a white card with an icon
 * and a label. Each label reads as either "open" or "connect to" the source, depending on its
 * online status. getView ignores convertView and builds a fresh view tree every time. Each card is
 * first drawn in the offline state, then updated from the source's last-known status or from an
 * asynchronous check handled on the main thread. A login-status listener refreshes the list, and
 * destroy() unregisters it.
 */
package de.brilaro.android.filepicker;

import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.sourcemanager.ContextProvider;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.ISourceManager.ISource;
import de.brilaro.android.sourcemanager.ISourceManager.OnLoginStatusChangedListener;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.android.views.filepicker.IconFactory;

import java.util.ArrayList;
import java.util.List;

import std.Destroyable;
import std.Optional;
import std.Result;
import std.concurrent.Exec;

/**
 * einfacher Adapter, um die Online-Sources anzuzeigen
 */
public class SourceAdapterOnline extends BaseAdapter implements Destroyable {

    private final ISourceManager                        mSM;
    private       ContextProvider                       mContextProvider;
    private       List<ISource>                         mListSources = new ArrayList<>();
    /**
     * Registered through SM.get() in the constructor. It stays registered until destroy() is
     * called.
     */
    private final OnLoginStatusChangedListener mOnLoginStatusChangedListener;


    SourceAdapterOnline(final ContextProvider cp, final ISourceManager sm) {
        mSM = sm;
        mContextProvider = cp;
        updateList();

        mOnLoginStatusChangedListener = SM.get().registerOnLoginStatusChangedListener(
                (source, loggedIn) -> notifyDataSetInvalidated());
    }

    @Override
    public void notifyDataSetChanged() {
        // The snapshot is rebuilt before observers are notified, so their calls to getCount() and
        // getItem() see the new list.
        updateList();
        super.notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetInvalidated() {
        updateList();
        super.notifyDataSetInvalidated();
    }


    private void updateList() {
        final List<ISource> list = new ArrayList<>();

        for (ISource source : mSM.getSources()) {
            // Both conditions are required. A visible source that is not an online source is left
            // out, and so is an online source that is hidden.
            if (source.isVisible() && source.isOnlineSource()) {
                list.add(source);
            }
        }

        mListSources = list;
    }

    @Override
    public int getCount() {
        return mListSources.size();
    }

    @Override
    public ISource getItem(int position) {
        return mListSources.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the name resource id, so an item keeps its id when the list is rebuilt. Two sources
        // sharing a name resource would get the same id.
        return mListSources.get(position).getResIdName();
    }


    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // Both sizes are converted to pixels once. The card padding below is derived from
        // iconSize.
        final int iconSize = UIProperties.dipToPix(30);
        int padding = UIProperties.dipToPix(2);

        final LinearLayout root = new LinearLayout(parent.getContext());
        root.setPadding(padding, padding, padding, padding);
        // Lets the inner card draw into the root's padding, which is where its elevation shadow
        // falls.
        root.setClipToPadding(false);

        final LinearLayout ll = new LinearLayout(parent.getContext());

        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setBackgroundColor(Color.WHITE);
        ll.setGravity(Gravity.CENTER_VERTICAL);
        // The horizontal padding is half the icon size and the vertical padding is a third, using
        // integer division. Example: an icon size of 90 px gives 45 px left and right and 30 px
        // top and bottom.
        ll.setPadding(iconSize / 2, iconSize / 3, iconSize / 2, iconSize / 3);

        // setElevation exists only from API 21 on. Older devices get a flat card.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ll.setElevation(padding);
        }

        final ISource source = getItem(position);
        final ImageView ico = new ImageView(parent.getContext());
        final TextView label = new TextView(parent.getContext());

        // The offline look is applied at once, so the card never appears without an icon or text
        // while the status is unknown.
        setValuesToOnlineStatus(parent, source, ico, label, iconSize,
                R.color.filepicker_source_offline, R.string.fp_online_source_connect_to);

        Optional<Boolean> online = source.isOnlineLastKnown();
        if (online.isPresent()) {
            if (online.get()) {
                setValuesToOnlineStatus(parent, source, ico, label, iconSize,
                        R.color.filepicker_source_online, R.string.fp_online_source_open);
            } else {
                setValuesToOnlineStatus(parent, source, ico, label, iconSize,
                        R.color.filepicker_source_offline, R.string.fp_online_source_connect_to);

            }
        } else {
            // The closure updates the views created in this call. Because views are never reused
            // here, no binding check is needed. A result that arrives after the card is discarded
            // only changes detached views.
            source.isOnline(mContextProvider).whenDone(Exec.inMain(), result -> {
                if (result.isOk() && result.get()) {
                    setValuesToOnlineStatus(parent, source, ico, label, iconSize,
                            R.color.filepicker_source_online,
                            R.string.fp_online_source_open);
                } else {
                    setValuesToOnlineStatus(parent, source, ico, label, iconSize,
                            R.color.filepicker_source_offline,
                            R.string.fp_online_source_connect_to);
                }
                return Result.none();
            });
        }

        ico.setAdjustViewBounds(true);
        ll.addView(ico);

        label.setGravity(Gravity.CENTER_VERTICAL);
        label.setTextColor(parent.getContext().getResources().getColor(
                R.color.online_sources_text_color));
        label.setPadding(UIProperties.dipToPix(10), 0, 0, 0);
        // MATCH_PARENT width lets the label take the space after the icon inside the horizontal
        // card.
        ll.addView(label, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // The margins match the root padding, keeping the card inset on all sides inside the root.
        layoutParams.setMargins(padding, padding, padding, padding);

        root.addView(ll, layoutParams);

        return root;
    }

    /**
     * Uses white when the icon may not be tinted, and otherwise the given color resource. The
     * label is the given format string with the source's name as its argument.
     */
    private void setValuesToOnlineStatus(ViewGroup parent, ISource source, ImageView ico,
                                         TextView label, int iconSize, int colorId, int resTextId) {
        int color = source.isIconForbiddenToBeColored() ? Color.WHITE
                : parent.getContext().getResources().getColor(colorId);
        ico.setImageBitmap(
                IconFactory.createIconSimple(parent.getContext(), iconSize, color, source.getResIdIcon())
        );
        label.setText(parent.getContext().getString(
                resTextId,
                parent.getContext().getString(source.getResIdName())));
    }

    @Override
    public void destroy() {
        SM.get().unregisterListener(mOnLoginStatusChangedListener);
    }

}
