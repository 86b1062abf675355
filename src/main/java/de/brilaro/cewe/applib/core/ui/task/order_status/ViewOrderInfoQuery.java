/*
 * Order-number entry field that formats input as six characters, a dash and up to six more, 13
 * characters at most. The layout is inflated through UIController's async init and then shown
 * through main, where the field gets focus and the formatting watcher is set up. Any edit or
 * editor action resets the text color to normal. The select button opens OrderInfoActivity for the
 * trimmed number and finishes the hosting activity.
 */
package de.brilaro.cewe.applib.core.ui.task.order_status;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.utils.UtilsAndroid;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.views.LoadingFrame;
import de.brilaro.core.concurrent.TriggerCondition;

public class ViewOrderInfoQuery extends LoadingFrame {
	public static final int MODE_ERROR = 0;
	public static final int MODE_NORMAL = 1;
	/**
	 * Signaled once the inflated layout is shown and before the field is set up.
	 */
	TriggerCondition mCondition = new TriggerCondition();
	View mLayout;
	@BindView(R.id.order_id)
	EditText mOrderId;
	@BindView(R.id.select)
	View mSelect;

	/**
	 * Start index of the most recent change, recorded by onTextChanged.
	 */
	int lastTextInsertPosition;
	/**
	 * True when the last change removed or replaced characters. It stops the dash from being added
	 * again while the user deletes.
	 */
	boolean mIsCurrentlyDeletingInput;

	public ViewOrderInfoQuery(@NonNull Context context) {
		this(context, null);
	}

	public ViewOrderInfoQuery(@NonNull Context context, @Nullable AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ViewOrderInfoQuery(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		UIController.asyncViewInitAtRuntime(this, this::init);
	}

	private void init() {
		mLayout = LayoutInflater.from(getContext()).inflate(R.layout.orderinfoquery, this, false);
		ButterKnife.bind(this, mLayout);
		// Showing the layout, focusing the field and attaching the watcher happen together through
		// main after binding, so mOrderId is bound before it is used.
		main.runLater(() -> {
			switchToView(mLayout, null);
			mCondition.signal();
			mOrderId.requestFocus();
			configureEditText();
		});


	}

	private void configureEditText() {
		mOrderId.setTransformationMethod(new NumericKeyBoardTransformationMethod());

		InputFilter[] fArray = new InputFilter[1];
		// 13 is six digits, one dash and six digits.
		fArray[0] = new InputFilter.LengthFilter(13);
		mOrderId.setFilters(fArray);

		mIsCurrentlyDeletingInput = false;
		mOrderId.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				markField(MODE_NORMAL);
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Any replaced characters count as a deletion, including typing over a selection.
				if (before != 0) {
					mIsCurrentlyDeletingInput = true;
				} else {
					mIsCurrentlyDeletingInput = false;
				}
				lastTextInsertPosition = start;

			}

			@Override
			public void afterTextChanged(Editable s) {

				// insert the separator after the sixth character
				if (s.length() >= 6 && !s.toString().contains("-") && !mIsCurrentlyDeletingInput) {
					if (s.length() == 6) {
						s.append("-");
					} else {
						s.insert(6, "-");
					}
				}

				int minusPosition = s.toString().indexOf("-");
				if (minusPosition >= 7) {
					// For example, "1234567-" has its dash at 7 and becomes "123456-7".
					s.replace(6, minusPosition + 1, "-" + s.subSequence(6, minusPosition));//move minus back to index 6
				} else if (minusPosition >= 0) {
					String afterMinus = s.toString().subSequence(minusPosition + 1, s.length()).toString();
					int length = afterMinus.length();
					// More than six characters after the dash trims the last one.
					if (length > 6) {
						s.delete(s.length() - 1, s.length());
					}
				}
				// Deleting back to seven characters also drops the dash. For example, "123456-7"
				// with the 7 deleted becomes "123456-" and then "123456".
				if (mIsCurrentlyDeletingInput && s.length() == 7 && minusPosition != -1) {
					s.replace(minusPosition, minusPosition + 1, "");
				}

				if (s.length() == 13) {
					int insertPosition = lastTextInsertPosition;
				}
			}
		});
		mOrderId.setImeOptions(EditorInfo.IME_ACTION_DONE);
		mOrderId.setImeActionLabel(
				this.getContext().getResources().getString(R.string.keyboard_order_send_request),
				EditorInfo.IME_ACTION_DONE);
		mOrderId.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				markField(MODE_NORMAL);
				// Returning false lets the default Done handling still run.
				return false;
			}
		});
	}

	@OnClick(R.id.select)
	protected void onSelect() {
		getContext().getApplicationContext();

		final Context context = getContext();
		Activity activity = UtilsAndroid.contextToActivity(context);
		// The host activity finishes after the launch, so back from the order screen skips this
		// query.
		OrderInfoActivity.start(context, mOrderId.getText().toString().trim());
		activity.finish();
	}

	/**
	 * Only MODE_ERROR turns the text red and MODE_NORMAL black. Any other mode leaves the color
	 * unchanged.
	 */
	public void markField(int mode) {
		switch (mode) {
			case MODE_ERROR:
				mOrderId.setTextColor(Color.RED);
				break;
			case MODE_NORMAL:
				mOrderId.setTextColor(Color.BLACK);
				break;
		}
	}

	/**
	 * Returns the text unchanged, so nothing is masked even though it extends the password method.
	 */
	private class NumericKeyBoardTransformationMethod extends PasswordTransformationMethod {
		@Override
		public CharSequence getTransformation(CharSequence source, View view) {
			return source;
		}
	}
}
