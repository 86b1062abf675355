/*
 * A vertical form with a message on top and one check box per data source id, each labelled by
 * DefaultSourceNameProvider. The boxes are built in the order of the copied id list, so index i of
 * mIds always belongs to index i of mBoxes. setSelection and getSelection both walk the two lists
 * together by that index.
 */
package de.brilaro.android.sourcemanager.dslinker;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.sourcemanager.DefaultSourceNameProvider;

/**
 * Asks which data sources to search: a message and one check box per data source.
 */
public class ViewStartScan extends LinearLayout {
    private final TextView mMessage;
    private final List<String> mIds;
    private final List<CheckBox> mBoxes = new ArrayList<>();

    public ViewStartScan(Context context, List<String> dataSourceIds) {
        super(context);
        setOrientation(VERTICAL);
        int pad = UIProperties.GetPadding();
        setPadding(pad, pad, pad, pad);
        mMessage = new TextView(context);
        addView(mMessage);
        // The ids are copied so that later changes to the caller's list cannot break the pairing
        // of ids and boxes.
        mIds = new ArrayList<>(dataSourceIds);
        DefaultSourceNameProvider names = new DefaultSourceNameProvider();
        for (String id : mIds) {
            CheckBox box = new CheckBox(context);
            box.setText(names.getSourceName(context, id));
            mBoxes.add(box);
            addView(box);
        }
    }

    public void setMessage(CharSequence message) {
        mMessage.setText(message);
    }

    /**
     * Checks exactly the given data sources.
     */
    public void setSelection(List<String> dataSourceIds) {
        for (int i = 0; i < mIds.size(); i++) {
            // A shown id missing from the argument unchecks its box, and ids in the argument that
            // have no box are ignored.
            mBoxes.get(i).setChecked(dataSourceIds.contains(mIds.get(i)));
        }
    }

    /**
     * @return the ids of the checked data sources, in their order
     */
    public List<String> getSelection() {
        // The result follows the order of the ids given to the constructor, not the order in which
        // the boxes were checked.
        List<String> selected = new ArrayList<>();
        for (int i = 0; i < mIds.size(); i++) {
            if (mBoxes.get(i).isChecked()) {
                selected.add(mIds.get(i));
            }
        }
        return selected;
    }
}
