/*
 * Builds a developer dialog that runs a file-system check over a project base folder and streams
 * the check's messages into a scrolling, colour-coded log. The view only lays out the log and a
 * button row, and it forwards clicks to an FSCHKListener. The show method supplies the listener
 * that does the work. On start, that listener clears the log and runs a WizCheck with default
 * options on a low-priority task. Its PrintOut callbacks fill {} placeholders and post each
 * message back to the view, whose appendMessage caps the log at 2000 lines and scrolls to the
 * bottom.
 */
package de.brilaro.cewe.applib.core.ui.task.developercfg;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.Editable;
import android.text.Html;
import android.view.Gravity;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brilaro.wiz.Options;
import com.brilaro.wiz.fsck.Verifier;
import com.brilaro.wiz.fsck.WizCheck;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.cewe.applib.core.R;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import std.Result;
import std.concurrent.Exec;
import std.concurrent.Task;

/**
 * A RelativeLayout with the scrollable log above a row holding Start, Send and Verbose. The
 * constructor is private, so instances are only built through show.
 */
public class DialogProjectFSCHK extends RelativeLayout
{

    private TextView mLogView;
    private ScrollView mContentScrollView;
    private CheckBox mCheckVerbose;
    /**
     * Fixed view ids let the RelativeLayout rules place the scroll view relative to the button
     * row.
     */
    private static final int ID_CONTENT_SCROLL_VIEW = 2412;
    private static final int ID_BUTTON_LINE = 4212;

