/*
 * Shows a tile for any selection state, inflated from view_tile_more, with the state's page title,
 * a placeholder image, a fixed "to website" link text and the body text hidden. ButterKnife fills
 * the four view fields when bound to the inflated layout, and a click on the link is routed to
 * switchToNextChoice.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.more;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ISelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewSelStateTile;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewResourceImage;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateChoicePage;

/**
 * A tile with image, title, text and a link; the link shows the next choice of the state (after
 * the last one, the state leads to its product). The title is the state's page title.
 */
public class ViewTile_More<S extends ISelectionState> extends AbsViewSelStateTile<S> {

    /**
     * Not private, because ButterKnife assigns these fields from generated code by their view ids.
     */
    @BindView(R.id.view_tile_more_title)
    TextView mTitle;
    @BindView(R.id.view_tile_more_text)
    TextView mText;
    @BindView(R.id.view_tile_more_link)
    TextView mLink;
    @BindView(R.id.view_tile_more_image)
    ViewResourceImage mImage;

    public ViewTile_More(ViewContext viewContext, S selectionState, ViewSelStateChoicePage.ListenerSwitchToNextState switchToNextStateListener) {
        super(viewContext, selectionState, switchToNextStateListener);
    }

    @Override
    protected View initContent() {
        // Inflated with attachToRoot false, so the view is returned and not added to this tile
        // here.
        View content = LayoutInflater.from(getContext()).inflate(R.layout.view_tile_more, this, false);
        // Must come before any field below is used; until then the fields are null.
        ButterKnife.bind(this, content);
        mImage.setImageResource(R.drawable.global_project_no_image);
        mTitle.setText(getState().getPageTitle(getViewContext()));
        // GONE rather than INVISIBLE, so the hidden text takes no space.
        mText.setVisibility(GONE);
        mLink.setText(R.string.to_website);
        return content;
    }

    /**
     * Overridden only so that the annotation can attach the link's click handler; the behaviour is
     * the superclass's.
     */
    @OnClick(R.id.view_tile_more_link)
    @Override
    public void switchToNextChoice() {
        super.switchToNextChoice();
    }
}
