/*
 * A read-only text field that works as a picker over the items of an IModelAdapter. Tapping it
 * opens a dialog wheel spinner. Confirming the centered item writes its caption into the field,
 * stores the item on the adapter and reports it to the SelectionCallback. setModel creates the
 * dialog and wires both the wheel listener and the tap listener, so the field does nothing on tap
 * until setModel has been called. The adapter holds the selection: resetSelection and each opening
 * of the dialog re-read it.
 */
package de.brilaro.cewe.applib.core.ui.views.wheelspinner;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;

import de.brilaro.android.views.MVW_Wheelspinner;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;

/**
 * A spinner-like view which opens a wheel spinner in a dialog to pick a model item.
 */
public class ViewWheelspinnerPicker<Model> extends EditText
{

    private IModelAdapter<Model> mModelAdapter;
    private SelectionCallback<Model> mCallback;
    private DialogWheelSpinner<Model> mDialog;
    /**
     * Last picked or set item. It can differ from the adapter's selection until resetSelection
     * copies the adapter's value back.
     */
    private Model mSelected;

    public ViewWheelspinnerPicker(UIController controller)
    {
        super(controller.getContext());
        init(controller);
    }

    /**
     * Makes the field non-editable. Input type 0 (TYPE_NULL) disables text entry, and turning
     * focus off sends taps to the click listener set in setModel. Only the controller constructor
     * runs this; the XML constructors keep the EditText defaults.
     */
    public void init(UIController controller)
    {
        setBackgroundResource(R.drawable.global_spinner_ab_default_holo_light);
        setInputType(0);
        setFocusable(false);
    }

    public ViewWheelspinnerPicker(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ViewWheelspinnerPicker(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public void setSelectionCallback(SelectionCallback<Model> selectionCallback)
    {
        mCallback = selectionCallback;
    }

    public Model getSelectedItem()
    {
        return mSelected;
    }

    public void setSelection(Model pos)
    {
        mSelected = pos;
        if (mModelAdapter != null)
        {
            // The adapter returns the item's index, or -1 when it cannot refresh the selection.
            // Only a real index is passed to the dialog as the wheel's preselection.
            int index = mModelAdapter.setSelectedItem(pos);
            if (index != -1)
            {
                mDialog.setPreSelected(index);
            }
            setText(mModelAdapter.getModelCaption(pos));
        }
    }

    @Override public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        if (enabled == true)
        {
            setTextColor(Color.BLACK);
        } else
        {
            setTextColor(0xFFAAAAAA);
        }
    }

    public void resetSelection()
    {
        mSelected = mModelAdapter.getSelectedItem();
        if (mDialog != null)
        {
            mDialog.setPreSelected(mModelAdapter.getSelectedItem());
        }
        if (mModelAdapter != null)
        {
            // Clears the caption when the adapter has no selection.
            setText(mSelected != null ? mModelAdapter.getModelCaption(mSelected) : "");
        }
    }

    public IModelAdapter<Model> getModel()
    {
        return mModelAdapter;
    }

    public void setModel(IModelAdapter<Model> model)
    {
        mModelAdapter = model;
        // A new dialog is built for each model; the tap listener set below replaces the earlier
        // one.
        mDialog = new DialogWheelSpinner<>(getContext());
        // Runs before the dialog gets its adapter, so only the selection and the caption are
        // synced at this point.
        resetSelection();

        mDialog.setAdapter(new AdapterSimpleText(mModelAdapter));
        mDialog.getWheelspinner().setGravity(Gravity.FILL);
        mDialog.setListenerWheelspinner(new MVW_Wheelspinner.OnItemClickedListener()
        {
            // Only this callback commits a pick; onItemClicked below does nothing, so scrolling
            // the wheel alone changes nothing.
            @Override public void onSelectedItemClicked(Adapter adapter, int i)
            {
                // Dismisses the dialog first, then updates the field and the adapter, so the
                // callback already sees both updated.
                mDialog.getDialog().dismiss();
                mSelected = (Model) adapter.getItem(i);
                setText(mModelAdapter.getModelCaption(mSelected));
                mModelAdapter.setSelectedItem(mSelected);
                if (mCallback != null)
                {
                    mCallback.onSelected(mSelected);
                }
            }

            @Override public void onItemClicked(Adapter adapter, int i)
            {

            }
        });
        ViewWheelspinnerPicker.this.setOnClickListener(new OnClickListener()
        {
            @Override public void onClick(View v)
            {
                // Each opening preselects the adapter's current item and refreshes the caption
                // from the adapter rather than from mSelected.
                mDialog.getDialog().show();
                Model item = mModelAdapter.getSelectedItem();
                mDialog.setPreSelected(item);
                setText(item != null ? mModelAdapter.getModelCaption(item) : "");
            }
        });
        // With zero or one item there is nothing to choose, so the field is disabled and greyed.
        // For example, getCount 1 gives false.
        setEnabled(mModelAdapter.getCount() > 1);
    }

    public interface SelectionCallback<AdapterItem>
    {

        void onSelected(AdapterItem item);
    }

    /**
     * Supplies items and captions and holds the current selection, which the picker reads on reset
     * and on each opening.
     */
    public interface IModelAdapter<Model>
    {

        @NonNull
        String getModelCaption(@NonNull Model t);


        int getCount();

        @NonNull
        Model getItem(int index);

        @Nullable
        Model getSelectedItem();

        /**
         * If possible tries to refresh the currently visible selection
         * @param pos item to select
         * @return index of the selected item or -1
         */
        int setSelectedItem(@NonNull Model pos);

    }


}
