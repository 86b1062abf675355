/*
 * Builds, in code, a pull-to-refresh form with one field for an order number written as a client
 * part, a dash and an order part, at most 13 characters long. The field's text watcher keeps that
 * shape as the user types: it adds or moves the dash, trims an overlong second part, drops a dash
 * left behind by deleting, and submits once the last character is typed at the end. Submitting by
 * the keyboard's done action, a swipe refresh or the request button goes through
 * requestSpotResult, which splits the text through getClientNo and getOrderNo. markField switches
 * the field and its caption between the normal and the error look.
 */
package de.brilaro.cewe.applib.core.ui.task.order_status;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.views.ViewImage;
import de.brilaro.cewe.applib.core.R;

/**
 * This View contains the input field for the order number and adds form validation
 */

public class ViewOrderInputForm extends SwipeRefreshLayout {

  /**
   * Modes accepted by markField; any other value leaves the views unchanged.
   */
  public static final int MODE_ERROR = 0;
  public static final int MODE_NORMAL = 1;

  private final int mTextSizeHeader = UIProperties.dipToPix(12);
  private final int mTextSizeRegular = UIProperties.dipToPix(10);
  private final int mTextSizeSmall = UIProperties.dipToPix(8);

  private final int paddingTextLeftRight = UIProperties.dipToPix(20);
  private final int paddingTopText = UIProperties.dipToPix(60);
  private final int paddingBottomText = UIProperties.dipToPix(40);

  private final int paddingOrderTV = UIProperties.dipToPix(100);

  private final int btnSize = UIProperties.dipToPix(42);

  /**
   * Start offset of the latest edit, set in onTextChanged and read in afterTextChanged to tell
   * whether the thirteenth character was typed at the end.
   */
  private int lastTextInsertPosition = 0;
  private boolean isInErrorMode = false;

  private ScrollView mScrollView;
  private LinearLayout mMainView;
  private RelativeLayout mInputLayout;
  private ViewImage mHistoryButton;
  private ViewImage mButtonRequest;
  private TextView mTvOrderNo;
  private EditText mEtOrderNo;
  private final int initialChildCount;
  /**
   * True while the latest edit removed characters, so the watcher does not add a dash back as the
   * user deletes.
   */
  boolean mIsCurrentlyDeletingInput;

