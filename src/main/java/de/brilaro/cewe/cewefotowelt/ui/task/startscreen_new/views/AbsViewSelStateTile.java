/*
 * Wraps a content view built by the subclass as a tappable tile. On construction and on every
 * setup, initContent creates the content, a click first notifies the optional switch listener and
 * then calls switchToNextChoice, and the content is added at full width through main.run. isLoaded
 * waits only when the content itself is an IAsyncLoader.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views;

import android.view.View;
import android.view.ViewGroup;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.IAsyncLoader;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ISelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;

public abstract class AbsViewSelStateTile<SelectionStateType extends ISelectionState>
        extends AbsViewSelState<SelectionStateType>
        implements IAsyncLoader
{
    private       View                                          mContent;
    private final ViewSelStateChoicePage.ListenerSwitchToNextState mListenerSwitchToNextState;

    public AbsViewSelStateTile(ViewContext ctx, SelectionStateType sel, ViewSelStateChoicePage.ListenerSwitchToNextState listener)
    {
        super(ctx, sel);
        mListenerSwitchToNextState = listener;
        init();
    }

    /**
     * Runs from the constructor, so initContent executes before the subclass's own field
     * initializers have run.
     */
    private void init()
    {
        mContent = initContent();
        mContent.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                handleOnSwitchToNextState();
                switchToNextChoice();
            }
        });
        // Adding the view is routed through main.run, while the content is created on the calling
        // thread.
        main.run(()->{
            addView(mContent, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        });

    }

    /**
     * Content that is not an IAsyncLoader counts as loaded at once.
     */
    @Override
    public void isLoaded() throws InterruptedException
    {
        if (mContent instanceof IAsyncLoader)
        {
            ((IAsyncLoader) mContent).isLoaded();
        }
    }
    public final View getContent()
    {
        return mContent;
    }

    protected void handleOnSwitchToNextState()
    {
        if (mListenerSwitchToNextState != null)
        {
            mListenerSwitchToNextState.onSwitchToNextState();
        }
    }


    /**
     * Clearing first keeps repeated setups from stacking several content views.
     */
    @Override
    public void setup()
    {
        removeAllViews();
        init();
    }

    @Deprecated
    protected abstract View initContent();
}
