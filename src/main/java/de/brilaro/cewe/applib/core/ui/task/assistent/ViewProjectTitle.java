/*
 * Builds the content of an AS_Title panel: one centred text field for a project title, with the
 * soft keyboard opened on it once shown. createContent creates the field and stores it in edText,
 * which every other method reads, so createContent must run before them. Text is set and read back
 * through the information methods, and an Enter press can be routed to a click listener.
 */
package de.brilaro.cewe.applib.core.ui.task.assistent;

import android.content.Context;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.utils.UtilsAndroid;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;

public class ViewProjectTitle extends AS_Title {


    private LinearLayout mContentLayout;
    private EditText     edText;


    public ViewProjectTitle(UIController controller) {
        super(controller, R.string.as_title_project);

    }

    public ViewProjectTitle(UIController controller, int titleResourceId) {
        super(controller, titleResourceId);

    }

    @Override
    protected View createContent(UIController controller) {
        // Field width in pixels: 400 dp on tablets, 250 dp otherwise, converted by
        // UIProperties.dipToPix.
        int width = UIProperties.dipToPix(
                UIProperties.IsScreenTablet() ? 400 :
                        250);


        int content_padding = UIProperties.GetPadding();
        Context ctx = getContext();
        setBackground(getContext()
                .getResources()
                .getDrawable(R.drawable.default_structured_background));

        FrameLayout root = new FrameLayout(ctx);
        root.setPadding(content_padding, 0, content_padding, 0);
        mContentLayout = new LinearLayout(ctx);
        mContentLayout.setOrientation(LinearLayout.VERTICAL);

        edText = new EditText(ctx);
        // Plain text, with the keyboard capitalising the first letter of each sentence.
        edText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        edText.setBackgroundResource(R.drawable.global_btn_icon_text_enabled);

        LinearLayout.LayoutParams centerparam = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        centerparam.gravity= Gravity.CENTER_HORIZONTAL;
        mContentLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        mContentLayout.addView(edText, centerparam);
        mContentLayout.setPadding(0, UIProperties.dipToPix(40), 0, UIProperties.dipToPix(40));

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        root.addView(mContentLayout,params);


        // Deferred with post so that the field is already in the window when it takes focus and
        // asks the input method to show the keyboard.
        edText.post(new Runnable() {
            @Override
            public void run() {
                edText.requestFocus();
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(edText, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        return root;
    }


    /**
     * Returns the typed text, or null when it is empty or only whitespace; for "  My Book " the
     * untrimmed text, spaces included, is returned.
     */
    public String getSelectedInformation() {
        String information = edText.getText().toString();
        if (information == null) {
            return null;
        } else if (information.trim().length() == 0) {
            return null;
        } else {
            return edText.getText().toString();
        }
    }

    public void setHintText(String hintText) {
        edText.setHint(hintText);
    }

    public void setSelectedInformation(String information) {
        edText.setText(information);
    }

    public void closeKeyboard() {
        UtilsAndroid.closeKeyboard(getContext(),
                edText.getWindowToken());
    }

    /**
     * Hides the keyboard using the field's window token before the detach is passed on to the
     * superclass.
     */
    @Override
    protected void onDetachedFromWindow() {
        UtilsAndroid.closeKeyboard(getContext(),
                edText.getWindowToken());
        super.onDetachedFromWindow();
    }


    /**
     * Calls listener with the field as the view when Enter goes down, then closes the keyboard; a
     * null listener still closes it.
     */
    public void setOnKeyboardGoListener(final View.OnClickListener listener) {
        edText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event != null)
                        && (event.getAction() == KeyEvent.ACTION_DOWN)
                        && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    if (listener != null) {
                        listener.onClick(edText);
                    }

                    UtilsAndroid.closeKeyboard(ViewProjectTitle.this.getContext(),
                            edText.getWindowToken());
                    // Consuming the Enter down event keeps the EditText from acting on it; every
                    // other key and the Enter up event return false and reach the field as usual.
                    return true;
                }
                return false;
            }
        });
    }

}
