package de.brilaro.cewe.applib.core.ui.views.wheelspinner;

import android.app.Dialog;
import android.content.Context;
import android.widget.Adapter;

import de.brilaro.android.views.MVW_Wheelspinner;

/**
 * A dialog showing a wheel spinner to pick one item of an adapter.
 */
public class DialogWheelSpinner<Model> {
    private final Dialog                    mDialog;
    private final MVW_Wheelspinner<Adapter> mWheelspinner;

    public DialogWheelSpinner(Context context) {
        mWheelspinner = new MVW_Wheelspinner<>(context);
        mDialog = new Dialog(context);
        mDialog.setContentView(mWheelspinner);
        mDialog.setCanceledOnTouchOutside(true);
    }

    public Dialog getDialog() {
        return mDialog;
    }

    public MVW_Wheelspinner<Adapter> getWheelspinner() {
        return mWheelspinner;
    }

    public void setAdapter(Adapter adapter) {
        mWheelspinner.setAdapter(adapter);
    }

    public void setListenerWheelspinner(MVW_Wheelspinner.OnItemClickedListener listener) {
        mWheelspinner.setOnItemClickedListener(listener);
    }

    /**
     * Selects the item at the index.
     */
    public void setPreSelected(int index) {
        mWheelspinner.setSelectedPosition(index);
    }

    /**
     * Selects the item (nothing is selected if the adapter does not hold it).
     */
    public void setPreSelected(Model item) {
        Adapter adapter = mWheelspinner.getAdapter();
        int index = -1;
        if (adapter != null && item != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                if (item.equals(adapter.getItem(i))) {
                    index = i;
                    break;
                }
            }
        }
        setPreSelected(index);
    }
}
