/*
 * Bottom sheet with plus and minus buttons that edit a count kept as text in a TextView. A click
 * parses the current text, writes the new value back through setAmount and then reports getAmount
 * to the OnChangeAmount listener. The minus button holds the count at a minimum of 1. setAmount
 * and getAmount read and write that same text, so the TextView is where the count lives.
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

public class ViewBottomSheetPhotoCount extends ViewBottomSheet {
    public interface OnChangeAmount {
        void onChangeAmount(int amount);
    }
    private TextView mAmount;
    private OnChangeAmount mOnChangeAmount;

    public ViewBottomSheetPhotoCount(@NonNull Context context) {
        super(context);
        init();
    }

    public ViewBottomSheetPhotoCount(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ViewBottomSheetPhotoCount(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        ViewGroup group = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.bottom_sheet_photocount, this, false);
        mAmount = (TextView) group.findViewById(R.id.option_text);
        View plusButton = group.findViewById(R.id.plus_button);
        View minusButton = group.findViewById(R.id.minus_button);

        View closeButton = group.findViewById(R.id.button_close);
        closeButton.setOnClickListener((v) -> {
            toggleBottomSheet();
        });

        plusButton.setOnClickListener((v) -> {
            if (mAmount.getText() == null) {
                mAmount.setText("1");
            } else {
                // Example: the text "3" becomes "4" and the listener receives 4.
                setAmount(Integer.valueOf(mAmount.getText().toString()) + 1);
                if (mOnChangeAmount != null) {
                    mOnChangeAmount.onChangeAmount(getAmount());
                }
            }
        });

        minusButton.setOnClickListener((v) -> {
            // At 1 or below the text is reset to "1" and the listener is not called, so "2" goes
            // to "1" with a callback while "1" stays "1" without one.
            if (mAmount.getText() == null || Integer.valueOf(mAmount.getText().toString()) <= 1) {
                mAmount.setText("1");
            } else {
                setAmount(Integer.valueOf(mAmount.getText().toString()) - 1);
                if (mOnChangeAmount != null) {
                    mOnChangeAmount.onChangeAmount(getAmount());
                }
            }
        });

        addView(group);
    }

    public void setListenerOnChangeAmount(OnChangeAmount onChangeAmount) {
        this.mOnChangeAmount = onChangeAmount;
    }

    public void setAmount(Integer amount) {
        // Does not notify the listener; only button clicks do.
        mAmount.setText(amount + "");
    }

    public Integer getAmount() {
        Integer amount = null;
        // Integer.valueOf throws NumberFormatException if the text is not a plain integer.
        if (mAmount.getText() != null) {
            amount = Integer.valueOf(mAmount.getText().toString());
        }
        return amount;
    }
}
