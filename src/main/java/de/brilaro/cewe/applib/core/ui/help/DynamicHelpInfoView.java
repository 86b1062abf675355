package de.brilaro.cewe.applib.core.ui.help;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;

public class DynamicHelpInfoView extends ViewGroup  {
	
	/**
	 * Hold the parent DynamicHelpView. For updating purposes
	 */
	private DynamicHelpView mParent;
	
	
	/**
	 * Supplies the active page, its help text and the navigation state
	 */
	private DynamicHelp.DynamicHelpPageInfoProvider mInfoProvider;
	
	/**
	 * The specific button sizes
	 */
	private int mBtnSize;

	/**
	 * Previous, next and close buttons
	 */
	private Button mBtnPrev, mBtnNext,mBtnClose;
	
	/**
	 * bullets indicating how many pages are available for this level and which is active
	 */
	private DynamicHelpDotNavigation mNavigation;
	
	/**
	 * TextView holding information about actual help context
	 */
	private TextView mTextView;

	/**
	 * Listener holding the dismiss listener
	 */
	private OnHelpDismissListener mHelpDismissListener;
	
	/**
	 * Constructor
	 * 
	 * @param context
	 * @param infoProvider
	 * @param parent
	 */
	public DynamicHelpInfoView(Context context,DynamicHelp.DynamicHelpPageInfoProvider infoProvider, DynamicHelpView parent) {
		super(context);
		
		// enable drawing for this view group
		setWillNotDraw(false);
		
		// The provider must be set before initUIComponents, because that method ends with
		// update(), which reads the provider.
		this.mInfoProvider = infoProvider;
		
		// Buttons are square and exactly this size; onMeasure and the height formula both rely on
		// it.
		this.mBtnSize = UIProperties.dipToPix(40);
		
		mParent = parent;
		
		// create Views
		initUIComponents(context);
	}

	/**
	 * Creates all ui components and sets the specific layout of them
	 * Views are not measured or layouted at this point (done in onMeasure and onLayout)
	 *
	 * @param context
	 */
	private void initUIComponents(Context context) {
		this.mBtnPrev = new Button(context);
		this.mBtnPrev.setBackgroundDrawable(createStateDrawable(context, R.drawable.uis_editor_help_left, 
				R.drawable.transparent_tile_enabled, R.drawable.transparent_tile_pressed,UIProperties.dipToPix(4)));
		addView(this.mBtnPrev);
		
		this.mBtnNext = new Button(context);
		this.mBtnNext.setBackgroundDrawable(createStateDrawable(context, R.drawable.uis_editor_help_right, 
				R.drawable.transparent_tile_enabled, R.drawable.transparent_tile_pressed,UIProperties.dipToPix(4)));
		addView(this.mBtnNext);
		
		this.mBtnClose = new Button(context);
		// The close icon is inset by 8 dip instead of 4, so it draws smaller than the arrow icons.
		this.mBtnClose.setBackgroundDrawable(createStateDrawable(context, R.drawable.uis_editor_help_close, 
				R.drawable.transparent_tile_enabled, R.drawable.transparent_tile_pressed,UIProperties.dipToPix(8)));
		this.mBtnClose.setOnClickListener(new OnClickListener() {


			@Override
			public void onClick(View v) {
				close();
			}
		});
		addView(this.mBtnClose);
		
		
		// Text view
		LayoutParams textCenterLParams = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		this.mTextView = new TextView(context);
		this.mTextView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		this.mTextView.setTextColor(Color.BLACK);
		this.mTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,15);
		this.mTextView.setPadding(UIProperties.GetPadding(), 0, UIProperties.GetPadding(), 0);
		this.mTextView.setLayoutParams(textCenterLParams);
		addView(this.mTextView);
		
		// navigator :)
		this.mNavigation = new DynamicHelpDotNavigation(context);
		addView(this.mNavigation);
		
