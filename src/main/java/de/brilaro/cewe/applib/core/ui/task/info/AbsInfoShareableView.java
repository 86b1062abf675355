package de.brilaro.cewe.applib.core.ui.task.info;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.widget.ImageView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;

/**
 * An info page whose content the user can send on; the action bar shows a share button for it.
 */
public abstract class AbsInfoShareableView extends AbsInfoView {

    public AbsInfoShareableView(Context context) {
        super(context);
    }

    /**
     * Offers the page's content to other apps.
     */
    public abstract void share();

    /**
     * The share button for the action bar; a tap calls {@link #share()}.
     */
    protected View createShareButton() {
        ImageView button = new AppCompatImageView(getContext());
        button.setImageResource(R.drawable.abc_ic_menu_share_mtrl_alpha);
        button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        int p = UIProperties.GetPadding();
        button.setPadding(p, 0, p, 0);
        button.setOnClickListener(v -> share());
        return createCustomActionBarView(button);
    }
}
