/*
 * Builds a horizontal bar of info cells on a fixed background colour, each cell an optional icon
 * plus a white text, and fills the four cells it creates with formatted position, size, rotation
 * and resolution values. Every cell starts hidden. show decides which cells are visible and the
 * setInfo methods only change texts, so a caller needs both. Cells added later through addInfo
 * take part in show like the built-in ones.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.views;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A bar of small infos (icon and value) about the area being edited: position, size, rotation
 * and, for images, the print resolution. Only the infos passed to show() are visible.
 */
public class ViewBarInfo extends LinearLayout {

    /**
     * One info of the bar.
     */
    public static class ViewsInfo extends LinearLayout {
        private final TextView mText;
        private final String mLabel;

        ViewsInfo(Context context, int labelResId, int iconResId, View.OnClickListener onClick) {
            super(context);
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            int pad = UIProperties.GetPadding() / 2;
            setPadding(pad, 0, pad, 0);
            // A zero resource id means no icon, so the text starts at the left edge of the cell.
            if (iconResId != 0) {
                ImageView icon = new ImageView(context);
                icon.setImageResource(iconResId);
                addView(icon, new LayoutParams(UIProperties.dipToPix(20f), UIProperties.dipToPix(20f)));
            }
            // The label is never shown as text; it only serves as content description and is null
            // when no label id is given.
            mLabel = labelResId != 0 ? context.getString(labelResId) : null;
            mText = new TextView(context);
            mText.setTextColor(Color.WHITE);
            addView(mText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            if (onClick != null) {
                setOnClickListener(onClick);
            }
            setContentDescription(mLabel);
        }

        public void setText(String text) {
            mText.setText(text);
        }

        void setWarning(boolean warning) {
            mText.setTextColor(warning ? 0xffff5252 : Color.WHITE);
        }
    }

    /**
     * Every cell in the order it was added; show walks this list to hide them all.
     */
    private final List<ViewsInfo> mInfos = new ArrayList<>();
    final ViewsInfo mViPosition;
    final ViewsInfo mViSize;
    final ViewsInfo mViRotation;
    final ViewsInfo mViDpi;

    public ViewBarInfo(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        setBackgroundColor(0xcc000000);
        mViPosition = addInfo(0, R.drawable.icons_infobar_size, null);
        mViSize = addInfo(R.string.pb_infobar_size_label, R.drawable.icons_infobar_size, null);
        mViRotation = addInfo(0, 0, null);
        mViDpi = addInfo(0, R.drawable.icons_infobar_dpi, null);
        // With no arguments show hides every cell, so the bar starts empty.
        show();
    }

    public ViewsInfo addInfo(int labelResId, int iconResId, View.OnClickListener onClick) {
        ViewsInfo info = new ViewsInfo(getContext(), labelResId, iconResId, onClick);
        info.setVisibility(GONE);
        mInfos.add(info);
        addView(info);
        return info;
    }

    /**
     * Shows exactly the given infos.
     */
    public void show(ViewsInfo... infos) {
        // Hiding everything first makes the call absolute rather than additive: a cell shown
        // before but not passed now disappears.
        for (ViewsInfo info : mInfos) {
            info.setVisibility(GONE);
        }
        for (ViewsInfo info : infos) {
            info.setVisibility(VISIBLE);
        }
    }

    public void setInfoArea(float left, float top, float width, float height, float rotation, boolean snapping) {
        // %.0f rounds to whole numbers in the default locale, e.g. left 12.6 and top 3.4 give "13,
        // 3".
        mViPosition.setText(String.format(Locale.getDefault(), "%.0f, %.0f", left, top));
        mViSize.setText(String.format(Locale.getDefault(), "%.0f x %.0f", width, height));
        mViRotation.setText(String.format(Locale.getDefault(), "%.0f\u00b0", rotation));
        // The resolution text is cleared so a non-image area does not show the value of an earlier
        // image; setInfoAreaImage refills it right after.
        mViDpi.setText("");
    }

    public void setInfoAreaImage(float left, float top, float width, float height, float rotation, int dpi,
                                 boolean snapping) {
        setInfoArea(left, top, width, height, rotation, snapping);
        mViDpi.setText(dpi + " dpi");
    }

    public void setWarningResState(AreaHelper.ResQuality quality) {
        // Only LOW switches the resolution text to the warning colour; any other value, null
        // included, sets it back to white.
        mViDpi.setWarning(quality == AreaHelper.ResQuality.LOW);
    }
}