		update();
	}

	/**
	 * Inform listener about closing and update the root help view.
	 */
	void close(){
		if(this.mHelpDismissListener!=null){
			// The listener receives the page that was active when the help was closed, before the
			// parent is hidden.
			this.mHelpDismissListener.onDismiss(this.mInfoProvider.getActivePageNr());
		}
		this.mParent.setVisibility(GONE);
		this.mParent.update();		
	}
	
	/**
	 * Pass listener onto next button
	 * 
	 * @param listener
	 */
	void setButtonNextListener(OnClickListener listener){
		this.mBtnNext.setOnClickListener(listener);
	}	
	
	/**
	 * Pass listener onto previous button
	 * 
	 * @param listener
	 */
	void setButtonPreviousListener(OnClickListener listener){
		this.mBtnPrev.setOnClickListener(listener);
	}
	
	/**
	 * Invoked once the help window is dismissed/closed
	 * 
	 * @param listener
	 */
	void setOnDismissListener(OnHelpDismissListener listener){
		this.mHelpDismissListener = listener;
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int w = getMeasuredWidth();
		int h = getMeasuredHeight();
		
		// text should be centered
		this.mTextView.layout(	w/2-this.mTextView.getMeasuredWidth()/2, 
								h/2-this.mTextView.getMeasuredHeight()/2,
								w/2+this.mTextView.getMeasuredWidth()/2, 
								h/2+this.mTextView.getMeasuredHeight()/2);
		
		// Buttons
		// previous button is bottom and left aligned.
		int left = UIProperties.GetPadding();
		int top = h-this.mBtnPrev.getMeasuredHeight()-UIProperties.GetPadding();
		// Both arrow buttons are measured at mBtnSize, so this row shares one top value and next's
		// height.
		this.mBtnPrev.layout(left, top, left+this.mBtnPrev.getMeasuredWidth(), top+this.mBtnNext.getMeasuredHeight());

		// Right next button down aligned
		left = w-UIProperties.GetPadding()-this.mBtnNext.getMeasuredWidth();
		this.mBtnNext.layout(left, top, left+this.mBtnNext.getMeasuredWidth(), top+this.mBtnNext.getMeasuredHeight());
		
		// close button on top aligned
		left = w-UIProperties.GetPadding()-this.mBtnClose.getMeasuredWidth();
		this.mBtnClose.layout(left, UIProperties.GetPadding(), left+this.mBtnClose.getMeasuredWidth(), UIProperties.GetPadding()+this.mBtnClose.getMeasuredHeight());
	
		// navigator
		// starts right of the previous button, vertically centered on it
		left = UIProperties.GetPadding()+(this.mBtnPrev.getMeasuredWidth()+UIProperties.GetPadding());
		// Centers the bullets vertically on the previous button's center, which is at h - padding
		// - mBtnSize/2.
		top = h-this.mBtnPrev.getMeasuredHeight()/2-UIProperties.GetPadding()-this.mNavigation.getMeasuredHeight()/2;
		this.mNavigation.layout(left, top, left+this.mNavigation.getMeasuredWidth(), top+this.mNavigation.getMeasuredHeight());
	}

	private int minTextViewHeight;

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int btnMeasureSpec = MeasureSpec.makeMeasureSpec(this.mBtnSize, MeasureSpec.EXACTLY);
		this.mBtnPrev.measure(btnMeasureSpec, btnMeasureSpec);
		this.mBtnNext.measure(btnMeasureSpec, btnMeasureSpec);
		this.mBtnClose.measure(btnMeasureSpec, btnMeasureSpec);
		
		// text:
		// maximum we are allowed to occupy
		int maxHeight = MeasureSpec.getSize(heightMeasureSpec)-(this.mBtnSize*2+UIProperties.GetPadding()*4);
		
		// text should have padding
		int maxWidth = MeasureSpec.getSize(widthMeasureSpec)-UIProperties.GetPadding()*4;

		// This first pass at the largest allowed height only serves to get the line count for the
		// second pass.
		int textMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY);		
		int textMeasureSpecHeight = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY);
		this.mTextView.measure(textMeasureSpec, textMeasureSpecHeight);
		
		// The Paint copies the TextView's typeface and size so its font metrics match the rendered
		// text.
		Paint p = new Paint();
		p.setTypeface(this.mTextView.getTypeface());
		p.setTextSize(this.mTextView.getTextSize());
		
		// ensure that we have at least as much height as we need for text rendering,
		// plus one line of padding below
		this.minTextViewHeight = (int) ((Math.abs(p.getFontMetrics().bottom)+Math.abs(p.getFontMetrics().top))*(this.mTextView.getLineCount()+1));
		textMeasureSpecHeight = MeasureSpec.makeMeasureSpec(minTextViewHeight, MeasureSpec.EXACTLY);
		// The second pass fixes the text height to the computed minimum, whatever height the first
		// pass had.
		this.mTextView.measure(textMeasureSpec, textMeasureSpecHeight);
		
		
		// navigator bullets
		// height and width
		int navigatorViewWidth = MeasureSpec.getSize(widthMeasureSpec)-(this.mBtnSize*2+UIProperties.GetPadding()*4);
		int navigatorSpecHeight = MeasureSpec.makeMeasureSpec(this.mBtnSize, MeasureSpec.EXACTLY);
		int navigatorSpecWidth = MeasureSpec.makeMeasureSpec(navigatorViewWidth, MeasureSpec.AT_MOST);
		this.mNavigation.measure(navigatorSpecWidth, navigatorSpecHeight);
		
		
		
		// The height is the text plus one button row above it (close) and one below (arrows), with
		// three paddings.
		setMeasuredDimension(widthMeasureSpec, MeasureSpec.makeMeasureSpec(this.mTextView.getMeasuredHeight()+this.mBtnSize*2+UIProperties.GetPadding()*3, MeasureSpec.EXACTLY));
	}



	/**
	 * Update the view for the active page number
	 */
	public void update() {
		// Forces a fresh text height; onMeasure always recomputes it from the new line count.
		this.minTextViewHeight = -1;
		if(this.mInfoProvider.isPreviousButtonPresent()){
			this.mBtnPrev.setVisibility(VISIBLE);
		}else{
			// GONE buttons still keep their slot, since onLayout places the navigator and text
			// from fixed sizes.
			this.mBtnPrev.setVisibility(GONE);
		}
		if(this.mInfoProvider.isNextButtonPresent()){
			this.mBtnNext.setVisibility(VISIBLE);
		}else{
			this.mBtnNext.setVisibility(GONE);
		}
		
		this.mTextView.setText(this.mInfoProvider.getPageInfo().getHelpTextRes());
		
		this.mNavigation.setDotCount(this.mInfoProvider.getNumberOfPages());
		this.mNavigation.setActiveDot(this.mInfoProvider.getActivePageNr());
		
		invalidate();
	}
	
	/**
	 * Helper function for creating default state aware drawables
	 * 
	 * @param c
	 * @param idResDrawableTop icon drawn on top of the background
	 * @param idResDrawableEnabled background for the enabled state
	 * @param idResDrawablePressed background for the pressed state
	 * @param buttonPadding inset of the icon
	 * @return state list drawable for pressed and enabled states
	 */
	protected DrawableContainer createStateDrawable(Context c, int idResDrawableTop, int idResDrawableEnabled, int idResDrawablePressed, int buttonPadding){
		StateListDrawable drawable = new StateListDrawable();
		
		Bitmap icons = BitmapFactory.decodeResource(c.getResources(), idResDrawableTop);
		Drawable topImage = new BitmapDrawable(icons);
		
		Drawable pressed = c.getResources().getDrawable(idResDrawablePressed);
		Drawable[] layers = new Drawable[] {pressed,topImage};
		LayerDrawable layerPres = new LayerDrawable(layers);
		// Only layer 1, the icon, is inset; the background layer fills the whole button.
		layerPres.setLayerInset(1	,buttonPadding,buttonPadding,buttonPadding,buttonPadding);
		
		Drawable enabled = c.getResources().getDrawable(idResDrawableEnabled);
		// The same icon drawable is shared by both layer stacks.
		layers = new Drawable[] {enabled,topImage};
		LayerDrawable layerEnabled = new LayerDrawable(layers);
		layerEnabled.setLayerInset(1	,buttonPadding,buttonPadding,buttonPadding,buttonPadding);
		
		// StateListDrawable uses the first matching entry, so pressed must come before enabled, or
		// the pressed look would never show.
		drawable.addState(new int[]{android.R.attr.state_pressed},layerPres);
		drawable.addState(new int[]{android.R.attr.state_enabled},layerEnabled);
		// This is the fallback for any other state, such as disabled, so the button never lacks a
		// background.
		drawable.addState(StateSet.WILD_CARD,layerEnabled);
		return drawable;
	}

}
