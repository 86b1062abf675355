package de.brilaro.cewe.applib.print.view.accordion;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.transition.AutoTransition;
import android.support.transition.TransitionManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * An Accordion View which has entries grouped under headers whose content can be displayed expanded or collapsed.
 * Only one entry is expanded at a time; the first added entry starts expanded.
 * This implementation makes use of the android support transition-library to animate onclick events. The transition-library dependency has to be included by the project.
 */
public class ViewAccordion extends LinearLayout
{

    private static final String EXPANDABLE_TAG = "expandable"; //marks the views which can be expanded or collapsed

    public ViewAccordion(Context context)
    {
        super(context);
        init();
    }

    public ViewAccordion(Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public ViewAccordion(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init()
    {
        this.setOrientation(VERTICAL);
    }

    /**
     * Adds a new entry to the Accordion.
     */
    public void addEntry(AccordionEntry element){
        // An accordion with no children yet means this is the first entry. It starts expanded and
        // selected, and every later entry starts collapsed and deselected.
        boolean isFirst = this.getChildCount() == 0;

        LayoutParams headerParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        headerParams.weight = 0.0f;
        addView(element.getHeader(), headerParams);

        // With weight 1 the expanded content fills the remaining height, while headers with weight
        // 0 keep their wrapped height.
        LayoutParams contentParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        contentParams.weight = 1.0f;
        addView(element.getExpandableContent(), contentParams);
        // The tag is how the click handler recognises content views. Headers carry no tag, so they
        // are never hidden.
        element.getExpandableContent().setTag(EXPANDABLE_TAG);

        if(isFirst){
            element.getExpandableContent().setVisibility(VISIBLE);
        }else{
            element.getExpandableContent().setVisibility(GONE);
        }

        // Adding an entry never changes the selection of entries added earlier.
        setEntrySelection(element, isFirst);

        configureOnClickListenerForEntry(element);
    }

    private void configureOnClickListenerForEntry(AccordionEntry element){
        element.getHeader().setOnClickListener(v -> {
            for(int i = 0; i < getChildCount(); i++){
                // The transition is begun before any visibility change so that expanding and
                // collapsing animate.
                TransitionManager.beginDelayedTransition(ViewAccordion.this, new AutoTransition());
                View child = getChildAt(i);

                if(child.getTag() != null && child.getTag().equals(EXPANDABLE_TAG)){
                    if(child == element.getExpandableContent()){
                        child.setVisibility(VISIBLE);
                    }else{
                        child.setVisibility(GONE);
                    }
                }

                // Only the clicked entry's header and content receive true, and every other
                // Selectable child receives false.
                if(child instanceof Selectable){
                    ((Selectable)child).selectionStateChanged(child == element.getHeader() || child == element.getExpandableContent());
                }
            }
        });
    }

    private void setEntrySelection(AccordionEntry entry, boolean selectionState){
        if(entry.getHeader() instanceof Selectable){
            ((Selectable) entry.getHeader()).selectionStateChanged(selectionState);
        }
        if(entry.getExpandableContent() instanceof Selectable){
            ((Selectable) entry.getExpandableContent()).selectionStateChanged(selectionState);
        }
    }

    /**
     * The selection state changes are propagated to the children of the ViewAccordion. If children implement Selectable, selectionStateChanged will be called when they are added and whenever a header of the {@link ViewAccordion} is clicked.
     */
    public interface Selectable{
        void selectionStateChanged(boolean selected);
    }
}
