package de.brilaro.cewe.applib.core.ui.form;

import android.app.Activity;
import android.content.Context;
import android.text.Spanned;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.xtci.internal.ReloadableResourcesCache;
import de.brilaro.core.text.UtilText;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.slf4j.LoggerFactory;

/**
 * TextView that opens a DateTimePicker as soon as it's clicked to enter a new birthdate.
 * The birthdate is saved as a XTCI conform String in the text field.
 * But the content of the text field is displayed in a locale dependant format.
 */
public class BirthdateTextView extends EditTextWithHint {
    // XTCIDateFormat. Example: "2010-05-15T07:00:00"

    private static SimpleDateFormat mXTCIDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    /**
     * Holds the last valid date. It starts at the current time, so on an empty field the picker
     * opens at today.
     */
    private Calendar mInternalDate = Calendar.getInstance();

    public BirthdateTextView(Context context) {
        super(context);
        setTextColor(getContext().getResources().getColor(R.color.href));
        setSecondaryHint(R.string.form_address_birthdate_empty_hint);

        setOnClickListener(view -> {
            // The picker's month is zero-based like Calendar.MONTH, so values pass both ways
            // without conversion.
            DatePickerDialog dialog = DatePickerDialog.newInstance((dialog1, year, monthOfYear, dayOfMonth) -> {
                mInternalDate.set(Calendar.YEAR, year);
                mInternalDate.set(Calendar.MONTH, monthOfYear);
                mInternalDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                // The time is reset so the stored string always ends in T00:00:00, e.g.
                // "2010-05-15T00:00:00". Milliseconds are left as they are, but the format ignores
                // them.
                mInternalDate.set(Calendar.HOUR_OF_DAY, 0);
                mInternalDate.set(Calendar.MINUTE, 0);
                mInternalDate.set(Calendar.SECOND, 0);
                // Goes through this class's setText, which parses the string back, updates
                // mInternalDate and shows the locale format.
                setText(createXTCIDateFromDate(mInternalDate.getTime()));
            }, mInternalDate.get(Calendar.YEAR), mInternalDate.get(Calendar.MONTH), mInternalDate.get(Calendar.DAY_OF_MONTH));
            dialog.setTitle(mHintText.getText().toString());
            // The context must be an Activity, otherwise this cast fails.
            dialog.show(((Activity) getContext()).getFragmentManager(), "Timepicker");
        });
    }

    /**
     * Expects a XTCI conform String to check for a correct date.
     *
     * @param txt Date as a XTCI confm String
     */
    @Override
    public void setText(String txt) {
        // Input that cannot be parsed is ignored: the previous text, date and error stay as they
        // are. Null is not accepted, because the parser throws on it.
        Date date = createDateFromXTCIDate(txt);
        if (date != null) {
            mInternalDate.setTime(date);
            super.setText(createLocalDateStringFromDate(date, getContext()));
            setError(null);
        }
    }

    /**
     * Expects a XTCI conform String to check for a correct date.
     *
     * @param txt Data as a XTCI confm String
     */
    @Override
    public void setText(Spanned txt) {
        Date date = createDateFromXTCIDate(txt.toString());
        if (date != null) {
            mInternalDate.setTime(date);
            super.setText(createLocalDateStringFromDate(date, getContext()));
            setError(null);
        }
    }

    /**
     * Returns the date as a XTCI conform String.
     *
     * @return Xtci conform string
     */
    @Override
    public String getText() {
        // The field shows the locale format. A non-empty field is therefore returned as XTCI,
        // rebuilt from mInternalDate, while empty or null text is returned unchanged.
        String txt = super.getText();
        if (txt != null && !txt.isEmpty()) {
            return createXTCIDateFromDate(mInternalDate.getTime());
        }
        return txt;
    }

    /**
     * Returns null and logs when parsing fails. SimpleDateFormat is lenient by default, so
     * out-of-range fields roll over, and text after a valid date is ignored.
     */
    public static Date createDateFromXTCIDate(String aXtciDate) {
        Date d = null;
        try {
            d = mXTCIDateFormat.parse(aXtciDate);
        } catch (ParseException e1) {
            LoggerFactory.getLogger(ReloadableResourcesCache.class).error("Could not parse String: " + aXtciDate);
        }
        return d;
    }

    private String createXTCIDateFromDate(Date date) {
        return date != null ? mXTCIDateFormat.format(date) : null;
    }

    /**
     * The display pattern comes from a string resource, so it can differ per locale.
     */
    public static String createLocalDateStringFromDate(Date date, Context ctx) {
        return date != null ? UtilText.createSimpleDateFormat(ctx.getString(R.string.form_address_birthdate_pattern)).format(date) : null;
    }
}
