package de.brilaro.cewe.applib.core.ui.task.editor.adapter;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.resources.CWColor;

import com.brilaro.wiz.connector.datasource.WIZDataSource;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import std.datasource.DS;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

/**
 * The background bar of photo products: first a colour picker tile, then plain colours, then
 * the background images. Mandatory backgrounds (those the design needs) are always shown, the
 * optional ones only while switched on.
 */
public class AdapterBackgrounds extends AbsAdapterBackgrounds {

    private static final int[] COLORS = {Color.WHITE, Color.BLACK, Color.LTGRAY, Color.DKGRAY, 0xfff5e6c8, 0xff1565c0,
            0xffc62828, 0xff2e7d32};

    /**
     * A plain colour background: kept and drawn as the pages' backgrounds are, an image among the
     * resources' backgrounds (one of the colour, made when it is first used).
     */
    public class BackgroundColor implements IBackground {
        protected CWColor mColor;

        public BackgroundColor(CWColor color) {
            mColor = color;
        }

        public CWColor getColor() {
            return mColor;
        }

        @Override
        public Id getUri() {
            String name = String.format("color_%08x", mColor.getColor());
            WIZDataSource resources = mCWMResources.getFactory().getResources();
            if (!DS.exists(resources, Path.create("backgrounds", name)).get(false)) {
                Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(mColor.getColor());
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
                DS.write(resources, Path.create("backgrounds", name), png.toByteArray()).logErr();
            }
            return Id.create(resources.getId(), "backgrounds", name);
        }

        @Override
        public boolean isForAllPages() {
            return false;
        }
    }

    /**
     * The tile that opens the colour picker; it carries the colour picked last.
     */
    public class BackgroundColorPicker extends BackgroundColor {
        public BackgroundColorPicker(CWColor color) {
            super(color);
        }
    }

    /**
     * A background image.
     */
    public static class BackgroundImage implements IBackground {
        private final Id mUri;

        public BackgroundImage(Id uri) {
            mUri = uri;
        }

        @Override
        public Id getUri() {
            return mUri;
        }

        @Override
        public boolean isForAllPages() {
            return false;
        }
    }

    private final BackgroundColorPicker mColorPicker = new BackgroundColorPicker(new CWColor(Color.WHITE));
    private final List<IBackground> mColors = new ArrayList<>();
    private final List<IBackground> mMandatory = new ArrayList<>();
    private final List<IBackground> mOptional = new ArrayList<>();
    private boolean mShowOptional = true;

    public AdapterBackgrounds(UIController controller, float ratio, int barHeight) {
        super(controller, 1f, Color.GRAY);
        mPageAspectRatio = ratio <= 0 ? 1 : ratio;
        if (barHeight > 0) {
            mBackgroundHeight = barHeight;
        }
        for (int c : COLORS) {
            mColors.add(new BackgroundColor(new CWColor(c)));
        }
        rebuild();
    }

    private void rebuild() {
        mBackgrounds = new ArrayList<>();
        mBackgrounds.add(mColorPicker);
        mBackgrounds.addAll(mColors);
        mBackgrounds.addAll(mMandatory);
        if (mShowOptional) {
            mBackgrounds.addAll(mOptional);
        }
        notifyDataSetChanged();
    }

    public boolean isItemIdColorPicker(int position) {
        return position >= 0 && position < mBackgrounds.size() && mBackgrounds.get(position) == mColorPicker;
    }

    public CWColor getColorPickerColor() {
        return mColorPicker.getColor();
    }

    public void setColorPickerColor(CWColor color) {
        mColorPicker.mColor = color;
        notifyDataSetChanged();
    }

    /**
     * Shows the backgrounds the design needs, ahead of the optional ones.
     */
    public void insertMandatoryBackgrounds(List<Id> uris) {
        mMandatory.clear();
        for (Id id : uris) {
            mMandatory.add(new BackgroundImage(id));
        }
        rebuild();
    }

    public void showOptionalBackgrounds(boolean show) {
        mShowOptional = show;
        rebuild();
    }

    public boolean isShowingOptionalBackgrounds() {
        return mShowOptional;
    }

    /**
     * True when there are no optional backgrounds to switch on or off.
     */
    public boolean isReducedBackgrounds() {
        return mOptional.isEmpty();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView != null ? convertView : new View(mContext);
        v.setLayoutParams(new ViewGroup.LayoutParams(getViewWidth(), mBackgroundHeight));
        // the bar's list measures its tiles by their content, which a plain view has not
        v.setMinimumWidth(getViewWidth());
        v.setMinimumHeight(mBackgroundHeight);
        IBackground bg = mBackgrounds.get(position);
        if (bg instanceof BackgroundColor) {
            v.setBackgroundColor(((BackgroundColor) bg).getColor().getColor());
        } else {
            v.setBackgroundColor(Color.LTGRAY);
        }
        return v;
    }
}
