package de.brilaro.cewe.applib.core.ui.task.info.checkconstraints.checkenvironment;

import android.content.pm.ApplicationInfo;

import de.brilaro.android.core.ui.TextRes;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.info.checkconstraints.CheckConstraint;
import de.brilaro.cewe.applib.core.ui.task.info.checkconstraints.ConstraintValidator;

import java.util.ArrayList;
import java.util.List;

/**
 * Überprüft, ob das Gerät die Anforderungen der App erfüllt (Arbeitsspeicher).
 */
public class EnvironmentCheck extends ConstraintValidator {

    /** Memory class in megabytes below which the app cannot work reliably. */
    private static final int MEMORY_MINIMUM = 64;
    /** Memory class in megabytes below which large projects may fail. */
    private static final int MEMORY_MEDIUM = 128;

    public EnvironmentCheck(UIController controller) {
        super(controller);
    }

    @Override
    protected TextRes getDialogTitle() {
        return TextRes.from(R.string.constraint_environment_title);
    }

    @Override
    protected int getDialogDescription() {
        return R.string.constraint_environment_description;
    }

    @Override
    protected List<CheckConstraint> getListConstraint() {
        boolean largeHeap = (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_LARGE_HEAP) != 0;
        List<CheckConstraint> constraints = new ArrayList<>();
        constraints.add(new ConstraintRAM(getContext(), MEMORY_MINIMUM, MEMORY_MEDIUM, largeHeap));
        return constraints;
    }
}
