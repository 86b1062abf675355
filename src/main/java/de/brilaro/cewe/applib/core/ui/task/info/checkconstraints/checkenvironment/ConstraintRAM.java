/*
 * Rates the app's heap limit, as ActivityManager reports it in megabytes, against two thresholds:
 * below the minimum is PROBLEM, from the minimum up to but not including the medium value is
 * WARNING, anything else is OK. The description, which names the minimum, is only built inside
 * check(), so check() has to run before getDescription().
 */
package de.brilaro.cewe.applib.core.ui.task.info.checkconstraints.checkenvironment;

import android.app.ActivityManager;
import android.content.Context;
import android.text.SpannableStringBuilder;

import de.brilaro.android.core.api.APIAbstractionLayer;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.info.checkconstraints.CheckConstraint;

/**
 * {@link CheckConstraint} um zu überprüfen, ob ausreichend
 * Arbeitsspeicher für die App zur Verfügung steht.
 */
public class ConstraintRAM implements CheckConstraint{

    private Context mContext;
    private String mDescription;
    private int mMinimum;
    private int mMedium;
    /**
     * When true and the platform supports it, the large-heap limit is measured instead of the
     * normal one.
     */
    private boolean mIsLargeHeap;

    public ConstraintRAM(Context context, int minimum, int medium, boolean isLargeHeap){
        mIsLargeHeap = isLargeHeap;
        mContext = context;
        mMinimum = minimum;
        mMedium = medium;
    }

    @Override
    public CheckResult check(){
        int memory = 0;
        ActivityManager manager = (ActivityManager) mContext
                .getSystemService(Context.ACTIVITY_SERVICE);
        // getLargeMemoryClass needs API level 11; older devices, or a false flag, fall back to
        // getMemoryClass.
        if (mIsLargeHeap && APIAbstractionLayer.SDK_CURRENT >= 11){
            memory = manager.getLargeMemoryClass();
        }
        else{
            memory = manager.getMemoryClass();
        }
        mDescription = mContext.getResources().getString(R.string.constraint_description_memory, mMinimum);
        // Example with minimum 64 and medium 128: 48 gives PROBLEM, 96 gives WARNING, and 128
        // itself already gives OK.
        if (memory < mMinimum)
            return CheckResult.PROBLEM;
        else if (memory >= mMinimum && memory < mMedium)
            return CheckResult.WARNING;
        else
            return CheckResult.OK;
    }

    @Override
    public SpannableStringBuilder getDescription() {
        return new SpannableStringBuilder(mDescription);    // Keine unterschiedliche Beschreibung abhängig vom Check gewollt.
    }

    @Override
    public String getTitle() {
        return null; //no specified
    }
}
