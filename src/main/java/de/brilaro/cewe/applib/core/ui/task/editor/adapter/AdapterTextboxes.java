package de.brilaro.cewe.applib.core.ui.task.editor.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.ui.model.FontSettings;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewTextbox;
import de.brilaro.cewe.wdyppm.v1.GroupId;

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

    public AdapterTextboxes(UIS_Editor<?, ?, ?, ?> editor) {
        mEditor = editor;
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
