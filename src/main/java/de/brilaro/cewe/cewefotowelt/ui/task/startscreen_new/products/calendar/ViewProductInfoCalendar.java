/*
 * A product info view for calendar choices, filled with title, subtitle, main text, a price
 * disclaimer and, optionally, sub-product rows. setState packs the state's chosen categories and
 * last selected option into a Data holder. setData stores that holder in mData and fills the view
 * on a forked task. onSaveInstanceState marshals mData under the key "data", and reconstructFrom
 * unmarshals it and replays setData, so Data must stay serializable through its annotations.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.calendar;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import de.brilaro.android.core.utils.UtilBundle;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.model.PriceDisclaimer;
import de.brilaro.cewe.applib.core.ui.model.UtilProductInfo;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.applib.core.ui.task.startscreen.views.viewproduct.SubProductInfo;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.DisclaimerConfig;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.product_info.ViewProductInfo;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;
import de.brilaro.xml.serializer.reflection.TextList;

import java.util.List;

public class ViewProductInfoCalendar extends ViewProductInfo
{
    public ViewProductInfoCalendar(@NonNull Context context)
    {
        super(context);
    }

    public void setState(SelectionStateCalendar state)
    {
        setData(new Data(state.mChoicesMade, state.getOptionSelectedLast()));
    }

    public void setData(Data data)
    {
        mData = data; // Save for later resume/restore
        // The view is filled off the calling thread. An InterruptedException ends the task, and
        // whatever was set before it stays.
        Forked.fork(() -> {
            try {
                // Reads the field, not a captured argument, so if setData runs again before this
                // task starts, the newer Data is used.
                SelectionStateCalendar.Option mOption = mData.mOption;
                Resources resources = getContext().getResources();
                // A resource id of 0 means the option has no text for that slot, and the current
                // title, subtitle or main text is left unchanged.
                if (mOption.title != 0) {
                    setTitle(resources.getString(mOption.title));
                }
                if (mOption.subtext != 0) {
                    setSubtitle(resources.getString(mOption.subtext));
                }
                if (mOption.infoText != 0) {
                    setMainText(resources.getString(mOption.infoText));
                }
                UIController.getInstance(getContext()).getCEWE().getModule(CWMResources.class)
                    .getFactory();
                // The disclaimer is always NORMAL for the Calendar category and lists every
                // price-list category.
                setDisclaimerConfig(new DisclaimerConfig(PriceDisclaimer.DisclaimerType.NORMAL,
                    ArticleCategory.Calendar, PriceListCategories.allCategories()));

                // Sub-product rows are added only when the option asks for them, built from the
                // chosen categories in mData.mChoices.
                if (mData.mOption.useSubProductInfo) {
                    List<SubProductInfo> list =
                        UtilProductInfo.getSubProductInfos(AbsApplicationCewe.getCeweResources(getContext())
                            .getArticleProvider(),
                        getContext(), false, false, true, true, true, mData.mChoices);
                    for (SubProductInfo subProductInfo : list) {
                        addSubProductInfo(subProductInfo, true);
                    }
                }
            } catch (InterruptedException e) {
            }
        });
    }

    @Override
    protected void reconstructFrom(Bundle saved)
    {
        // Reads the Data that onSaveInstanceState wrote under the same "data" key and refills the
        // view through setData.
        Data data = UtilBundle.unmarshallFrom(saved, "data", Data.class);
        setData(data);
    }

    @Nullable
    @Override
    protected Bundle onSaveInstanceState()
    {
        // Adds mData to the superclass state, so the base view's saved state is kept alongside it.
        return UtilBundle.marshallInto(super.onSaveInstanceState(), "data", mData);
    }

    /**
     * Serialized holder: mOption is written as an element and mChoices as a text list whose
     * entries are named "cats".
     */
    @Root(name = "data")
    static class Data
    {
        @Element
        SelectionStateCalendar.Option mOption;

        @TextList(entry = "cats")
        ArticleCategory[] mChoices;

        public Data(ArticleCategory[] choices, SelectionStateCalendar.Option option)
        {
            mOption = option;
            mChoices = choices;
        }

        /**
         * Leaves both fields null.
         */
        public Data()
        {

        }
    }

    /**
     * The last Data passed to setData. The forked fill task reads it, and onSaveInstanceState
     * saves it.
     */
    Data mData;
}
