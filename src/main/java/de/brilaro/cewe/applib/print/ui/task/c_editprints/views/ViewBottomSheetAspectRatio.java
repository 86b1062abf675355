/*
 * Bottom sheet that lets the user choose between the CLASSIC and ORIGINAL print aspect ratios.
 * Each of the two buttons is tagged with its enum value. A click selects that button, clears the
 * other children of the button layout, shows the matching description and notifies the listener,
 * while selectAspectRatio sets the same visual state from code without notifying anyone.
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
import de.brilaro.cewe.prints.model.PrintAspectRatio;

public class ViewBottomSheetAspectRatio extends ViewBottomSheet {
    private OnAspectRatioSelected mOnAspectRatioSelected;
    private PrintAspectRatio mSelectedAspectRatio;
    private ViewGroup mButtonLayout;
    private TextView mDescriptionText;

    public ViewBottomSheetAspectRatio(@NonNull Context context) {
        super(context);
        init();
    }

    public ViewBottomSheetAspectRatio(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ViewBottomSheetAspectRatio(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Inflated without attaching, so the returned root is the group searched below; it is
        // added to this view at the end of init.
        ViewGroup group = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.bottom_sheet_aspect_ratio, this, false);
        mButtonLayout = (ViewGroup) group.findViewById(R.id.button_layout);
        View originalButton = group.findViewById(R.id.button_original);
        View classicButton = group.findViewById(R.id.button_classic);
        mDescriptionText = (TextView) group.findViewById(R.id.ratio_description_text);

        View closeButton = group.findViewById(R.id.button_close);
        closeButton.setOnClickListener((v) -> {
            // The close button toggles, so it expands the sheet when the sheet is not expanded.
            toggleBottomSheet();
        });

        setupButton(classicButton, PrintAspectRatio.CLASSIC);
        setupButton(originalButton, PrintAspectRatio.ORIGINAL);

        addView(group);
    }

    private void setupButton(View button, PrintAspectRatio aspectRatio) {
        // The tag is how selectAspectRatio later finds this button.
        button.setTag(aspectRatio);
        button.setOnClickListener((v) -> {
            mSelectedAspectRatio = aspectRatio;
            // The clicked button is excluded so clearing the others never clears it.
            deselectAllButtons(mButtonLayout, button);
            button.setSelected(true);
            switchDescriptionText(aspectRatio);
            if (mOnAspectRatioSelected != null) {
                mOnAspectRatioSelected.onAspectRatioSelected(mSelectedAspectRatio);
            }
        });
    }

    private void switchDescriptionText(PrintAspectRatio aspectRatio) {
        switch (aspectRatio) {
            case ORIGINAL:
                mDescriptionText.setText(R.string.uis_editprint_aspect_ratio_original_info_text);
                break;
            case CLASSIC:
                mDescriptionText.setText(R.string.uis_editprint_aspect_ratio_classic_info_text);
                break;
            // Any other ratio leaves the previous description text in place.
            default:
                break;
        }
    }

    public void setOnAspectRatioSelectedListener(OnAspectRatioSelected onAspectRatioSelected) {
        this.mOnAspectRatioSelected = onAspectRatioSelected;
    }

    /**
     * Only CLASSIC and ORIGINAL have tagged buttons, and findViewWithTag returns null for any
     * other value. Unlike a click, this never calls the listener.
     */
    public void selectAspectRatio(PrintAspectRatio aspectRatio) {
        mSelectedAspectRatio = aspectRatio;

        View selectedButton = mButtonLayout.findViewWithTag(aspectRatio);
        selectedButton.setSelected(true);
        switchDescriptionText(aspectRatio);
        deselectAllButtons(mButtonLayout, selectedButton);
    }

    public interface OnAspectRatioSelected {
        void onAspectRatioSelected(PrintAspectRatio aspectRatio);
    }
}
