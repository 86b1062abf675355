/*
 * Builds a message dialog: the shared builder part supplies title, cancelability and up to three
 * button slots, and this class adds the message text. create wraps the built AlertDialog in a
 * DialogMessage and passes it to bind, so the stored buttons and dismiss listener attach to it.
 */
package de.brilaro.android.core.ui.dialogs;

import android.content.Context;

import de.brilaro.android.core.ui.TextRes;

/**
 * Builds a {@link DialogMessage}.
 */
public class DialogBuilderMessage extends DialogBuilder<DialogBuilderMessage, DialogMessage> {
    private TextRes mMessage;

    public DialogBuilderMessage(Context context) {
        super(context);
    }

    public DialogBuilderMessage setMessage(TextRes message) {
        mMessage = message;
        return this;
    }

    public DialogBuilderMessage setMessage(int message) {
        return setMessage(TextRes.from(message));
    }

    public DialogBuilderMessage setMessage(CharSequence message) {
        return setMessage(TextRes.from(message));
    }

    @Override
    public DialogMessage create() {
        android.app.AlertDialog.Builder b = newAlertBuilder();
        if (mMessage != null) {
            b.setMessage(mMessage.getText(getContext()));
        }
        return bind(new DialogMessage(b.create()));
    }
}
