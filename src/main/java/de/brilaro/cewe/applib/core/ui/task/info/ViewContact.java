package de.brilaro.cewe.applib.core.ui.task.info;

import android.content.Context;
import android.view.View;

/**
 * The imprint page: who the user deals with, i.e. the chosen partner.
 */
public class ViewContact extends AbsInfoView {

    public ViewContact(Context context) {
        super(context);
    }

    @Override
    protected View getUI() {
        return new ViewPartner(getContext());
    }
}
