/*
 * Adapts a wheel spinner model to a list adapter: the count and the items come straight from the
 * model. Each row is a centered, padded TextView showing the model's caption for that item.
 */
package de.brilaro.cewe.applib.core.ui.views.wheelspinner;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;

/**
 * Shows the items of a picker model as lines of text (their captions).
 */
public class AdapterSimpleText<Model> extends BaseAdapter {
    private final ViewWheelspinnerPicker.IModelAdapter<Model> mModel;

    public AdapterSimpleText(ViewWheelspinnerPicker.IModelAdapter<Model> model) {
        mModel = model;
    }

    @Override
    public int getCount() {
        return mModel.getCount();
    }

    @Override
    public Model getItem(int position) {
        return mModel.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids stay tied to an item only while the model's order
        // is unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled view when it is a TextView and otherwise creates one; padding and
        // gravity are applied again on every call.
        TextView tv = convertView instanceof TextView ? (TextView) convertView : new TextView(parent.getContext());
        int p = UIProperties.dipToPix(12);
        tv.setPadding(p, p, p, p);
        tv.setGravity(Gravity.CENTER);
        tv.setText(mModel.getModelCaption(getItem(position)));
        return tv;
    }
}
