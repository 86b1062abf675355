/*
 * Bottom sheet listing print formats as buttons built at runtime by setAvailableFormats. Each
 * button is tagged with its print type id and shows a side-size label and a product name. A click
 * makes it the only selected button and reports its PrintType to the listener, while selectFormat
 * sets the same selection from code, matching by id, without notifying.
 */
package de.brilaro.cewe.applib.print.ui.task.c_editprints.views;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.brilaro.cewe.applib.print.R;
import de.brilaro.cewe.applib.print.model.PrintType;
import de.brilaro.cewe.applib.print.util.UtilPrintInfo;

import java.util.List;

public class ViewBottomSheetFormat extends ViewBottomSheet {

    public interface OnFormatSelected {
        void onFormatSelected(PrintType printType);
    }

    private OnFormatSelected mOnFormatSelected;

    private ViewGroup mButtonLayout;

    private PrintType mSelectedFormat;

    public ViewBottomSheetFormat(@NonNull Context context) {
        super(context);
        init();
    }

    public ViewBottomSheetFormat(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ViewBottomSheetFormat(@NonNull Context context,
                                 @Nullable AttributeSet attrs,
                                 int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The layout supplies only the close button and an empty button container; format buttons
        // are added later.
        ViewGroup group = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.bottom_sheet_format, this, false);

        mButtonLayout = (ViewGroup) group.findViewById(R.id.button_layout);

        View closeButton = group.findViewById(R.id.button_close);
        closeButton.setOnClickListener((v) -> {
            toggleBottomSheet();
        });

        addView(group);
    }


    private void addButton(PrintType printType) {
        int layoutId = R.layout.bottom_sheet_format_button;
        // Quad formats use their own button layout; both layouts must contain the two text views
        // looked up below.
        if (UtilPrintInfo.isQuadFormat(printType)) {
            layoutId = R.layout.bottom_sheet_format_button_quad;
        }
        ViewGroup button = (ViewGroup) LayoutInflater.from(getContext()).inflate(layoutId, mButtonLayout, false);
        // Tagged with the id rather than the object, so selectFormat matches any PrintType that
        // has the same id.
        button.setTag(printType.getId());
        button.setOnClickListener((v) -> {
            mSelectedFormat = printType;
            deselectAllButtons(mButtonLayout, button);
            button.setSelected(true);
            if (mOnFormatSelected != null) {
                mOnFormatSelected.onFormatSelected(mSelectedFormat);
            }
        });
        TextView inside = (TextView) button.findViewById(R.id.format_button_inside_text);
        inside.setText(UtilPrintInfo.getSmallSideSizeText(getContext(), printType));
        TextView description = (TextView) button.findViewById(R.id.format_button_text);
        description.setText(UtilPrintInfo.getProductName(getContext(), printType));
        mButtonLayout.addView(button);
    }


    public void selectFormat(PrintType printType) {
        // Passing null clears the selection: the varargs array then holds only null, so no child
        // is excluded and all are deselected. A non-null type must match a button currently shown,
        // because findViewWithTag returns null otherwise.
        View selectedButton = null;
        if (printType != null) {
            selectedButton = mButtonLayout.findViewWithTag(printType.getId());
            selectedButton.setSelected(true);
        }
        deselectAllButtons(mButtonLayout, selectedButton);
    }

    public void setOnFormatSelectedListener(OnFormatSelected onFormatSelected) {
        this.mOnFormatSelected = onFormatSelected;
    }

    public void setAvailableFormats(List<PrintType> printTypeList) {
        // Earlier buttons are dropped, so the sheet shows exactly this list, in list order.
        mButtonLayout.removeAllViews();

        for (PrintType printType : printTypeList) {
            addButton(printType);
        }
    }
}
