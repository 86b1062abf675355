package de.brilaro.cewe.applib.core.ui.task.editor.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import de.brilaro.cewe.applib.core.R;

/**
 * The predefined settings of the automatic image correction: 0 (none chosen), then the
 * default, the dark-fix and the tint-fix setting. The item is also its id.
 */
public class AdapterEffectsPCPreDefined extends ArrayAdapter<Integer> {

    public AdapterEffectsPCPreDefined(Context context, int resource) {
        super(context, resource);
        for (int i = 0; i <= 3; i++) {
            add(i);
        }
    }

    @Override
    public long getItemId(int position) {
        Integer item = getItem(position);
        return item == null ? 0 : item;
    }
}