    private DialogProjectFSCHK(Context context, FSCHKListener listener)
    {
        super(context);
        int pad8 = UIProperties.dipToPix(8);
        setPadding(pad8, pad8, pad8, pad8);
        final LinearLayout buttons = new LinearLayout(context);
        // The row's id is set here, before the ABOVE rule below reads buttons.getId(), so the rule
        // points at the row.
        buttons.setId(ID_BUTTON_LINE);
        mContentScrollView = new ScrollView(context);
        mContentScrollView.setId(ID_CONTENT_SCROLL_VIEW);
        mContentScrollView.setPadding(pad8, pad8, pad8, pad8);
        //text log first
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // The scroll view sits above the buttons, and the buttons are pinned to the parent bottom.
        // A long log therefore scrolls inside its own view instead of pushing the buttons off
        // screen.
        params.addRule(ABOVE, buttons.getId());
        addView(mContentScrollView, params);

        mLogView = new TextView(context);
        mContentScrollView.addView(mLogView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        //then the buttons
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        // Right gravity for the row is applied only on Lollipop and newer; older devices keep the
        // row's default alignment.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            buttons.setGravity(Gravity.RIGHT);
        }
        params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.addRule(ALIGN_PARENT_BOTTOM, TRUE);
        addView(buttons, params);

        Button btn = new Button(context, null, android.R.attr.buttonBarButtonStyle);
        btn.setHeight(UIProperties.dipToPix(36));
        btn.setText(R.string.pm_project_fs_check_start);
        btn.setPadding(pad8, pad8, pad8, pad8);
        // mCheckVerbose is read at click time, so it may be created later in this constructor; no
        // click can arrive before construction ends.
        btn.setOnClickListener((v) -> {
            if (listener != null)
            {
                listener.onStart(mCheckVerbose.isChecked(), DialogProjectFSCHK.this);
            }
        });
        buttons.addView(btn, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        btn = new Button(context, null, android.R.attr.buttonBarButtonStyle);
        btn.setHeight(UIProperties.dipToPix(36));
        btn.setPadding(pad8, pad8, pad8, pad8);
        btn.setText(R.string.pm_project_fs_check_send);
        btn.setOnClickListener((v) -> {
            if (listener != null)
            {
                listener.onSendReport();
            }
        });
        buttons.addView(btn, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        //checkboxes
        mCheckVerbose = new AppCompatCheckBox(context);
        mCheckVerbose.setText(R.string.pm_project_fs_check_verbose);
        mCheckVerbose.setPadding(pad8, pad8, pad8, pad8);
        buttons.addView(mCheckVerbose, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

    }

    /**
     * Empties the log; onStart calls this before each run so messages from an earlier check do not
     * mix in.
     */
    void clear()
    {
        mLogView.setText("");
    }

    /**
     * Binds a listener to wizBaseDir and shows the view in a dialog with its own scroll view
     * disabled, because the view already scrolls its log.
     */
    public static void show(Context ctx, File wizBaseDir)
    {
        DialogProjectFSCHK fsChk = new DialogProjectFSCHK(ctx, new FSCHKListener()
        {
            @Override
            public void onStart(final boolean verbose, final DialogProjectFSCHK view)
            {
                view.clear();
                // The check runs off the main thread on a low-priority executor, so the PrintOut
                // callbacks never touch the view directly and post to it instead.
                Task.create(Exec.inLowPriority(), () -> {

                    Options options = Options.OptionsBuilder.createDefaultV1().create();
                    WizCheck checker = new WizCheck(options, wizBaseDir);
                    checker.setPrintOut(new Verifier.PrintOut()
                    {
                        @Override
                        public void verbose(Object format, Object... arguments)
                        {
                            // The verbose flag is the checkbox state captured when Start was
                            // pressed; it filters only verbose messages, not warnings or errors.
                            if (verbose)
                            {
                                if (format == null)
                                {
                                    return;
                                }

                                // Each non-null argument replaces the first remaining {} in turn,
                                // and quoting keeps regex and $ characters literal on both sides.
                                // Example: "file {} size {}" with ("a.jpg", 12) becomes "file
                                // a.jpg size 12". A null argument is skipped and leaves its {} for
                                // the next one.
                                for (Object k : arguments)
                                {
                                    if (k != null)
                                    {
                                        format = format.toString().replaceFirst(Pattern.quote("{}"), Matcher.quoteReplacement(k.toString()));
                                    }
                                }

                                // Copied into an effectively final local so the posted lambda can
                                // capture it.
                                Object formatted = format;
                                view.post(() -> view.appendMessage(formatted.toString(), LogLevel.VERBOSE));
                            }
                        }

                        @Override
                        public void warn(Object format, Object... arguments)
                        {
                            if (format == null)
                            {
                                return;
                            }

                            for (Object k : arguments)
                            {
                                if (k != null)
                                {
                                    format = format.toString().replaceFirst(Pattern.quote("{}"), Matcher.quoteReplacement(k.toString()));
                                }
                            }

                            Object formatted = format;
                            view.post(() -> view.appendMessage(formatted.toString(), LogLevel.WARN));
                        }

                        @Override
                        public void err(Object format, Object... arguments)
                        {
                            if (format == null)
                            {
                                return;
                            }

                            for (Object k : arguments)
                            {
                                if (k != null)
                                {
                                    format = format.toString().replaceFirst(Pattern.quote("{}"), Matcher.quoteReplacement(k.toString()));
                                }
                            }

                            Object formatted = format;
                            view.post(() -> view.appendMessage(formatted.toString(), LogLevel.ERR));
                        }
                    });
                    checker.check();
                    // The task yields no value; the user sees the outcome only through the posted
                    // messages.
                    return Result.none();
                });
            }

            @Override
            public void onSendReport()
            {
                //TODO send the report somehow
                throw new RuntimeException("send report for project file fs check");
            }
        }
        );

        Dlg.buildContent(ctx).setContent(fsChk).disableScrollView().create().show();

    }

    /**
     * Selects the colour appendMessage wraps a line in; VERBOSE keeps the default text colour.
     */
    enum LogLevel
    {
        VERBOSE, WARN, ERR
    }

    /**
     * Must run on the UI thread, which is why the checker callbacks reach it through view.post.
     * The text is parsed as HTML, so any markup inside a message is interpreted.
     */
    void appendMessage(String text, LogLevel level)
    {
        switch (level)
        {
            case WARN:
                text = "<font color='#ffdc00'>" + text + "</font>";
                break;
            case ERR:
                text = "<font color='#b40000'>" + text + "</font>";
                break;
            default:
                //we are fine
                break;
        }
        final int maxLines = 2000;
        mLogView.append(Html.fromHtml(text));
        mLogView.append("\n");
        // Lines over the 2000 cap are trimmed from the top: for each excess line, the loop moves
        // index to the next newline. Example: with 2003 lines, exceeds is 3, index stops on the
        // third newline, and deleting 0..index+1 removes exactly those three lines.
        int exceeds = mLogView.getLineCount() - maxLines;
        if (exceeds > 0)
        {
            CharSequence seq = mLogView.getText();
            int index = -1;
            for (int i = 0; i < exceeds; i++)
            {
                do
                {
                    index++;
                }
                while (index < seq.length() && seq.charAt(index) != '\n');
            }

            // getLineCount counts wrapped display lines, so there can be fewer newlines than lines
            // to drop. In that case index runs to the end and the whole log is cleared instead.
            if (index < seq.length())
            {
                // append has already put the TextView into an editable buffer, so this Editable is
                // the live text and can be cut in place.
                final Editable editable = mLogView.getEditableText();
                editable.delete(0, index + 1);
            }
            else
            {
                mLogView.setText("");
            }
        }

        //scroll eventually

        final int DELAY_MS = 100;
        // The scroll waits 100 ms so the new text has been laid out and getBottom reflects the
        // grown height.
        mContentScrollView.postDelayed(() -> mContentScrollView.scrollTo(0,
                mLogView.getBottom()), DELAY_MS);
    }

    /**
     * Callbacks for the two buttons. onStart receives the verbose checkbox state and the dialog
     * view to write into.
     */
    interface FSCHKListener
    {
        void onStart(boolean verbose, DialogProjectFSCHK view);

        void onSendReport();
    }
}
