/*
 * Stacks a row of tool buttons and an info bar in one frame so that either the buttons or the info
 * bar is visible. Each button is added under a tool type, a class used as key, and is selected or
 * unselected through that key. showInfo swaps to the info bar with the cells that suit the kind of
 * change, and hideInfo swaps back.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.views;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.AbsPrjEngineCtrl;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The tool bar of the editor: one button per drag-and-drop bar (photos, layouts, backgrounds,
 * texts, effects, drawing) and, instead of the buttons while an area is changed, the info bar.
 */
public class ViewBarTools extends FrameLayout {

    /**
     * Marks the classes that name the tools (bars) of the tool bar.
     */
    public static abstract class ToolType {
        protected ToolType() {
        }
    }

    private final LinearLayout mItems;
    private final ViewBarInfo mInfobar;
    /**
     * Insertion order is kept, so getToolTypeSet and unselectAll see tools in the order
     * addMenuItem was called.
     */
    private final Map<Class<? extends ToolType>, Button> mMenuItems = new LinkedHashMap<>();

    public ViewBarTools(UIController controller) {
        this(controller.getContext());
    }

    public ViewBarTools(Context context) {
        super(context);
        setBackgroundColor(context.getResources().getColor(R.color.action_bar));
        mItems = new LinearLayout(context);
        mItems.setOrientation(LinearLayout.HORIZONTAL);
        mItems.setGravity(Gravity.CENTER);
        addView(mItems, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        mInfobar = new ViewBarInfo(context);
        mInfobar.setVisibility(GONE);
        addView(mInfobar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Adds the button of a tool.
     */
    public View addMenuItem(Class<? extends ToolType> toolType, int titleResId) {
        Button item = new Button(getContext());
        item.setText(titleResId);
        item.setAllCaps(false);
        item.setBackgroundColor(0);
        int pad = UIProperties.GetPadding();
        item.setPadding(pad, 0, pad, 0);
        // Zero width with weight 1 shares the row width equally among all buttons, each 48 dip
        // tall.
        mItems.addView(item, new LinearLayout.LayoutParams(0, UIProperties.dipToPix(48f), 1f));
        // A second button for the same tool type replaces the map entry, but the first button
        // stays in the row and can no longer be reached through this class.
        mMenuItems.put(toolType, item);
        return item;
    }

    public Set<Class<? extends ToolType>> getToolTypeSet() {
        // A copy, so callers cannot change the map through the returned set.
        return new LinkedHashSet<>(mMenuItems.keySet());
    }

    /**
     * Unselects every button but the one of the given tool (null: all).
     */
    public void unselectAll(Class<? extends ToolType> except) {
        for (Map.Entry<Class<? extends ToolType>, Button> e : mMenuItems.entrySet()) {
            // Class objects are compared by identity; with null as except, every button is
            // unselected unless one was added under a null key.
            if (e.getKey() != except) {
                e.getValue().setSelected(false);
            }
        }
    }

    public void select(Class<? extends ToolType> toolType) {
        Button b = mMenuItems.get(toolType);
        // An unknown tool type is ignored.
        if (b != null) {
            b.setSelected(true);
        }
    }

    public void unselect(Class<? extends ToolType> toolType) {
        Button b = mMenuItems.get(toolType);
        if (b != null) {
            b.setSelected(false);
        }
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }

    public ViewBarInfo getInfobar() {
        return mInfobar;
    }

    /**
     * Shows the infos that matter for the change of an area.
     */
    public void showInfo(AbsPrjEngineCtrl.ListenerOnModifyArea.ModifyType type) {
        switch (type) {
            case MOVE:
                showInfo(mInfobar.mViPosition);
                break;
            case SCALE:
                showInfo(mInfobar.mViSize, mInfobar.mViDpi);
                break;
            case ROTATE:
                showInfo(mInfobar.mViRotation);
                break;
            case INNER_MATRIX:
            // INNER_MATRIX and any type not listed show only the resolution cell.
            default:
                showInfo(mInfobar.mViDpi);
                break;
        }
    }

    public void showInfo(ViewBarInfo.ViewsInfo... infos) {
        mInfobar.show(infos);
        mInfobar.setVisibility(VISIBLE);
        // INVISIBLE rather than GONE keeps the buttons' space in the frame, so the bar keeps its
        // height and the info bar, matching the parent, fills that same area.
        mItems.setVisibility(INVISIBLE);
    }

    public void hideInfo() {
        mInfobar.setVisibility(GONE);
        mItems.setVisibility(VISIBLE);
    }

    public void destroy() {
        mItems.removeAllViews();
        // Only the buttons go; the info bar stays, and the object can be filled again with
        // addMenuItem.
        mMenuItems.clear();
    }
}
