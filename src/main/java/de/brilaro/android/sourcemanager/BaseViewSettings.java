/*
 * Builds a horizontal settings row for one source: its icon, its name and a login or logout
 * button. The button starts disabled with "..." until the source's isOnline task succeeds, after
 * which updateUi sets its label and records the status in mIsOnline. A click uses that recorded
 * status to start either logout or login, turns on loading in the settings owner and closes the
 * settings once the task finishes, whatever its result. colorBitmap is a static helper that does
 * not touch the row.
 */
package de.brilaro.android.sourcemanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.views.ViewImage2;
import de.brilaro.android.views.filepicker.IconFactory;

import std.Result;
import std.concurrent.Exec;

public class BaseViewSettings extends LinearLayout {
    private Button mBtnLogInOut;
    /**
     * Null until updateUi runs; the button is only enabled there, so a click reads it only after
     * it is set.
     */
    private Boolean mIsOnline;

    public BaseViewSettings(ContextProvider contextProvider, final ISourceManager.ISource source, final ISourceManager.SettingsOwner settingsOwner) {
        super(contextProvider.getContext());
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        // creating ico
        final ViewImage2 viewIco = new ViewImage2(contextProvider.getContext());
        // Either a 40 dp icon tinted in the online colour is built through IconFactory, or the
        // resource is shown untinted and scaled to 40 dp height.
        if (!source.isIconForbiddenToBeColored()) {
            int colorIco = contextProvider.getContext().getResources().getColor(R.color.filepicker_source_online);
            int totalSize = UIProperties.dipToPix(40);
            viewIco.setImage(IconFactory.createIconSimple(contextProvider.getContext(), totalSize, colorIco, source.getResIdIcon()));
            viewIco.setMaxSize(totalSize, totalSize);
        } else {
            viewIco.setImageMaxHeightDIP(source.getResIdIcon(), 40);
        }

        viewIco.setBackgroundColor(Color.WHITE);
        LayoutParams iconParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        iconParams.weight = 0;
        addView(viewIco, iconParams);

        //create text
        final TextView textView = new TextView(contextProvider.getContext());
        textView.setText(source.getResIdName());
        textView.setTextSize(20);
        textView.setTextColor(0xFF4F4F4F);
        LayoutParams textLp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textLp.leftMargin = UIProperties.GetMargin();
        // Weight 1 lets the name take all spare width, which keeps the icon at the left and the
        // button at the right.
        textLp.weight = 1;
        addView(textView, textLp);

        mBtnLogInOut = new Button(contextProvider.getContext());
        mBtnLogInOut.setText("...");
        mBtnLogInOut.setEnabled(false);
        int totalSize = UIProperties.dipToPix(40);
        LayoutParams logLp = new LayoutParams(LayoutParams.WRAP_CONTENT, totalSize);
        logLp.leftMargin = UIProperties.GetMargin() * 2;
        logLp.weight = 0;
        logLp.bottomMargin = logLp.topMargin = UIProperties.dipToPix(4);
        addView(mBtnLogInOut, logLp);
        mBtnLogInOut.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignores clicks while the owner is already loading, so a second login or logout
                // cannot start.
                if (settingsOwner.isLoadingEnabled()) {
                    return;
                }
                settingsOwner.enabledLoading(true);
                if (mIsOnline) {
                    // The settings close after logout whether it succeeded or not; the result is
                    // not inspected.
                    source.logout(contextProvider).whenDone(Exec.inMain(), rLogout -> {
                        settingsOwner.closeSettings();
                        return Result.none();
                    });
                } else {
                    source.login(contextProvider).whenDone(Exec.inMain(), rLogin -> {
                        settingsOwner.closeSettings();
                        return Result.none();
                    });
                }
            }
        });

        // A failed online check leaves the button disabled and showing "...".
        source.isOnline(contextProvider).whenDone(Exec.inMain(), result -> {
            if (result.isOk()) {
                updateUi(result.get());
            }
            return Result.none();
        });
    }

    /**
     * Decodes the resource, copies it into a new ARGB_8888 bitmap and multiplies it with newColor.
     * Example: white pixels become newColor, black pixels stay black and transparent pixels stay
     * transparent, because MULTIPLY multiplies alpha as well as colour.
     */
    public static Bitmap colorBitmap(Context context, int resId, int newColor) {
        Bitmap qrcodePlaceHolderIcon = BitmapFactory.decodeResource(context.getResources(), resId);

        Bitmap dest = Bitmap.createBitmap(qrcodePlaceHolderIcon.getWidth(), qrcodePlaceHolderIcon.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(dest);
        c.drawBitmap(qrcodePlaceHolderIcon, 0, 0, null);
        // The decoded bitmap is recycled once drawn, since only the copy is returned.
        qrcodePlaceHolderIcon.recycle();
        c.drawColor(newColor, PorterDuff.Mode.MULTIPLY);
        return dest;
    }

    /**
     * Online (true) shows the logout label with the special background and text colour; offline
     * shows the login label. The background and text colour are changed only for true.
     */
    private void updateUi(boolean b) {
        int res = b ? R.string.sc_button_logout : R.string.button_login;
        mBtnLogInOut.setText(res);
        mBtnLogInOut.setEnabled(true);
        mIsOnline = b;
        if (b) {
            mBtnLogInOut.setBackgroundResource(R.drawable.btn_log_inout);
            mBtnLogInOut.setTextColor(getContext().getResources().getColor(R.color.text_on_cd_main));
        }
    }
}
