package de.brilaro.cewe.applib.core.ui.task.editor.adapter;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.model.FontSettings;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewTextbox;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.html.BlockElement;

import java.util.ArrayList;
import java.util.List;

/**
 * The text bar: text styles shown as sample text boxes, dragged onto the page to create a text.
 * Product editors fill in the styles of their design.
 */
public class AdapterTextboxes extends BaseAdapter {

    public static final float VIEW_SIZE_DIP_WIDTH = 120f;
    public static final float VIEW_SIZE_DIP_HEIGHT = 60f;

    protected final UIS_Editor<?, ?, ?, ?> mEditor;
    protected final List<FontSettings> mFontSettings = new ArrayList<>();
    protected GroupId mGroupId;

    /**
     * The size of the plain text styles, in points.
     */
    public static final int PLAIN_TEXT_SIZE = 24;

    public AdapterTextboxes(UIS_Editor<?, ?, ?, ?> editor) {
        mEditor = editor;
    }

    /**
     * The text bar of a product without a design of its own: black and white text in the
     * platform's font.
     */
    public static AdapterTextboxes createPlain(UIS_Editor<?, ?, ?, ?> editor) {
        AdapterTextboxes adapter = new AdapterTextboxes(editor);
        adapter.mFontSettings.add(new FontSettings(editor.getContext().getString(R.string.text_style_black), Color.BLACK,
                null, PLAIN_TEXT_SIZE, false, BlockElement.InlineElementLayouter.Mode.LEFT));
        adapter.mFontSettings.add(new FontSettings(editor.getContext().getString(R.string.text_style_white), Color.WHITE,
                null, PLAIN_TEXT_SIZE, false, BlockElement.InlineElementLayouter.Mode.LEFT));
        return adapter;
    }

    /**
     * The page the styles are offered for; subclasses with per-page styles reload them.
     */
    public void setGroupId(GroupId groupId) {
        mGroupId = groupId;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mFontSettings.size();
    }

    @Override
    public FontSettings getItem(int position) {
        return mFontSettings.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewTextbox view = convertView instanceof ViewTextbox ? (ViewTextbox) convertView
                : new ViewTextbox(mEditor.getContext(), UIProperties.dipToPix(VIEW_SIZE_DIP_WIDTH),
                UIProperties.dipToPix(VIEW_SIZE_DIP_HEIGHT));
        view.setFontSettings(mFontSettings.get(position));
        return view;
    }
}