  public ViewOrderInputForm(Context context,AttributeSet attrs, int defStyle) {
    super(context,attrs);

    setRefreshing(false);

    LinearLayout.LayoutParams lpMainLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
    FrameLayout.LayoutParams lpMainLayoutChilds = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    LinearLayout.LayoutParams lpInputPanel = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

    // The refresh layout holds a scroll view, which holds a vertical column of the caption and the
    // input panel.
    mScrollView = new ScrollView(getContext());
    mScrollView.setLayoutParams(lpMainLayout);
    addView(mScrollView);

    mMainView = new LinearLayout(getContext());
    mScrollView.addView(mMainView);

    setLayoutParams(lpMainLayout);
    mMainView.setLayoutParams(lpMainLayoutChilds);
    mMainView.setOrientation(LinearLayout.VERTICAL);
    mMainView.setGravity(Gravity.CENTER_HORIZONTAL);

    mInputLayout = new RelativeLayout(getContext());

    mInputLayout.setLayoutParams(lpInputPanel);
    mInputLayout.setPadding(paddingTextLeftRight, paddingBottomText, paddingTextLeftRight, 0);

    mButtonRequest = new ViewImage(getContext());

    mTvOrderNo = new TextView(getContext());
    mTvOrderNo.setTextSize(mTextSizeRegular);
    mTvOrderNo.setTextColor(Color.BLACK);
    mTvOrderNo.setText(R.string.uis_information_insert_ordernumber);

    mTvOrderNo.setPadding(paddingTextLeftRight, paddingTopText, paddingTextLeftRight, 0);
    mTvOrderNo.setLayoutParams(lpInputPanel);
    mTvOrderNo.setGravity(Gravity.CENTER_HORIZONTAL);

    mEtOrderNo = new EditText(getContext());
    mEtOrderNo.setId(7857348); //set id for the layout
    mEtOrderNo.setTextSize(mTextSizeHeader);
    // Number input brings up a numeric keyboard, and the digits listener lets only digits and the
    // dash through.
    mEtOrderNo.setInputType(InputType.TYPE_CLASS_NUMBER);
    mEtOrderNo.setKeyListener(DigitsKeyListener.getInstance("0123456789-"));
    mEtOrderNo.setGravity(Gravity.CENTER_HORIZONTAL);
    mEtOrderNo.setHint(R.string.uis_information_ordernumber_placeholder);

    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    params.addRule(RelativeLayout.CENTER_HORIZONTAL, mInputLayout.getId());
    mEtOrderNo.setLayoutParams(params);

    // The transformation returns the text unchanged, so the field shows exactly what is typed.
    mEtOrderNo.setTransformationMethod(new NumericKeyBoardTransformationMethod());
    // 13 characters fit six digits, the dash and six more digits, which is the shape the watcher
    // builds.
    mEtOrderNo.setFilters(new InputFilter[] { new InputFilter.LengthFilter(13) });

    mEtOrderNo.requestFocus();


    mInputLayout.addView(mEtOrderNo);

    mIsCurrentlyDeletingInput = false;

    mMainView.addView(mTvOrderNo);
    mMainView.addView(mInputLayout);

    mEtOrderNo.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count,
                                    int after) {
        // Any edit clears an earlier error look and widens the caption's side padding.
        markField(MODE_NORMAL);
        mTvOrderNo.setTextSize(mTextSizeRegular);
        mTvOrderNo.setPadding(paddingOrderTV, paddingTopText, paddingOrderTV, 0);

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

        // A nonzero before means existing characters were replaced or removed, so the edit counts
        // as deleting; a pure insert resets the flag.
        if (before != 0) {
          mIsCurrentlyDeletingInput = true;
        }
        else {
          mIsCurrentlyDeletingInput = false;
        }

        lastTextInsertPosition = start;
      }

