/*
 * Frame that inflates the ssl_information layout and fills its text views with a certificate's
 * subject and issuer names and its validity dates. Each setter writes one field.
 */
package de.brilaro.cewe.applib.core.ui.task.fulfillment;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import de.brilaro.cewe.applib.core.R;

import java.util.Date;

public class ViewSSLInformation extends FrameLayout {
    private ViewGroup mContent;

    public ViewSSLInformation(@NonNull Context context) {
        super(context);
        initUI();
    }

    public ViewSSLInformation(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initUI();
    }

    public ViewSSLInformation(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initUI();
    }

    /**
     * Every constructor calls this, so mContent is set before any setter runs. The null parent
     * drops the XML root's layout params, and addView gives the content FrameLayout defaults.
     */
    private void initUI() {
        mContent = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.ssl_information, null);
        addView(mContent);
    }

    /**
     * Each setter looks up its view on every call; the cast requires that view to be an
     * AppCompatTextView, and a null name shows as empty text.
     */
    public void setIssuedToCommonName(String name) {
        ((AppCompatTextView) mContent.findViewById(R.id.ssl_info_issues_to_common_name)).setText(name);
    }

    public void setIssuedToOrganizationName(String name) {
        ((AppCompatTextView) mContent.findViewById(R.id.ssl_info_issues_to_organization)).setText(name);
    }

    public void setIssuedToOrganizationalUnitName(String name) {
        ((AppCompatTextView) mContent.findViewById(R.id.ssl_info_issues_to_organizational_unit)).setText(name);
    }

    public void setIssuedByCommonName(String name) {
        ((AppCompatTextView) mContent.findViewById(R.id.ssl_info_issued_by_common_name)).setText(name);
    }

    public void setIssuedByOrganizationName(String name) {
        ((AppCompatTextView) mContent.findViewById(R.id.ssl_info_issued_by_organization)).setText(name);

    }

    public void setIssuedByOrganizationalUnitName(String name) {
        ((AppCompatTextView) mContent.findViewById(R.id.ssl_info_issued_by_organizational_unit)).setText(name);

    }

    /**
     * Uses Date.toString, so the text follows Java's fixed default format in the device's time
     * zone rather than the user's locale; a null date throws NullPointerException.
     */
    public void setValidNotAfterDate(Date date) {
        ((AppCompatTextView) mContent.findViewById(R.id.ssl_info_common_valid_not_after)).setText(date.toString());
    }

    public void setValidNotBeforeDate(Date date) {
        ((AppCompatTextView) mContent.findViewById(R.id.ssl_info_common_valid_not_before)).setText(date.toString());
    }
}
