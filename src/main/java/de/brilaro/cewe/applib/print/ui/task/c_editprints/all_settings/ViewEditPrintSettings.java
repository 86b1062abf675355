/*
 * Settings view that shows a print's format, aspect ratio and quantity and forwards taps on each
 * row to an OnViewAction listener. Values come in and go out as Data objects, copied both ways,
 * and the text views are filled from them. The view itself never changes the values.
 */
package de.brilaro.cewe.applib.print.ui.task.c_editprints.all_settings;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import de.brilaro.cewe.applib.print.R;
import de.brilaro.cewe.applib.print.model.PrintType;
import de.brilaro.cewe.applib.print.util.UtilPrintInfo;
import de.brilaro.cewe.prints.model.PrintAspectRatio;

public class ViewEditPrintSettings extends FrameLayout {

    @BindView(R.id.settings_format_value)
    TextView formatValue;

    @BindView(R.id.settings_aspect_ratio_value)
    TextView aspectRatioValue;

    @BindView(R.id.settings_quantity_value)
    TextView quantityValue;

    @BindView(R.id.settings_aspect_ratio)
    View aspectRatioFrame;

    /**
     * Held as a private copy so that later changes to the caller's Data do not alter what getData
     * returns; null until setData.
     */
    Data currentdata = null;
    OnViewAction onViewAction;


    public ViewEditPrintSettings(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflates the layout into this frame. ButterKnife.bind then fills the @BindView fields
        // and click handlers through ViewEditPrintSettings_ViewBinding, which needs the ids to
        // exist already.
        LayoutInflater.from(getContext()).inflate(R.layout.edit_print_settings, this, true);
        ButterKnife.bind(this);
    }

    public ViewEditPrintSettings(@NonNull Context context) {
        this(context, null);
    }

    public ViewEditPrintSettings(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setData(Data data){
        // The copy is shallow: format and aspectRatio references are shared with the caller, only
        // the fields are duplicated.
        currentdata = new Data(data);
        setFormatText(data.format);
        setAspectRatioText(data.aspectRatio);
        setAmountText(data.quantity);
    }

    /**
     * Returns null before the first setData and a fresh copy after it, so edits to the result show
     * only after another setData.
     */
    public Data getData(){
        if(currentdata == null){
            return null;
        }
        return new Data(currentdata);
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @OnClick(R.id.settings_aspect_ratio)
    protected void onClickAspectRatio() {
        // With no listener set the tap is ignored; format and quantity taps use the same guard.
        if (onViewAction != null) {
            onViewAction.onClickAspectRatio();
        }
    }

    protected void setAspectRatioText(PrintAspectRatio aspectRatio) {
        // getValue indexes the two labels: 0 shows the classic string, 1 the original string, and
        // any other value throws.
        aspectRatioValue.setText((new int[]{
                R.string.uis_editprint_aspect_ratio_classic,
                R.string.uis_editprint_aspect_ratio_original
        })[aspectRatio.getValue()]);
    }

    @OnClick(R.id.settings_format)
    protected void onClickFormat() {
        if (onViewAction != null) {
            onViewAction.onClickFormat();
        }
    }

    protected void setFormatText(PrintType type) {
        formatValue.setText(UtilPrintInfo.getProductName(getContext(), type));
    }

    @OnClick(R.id.settings_quantity)
    protected void onClickAmount() {
        if (onViewAction != null) {
            onViewAction.onClickQuantity();
        }
    }

    protected void setAmountText(int x) {
        // Appends a multiplication sign, so 3 shows as "3×".
        quantityValue.setText(String.format("%d×", x));
    }

    public void setAspectRatioVisible(boolean visible) {
        // GONE also removes the row's space from the layout, unlike INVISIBLE.
        aspectRatioFrame.setVisibility(visible ? VISIBLE : GONE);
    }

    public static class Data {

        PrintType format;
        PrintAspectRatio aspectRatio;
        int quantity;

        public Data(PrintType format, PrintAspectRatio aspectRatio, int quantity) {
            this.format = format;
            this.aspectRatio = aspectRatio;
            this.quantity = quantity;
        }

        public Data(Data data) {
            this.aspectRatio = data.aspectRatio;
            this.format = data.format;
            this.quantity = data.quantity;
        }

        public PrintType getFormat() {
            return format;
        }

        public void setFormat(PrintType format) {
            this.format = format;
        }

        public PrintAspectRatio getAspectRatio() {
            return aspectRatio;
        }

        public void setAspectRatio(PrintAspectRatio aspectRatio) {
            this.aspectRatio = aspectRatio;
        }

        public int getQuantity() {
            return quantity;
        }

        public void setQuantity(int quantity) {
            this.quantity = quantity;
        }
    }

    public interface OnViewAction {

        void onClickAspectRatio();

        void onClickFormat();

        void onClickQuantity();
    }

    public interface OnDataChanged {
        void onDataChanged(Data data);
    }

    public void setOnViewAction(OnViewAction onViewAction) {
        this.onViewAction = onViewAction;
    }
}
