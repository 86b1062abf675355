package de.brilaro.cewe.applib.core.ui.task.my_account;

import android.support.annotation.StringRes;
import android.text.Editable;
import android.text.TextWatcher;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.form.ButtonWithLoadingIndicator;
import de.brilaro.cewe.applib.core.ui.form.TextInputWithHint;

import java.util.Arrays;
import java.util.List;

/**
 * The user's account: the pages the overview lists, and what their forms share.
 */
public final class ViewMyAccount {

    private ViewMyAccount() {
    }

    /**
     * The pages of the account, in the order the overview lists them.
     */
    public enum DetailPage {
        CHANGE_BILLING_ADDRESS(R.string.my_account_change_billing_address),
        CHANGE_EMAIL(R.string.my_account_page_email),
        CHANGE_PASSWORD(R.string.my_account_page_password),
        CHANGE_NEWSLETTER(R.string.my_account_page_newsletter),
        CHANGE_LAST_STORE(R.string.my_account_overview_change_last_shop),
        DELETE_PAYMENT_DATA(R.string.my_account_delete_payment_data_delete_button_title),
        DELETE_ACCOUNT(R.string.my_account_delete_account_button_text),
        LOGOUT(R.string.my_account_logout_button_text);

        @StringRes
        final int stringRes;

        DetailPage(@StringRes int stringRes) {
            this.stringRes = stringRes;
        }

        /**
         * @return the pages the user can open; this app offers all of them
         */
        public static List<DetailPage> getValidValues(UIController controller) {
            return Arrays.asList(values());
        }
    }

    /**
     * From now on the save button is enabled exactly while every one of the inputs holds text.
     */
    public static void addSaveButtonEnableListener(final ButtonWithLoadingIndicator buttonSave, final TextInputWithHint... inputs) {
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                buttonSave.setViewState(allFilled(inputs) ? ButtonWithLoadingIndicator.ViewState.ENABLED : ButtonWithLoadingIndicator.ViewState.DISABLED);
            }
        };
        for (TextInputWithHint input : inputs) {
            input.addTextChangedListener(watcher);
        }
        buttonSave.setViewState(allFilled(inputs) ? ButtonWithLoadingIndicator.ViewState.ENABLED : ButtonWithLoadingIndicator.ViewState.DISABLED);
    }

    static boolean allFilled(TextInputWithHint... inputs) {
        for (TextInputWithHint input : inputs) {
            if (input.getText().isEmpty()) {
                return false;
            }
        }
        return true;
    }
}
