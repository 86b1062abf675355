package de.brilaro.cewe.applib.core.ui.task.appsetup;

import android.content.Context;
import android.text.InputType;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;

import std.Procedure;

/**
 * A field for the partner code and a button that hands the entered code on (as does the done key
 * of the keyboard).
 */
public class ViewEnterPartnerCode extends LinearLayout {
    private final EditText mCode;

    /**
     * @param tablet          true for the wider paddings of tablets
     * @param showExplanation true to show the hint text above the field (false where a title says it)
     * @param onCode          gets the code as entered
     */
    public ViewEnterPartnerCode(Context context, boolean tablet, boolean showExplanation, final Procedure<String> onCode) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        int padding = UIProperties.GetPadding() * (tablet ? 4 : 1);
        setPadding(padding, padding, padding, padding);

        if (showExplanation) {
            TextView explanation = new TextView(context);
            explanation.setText(R.string.dialog_enter_code_hint);
            addView(explanation);
        }

        mCode = new EditText(context);
        mCode.setSingleLine(true);
        mCode.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        mCode.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mCode.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                onCode.apply(mCode.getText().toString());
                return true;
            }
            return false;
        });
        addView(mCode, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        Button ok = new Button(context);
        ok.setText(R.string.button_okay);
        ok.setOnClickListener(v -> onCode.apply(mCode.getText().toString()));
        addView(ok);
    }
}