      @Override
      public void afterTextChanged(Editable editable) {
        // Example: typing the sixth digit of 123456 appends a dash, giving 123456-, and pasting
        // 1234567 inserts one at 6, giving 123456-7. These edits run the watcher again, which then
        // finds the dash already in place.
        if (editable.length() >= 6 && !editable.toString().contains("-")) {
          if (!mIsCurrentlyDeletingInput) {
            if (editable.length() == 6) {
              editable.append("-");
            }
            else {
              editable.insert(6, "-");
            }

          }
        }
        String _s= editable.toString();
        int index =  _s.indexOf("-");
        // Example: 1234567-8 becomes 123456-78 by replacing the 7- with -7; in the else branch
        // 12345-1234567 becomes 12345-123456.
        if(index >= 7) {
          //auto move an "-" found at an index which is out of our filter bounds back to index 6
          editable.replace(6, index + 1, "-" + editable.subSequence(6, index));
        } else if(index >= 0 && index < 7 && editable.toString().subSequence(index + 1, editable.length()).length() > 6) {
          //if the part after the "-" is longer than 6 chars we will remove the last char in the input field
          editable.delete(editable.length() - 1, editable.length());
        }

        // A deletion that leaves seven characters including a dash also removes the dash, so
        // deleting the 7 from 123456-7 leaves 123456 rather than 123456-.
        if (mIsCurrentlyDeletingInput && editable.length() == 7 && index != -1) {
          editable.replace(index, index + 1, "");
        }

        // Submits when the text reaches the full 13 characters and the last edit started at offset
        // 12, that is, when the final character was typed at the end.
        if (editable.length() == 13 && lastTextInsertPosition == 12) {
          requestSpotResult();
        }

      }
    });

    // The done key carries the send-request label and submits the form.
    mEtOrderNo.setImeOptions(EditorInfo.IME_ACTION_DONE);
    mEtOrderNo.setImeActionLabel(getContext().getResources().getString(R.string.keyboard_order_send_request), EditorInfo.IME_ACTION_DONE);
    mEtOrderNo.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        markField(MODE_NORMAL);
        requestSpotResult();
        // Returning false leaves the action unconsumed, so the default editor handling still runs.
        return false;
      }
    });

    mButtonRequest.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        requestSpotResult();
        markField(MODE_NORMAL);
      }
    });

    // Pulling down the form also submits; in this class, the spinner is stopped again by markField
    // with MODE_ERROR.
    setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        requestSpotResult();
      }
    });



    // Records the column's child count once it holds the caption and the input panel, which makes
    // two.
    initialChildCount = mMainView.getChildCount();
  }

  public ViewOrderInputForm(Context context) {
    this(context, null);
  }
  public ViewOrderInputForm(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  /**
   * Only MODE_ERROR also calls setRefreshing(false), ending a swipe refresh; MODE_NORMAL changes
   * only colours and caption text.
   */
  public void markField(final int mode) {

    switch (mode) {
      case MODE_NORMAL:

        mEtOrderNo.setTextColor(Color.BLACK);
        mTvOrderNo.setText(R.string.uis_information_insert_ordernumber);
        mTvOrderNo.setTextColor(Color.BLACK);

        break;

      case MODE_ERROR:

        setRefreshing(false);
        mEtOrderNo.setTextColor(Color.RED);
        mTvOrderNo.setText(R.string.error_orderno_not_valid);
        mTvOrderNo.setTextColor(Color.RED);

        break;

    }
  }

  /**
   * Returns 0 instead of throwing for text that is not a valid int, such as the empty order part
   * of 123456-.
   */
  private int parseInt(String s) {
    int resId = 0;
    try {
      resId = Integer.parseInt(s);
    }
    catch (NumberFormatException e) {
      resId = 0;
    }
    return resId;
  }

  /**
   * Hides the soft keyboard and drops focus only when the field has focus, then splits the text
   * into client and order numbers, each parsed to an int or 0.
   */
  public void requestSpotResult() {

    if (mEtOrderNo != null && mEtOrderNo.hasFocus()) {

      InputMethodManager imm = (InputMethodManager)getContext().getSystemService(
              Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(mEtOrderNo.getWindowToken(), 0);

      mEtOrderNo.clearFocus();

    }

    int spotResultID = parseInt(getOrderNo());
    int order = parseInt(getClientNo());

  }


  /**
   * Takes the text after the first dash, so 123456-654321 gives 654321; without a dash it returns
   * the string 0.
   */
  public String getOrderNo() {
    String orderNum = mEtOrderNo.getText().toString();
    if (!orderNum.equals("") && orderNum.contains("-")) {
      return orderNum.substring(orderNum.indexOf("-") + 1, orderNum.length());
    }
    return "0";
  }

  /**
   * Takes the text before the first dash, so 123456-654321 gives 123456; without a dash it returns
   * the string 0.
   */
  public String getClientNo() {
    String clientNum = mEtOrderNo.getText().toString();
    if (!clientNum.equals("") && clientNum.contains("-")) {
      return clientNum.substring(0, clientNum.indexOf("-"));
    }
    return "0";
  }

  public LinearLayout getMainView() {
    return mMainView;
  }

  public TextView getTitleView() {
    return mTvOrderNo;
  }

  public RelativeLayout getInputPanel() {
    return mInputLayout;
  }


  /**
   * Subclassing PasswordTransformationMethod while returning the source keeps every character
   * visible.
   */
  private class NumericKeyBoardTransformationMethod extends PasswordTransformationMethod {
    @Override
    public CharSequence getTransformation(CharSequence source, View view) {
      return source;
    }
  }

  /**
   * Slides v vertically from from to to over 500 ms. For the input panel it also sets new
   * LinearLayout params built from the current ones, adding to to the top margin when the
   * animation starts at 0.
   */
  public void animateTextBoxes(View v, int movementDirection, int movementDistance, int from, int to) {
    ObjectAnimator oa = ObjectAnimator.ofFloat(v, "translationY", from, to);
    oa.setDuration(500);
    oa.start();
    if (v.equals(mInputLayout)) {
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(v.getLayoutParams());
      if (from != 0) {
        lp.topMargin -= 0;
      }
      else {
        lp.topMargin += to;
      }

      v.setLayoutParams(lp);
    }
  }
}
