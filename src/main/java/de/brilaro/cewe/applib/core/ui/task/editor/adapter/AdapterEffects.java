/*
 * Feeds the effect bar. The effects come once from the provider at construction, and each tile is
 * a square view showing the effect's title over one shared sample bitmap. Positions also serve as
 * item ids.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewEffect;

import java.util.List;

/**
 * The effect bar: one tile per image effect, which is dragged onto a photo.
 */
public class AdapterEffects extends BaseAdapter {

    /**
     * An image effect: the id of its filter and its title.
     */
    public static class Effect {
        private final String mFilterId;
        private final int mTitleResId;

        public Effect(String filterId, int titleResId) {
            mFilterId = filterId;
            mTitleResId = titleResId;
        }

        public String getFilterId() {
            return mFilterId;
        }

        public int getTitleResId() {
            return mTitleResId;
        }
    }

    /**
     * Supplies the effects of the bar.
     */
    public interface EffectsProvider {
        List<Effect> getEffects();
    }

    private final UIController mController;
    private final List<Effect> mEffects;
    /**
     * Tile edge in pixels: 64 dp, converted once when the adapter is created.
     */
    private final int mSize = UIProperties.dipToPix(64f);
    /**
     * Decoded on the first getView call and then reused by every tile, so the resource is read
     * only once.
     */
    private Bitmap mSample;

    public AdapterEffects(UIController controller, EffectsProvider provider) {
        mController = controller;
        // The provider's list is kept as given, not copied, so changes to that list show up in
        // getCount and getView.
        mEffects = provider.getEffects();
    }

    @Override
    public int getCount() {
        return mEffects.size();
    }

    @Override
    public Effect getItem(int position) {
        return mEffects.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled ViewEffect is reused; a null or any other convert view leads to a new square
        // tile of mSize.
        ViewEffect view = convertView instanceof ViewEffect ? (ViewEffect) convertView
                : new ViewEffect(mController.getContext(), mSize, mSize);
        if (mSample == null) {
            mSample = BitmapFactory.decodeResource(mController.getContext().getResources(), R.drawable.bg_80);
        }
        Effect e = mEffects.get(position);
        view.setEffect(mController.getContext().getString(e.getTitleResId()), mSample);
        return view;
    }
}
