/*
 * Editor panel for white balance: one "temperature" slider and an automatic switch. The slider
 * drives RGBalanceProperty, which folds the red, green and blue weight properties into a single
 * value from -100 to 100. A positive value raises blue and a negative value raises red above a
 * fixed base, while the other channels stay at that base. Checking the switch centres and disables
 * the slider. Unchecking it resets the weights to 0, centres the slider and enables it again.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.menubars.effects;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.editor.menubars.genui.AbsHSVProperty;
import de.brilaro.cewe.applib.core.ui.task.editor.menubars.genui.UIProperty;
import de.brilaro.property.OutOfRangeException;
import de.brilaro.property.PropertyAccessListener;
import de.brilaro.property.PropertyInterceptor;
import de.brilaro.property.PropertyObserver;
import de.brilaro.property.PropertyRead;
import de.brilaro.property.PropertySet;
import de.brilaro.property.PropertyWithRange;
import de.brilaro.property.PropertyWrite;
import de.brilaro.property.Range;
import de.brilaro.property.range.RangeInt;

import java.util.ArrayList;
import java.util.List;

public class ViewEffectWhiteBalance extends AbsViewEffect {

	public ViewEffectWhiteBalance(Context context) {
		super(context);
	}

	@Override
	protected List<UIProperty> getUIProperties(final PropertySet pSet) {
		List<UIProperty> list = new ArrayList<UIProperty>();
		
		final RGBalanceProperty pRGBalance = new RGBalanceProperty(pSet.getProperty("weightRed"), pSet.getProperty("weightGreen"), pSet.getProperty("weightBlue"));
		// The slider and the switch are expected to share a parent, so the SeekBar is found among
		// the switch view's siblings. pView is cast to CheckBox. If no SeekBar is found, toggling
		// only changes the "auto" property.
		final UIProperty pAutoUIProperty = UIProperty.createSwitch(getContext().getString(R.string.pb_effect_automatic_white_balance), pSet.getProperty("auto"), new UIProperty.OnChangeTeller() {
			@Override
			public void propertyChanged(View pView, UIProperty pProperty) {
				final ViewGroup vg = (ViewGroup) pView.getParent();
				SeekBar sb = null;
				// Get SeekBar
				for (int i = 0; i < vg.getChildCount(); i++) {
					if (vg.getChildAt(i) instanceof SeekBar) {
						sb = (SeekBar) vg.getChildAt(i);
						break;
					}
				}
				// Switch SeekBar on and off
				if (sb != null) {
					if (((CheckBox)pView).isChecked()) {
						sb.setProgress(sb.getMax()/2);
						sb.setEnabled(false);
					} else {
						// set(0) writes the base value 180 to all three channels.
						pRGBalance.set((float)0); // Reset values
						sb.setProgress(sb.getMax()/2);
						sb.setEnabled(true);
					}
				}

			}
		});
		
		final UIProperty pRgbUIProperty = UIProperty.createSlider(getContext().getString(R.string.pb_effect_attribute_temperature), pRGBalance);
		// The slider starts disabled while "auto" is on. The cast requires "auto" to hold a
		// Boolean.
		pRgbUIProperty.setInitiallyEnabled(!(boolean)pSet.getProperty("auto").get());
		list.add(pRgbUIProperty);

		list.add(pAutoUIProperty);

		return list;
	}

	@Override
	protected void buildView(LinearLayout mainView) {
		addViewsFromUIProperties(addViewScrollView(mainView));
	}

	/**
	 * Range of WhiteBalance from -100 ... 100
	 *
	 */
	private static class RGBalanceProperty extends AbsHSVProperty implements PropertyWrite<Float>, PropertyWithRange<Float> {
		/**
		 * Upper bound for a raised channel; a value of plus or minus 100 reaches it.
		 */
		private static final int TOTAL = 255;
		/**
		 * Base value for all channels. The neutral setting 0 gives red = green = blue = 180.
		 */
		private int mMinimum = 180;

		RGBalanceProperty (PropertyRead<?> pRed, PropertyRead<?> pGreen, PropertyRead<?> pBlue){
			super(pRed, pGreen, pBlue);
		}

		@Override
		public String getName() {
			return "temperature";
		}

		@Override
		public Float getDefaultValue() {
			return mHSVDefault.getHue();
		}

		@Override
		public Range getRange() {
			// Matches the bounds checked in set.
			return new RangeInt(-100, 100);
		}

		@Override
		public void set(Float pValue) throws OutOfRangeException {
			// Values outside -100 to 100 are rejected before any channel changes. A null argument
			// fails when it is unboxed for this check.
			if (pValue < -100 || pValue > 100) {
				throw new OutOfRangeException(pValue.toString());
			}
			int r;
			int g;
			int b;
			if (pValue >= 0) {
				r = mMinimum;
				g = mMinimum;
				// The product is a float before the int cast truncates it. For example, 50 gives
				// 180 + (int)(75 * 50 / 100) = 180 + 37 = 217.
				b = mMinimum + (int)((TOTAL - mMinimum) * pValue / 100);
			} else { // pValue < 0
				// Negative values raise red. For example, -100 gives 180 + (int)(75 * -100 / 100)
				// = 105.
				r = mMinimum + (int)((TOTAL - mMinimum) * pValue / 100);
				g = mMinimum;
				b = mMinimum;
			}
			mHSV.setRed(r);
			mHSV.setGreen(g);
			mHSV.setBlue(b);
			// updateRGB is called only after all three channels hold their new values.
			updateRGB();
		}

		@Override
		public Float get() {
			// Decodes the value back: a red channel off the base means the value came from the
			// negative branch, otherwise blue carries it. For example, red 105 gives (105 - 180) *
			// 100 / 75 = -100. Blue 217 gives 37 * 100 / 75 ≈ 49.33, so because of truncation,
			// setting 50 reads back as about 49.33.
			if (mHSV.getRed() != mMinimum) {
				return (((float)mHSV.getRed()) - mMinimum) * 100 / (TOTAL - mMinimum);
			} else {
				return (((float)mHSV.getBlue()) - mMinimum) * 100 / (TOTAL - mMinimum);
			}

		}

		@Override
		public boolean isEmpty() { return false; }
		@Override
		public boolean isPresent() { return false; }
		@Override
		public void addObserver(PropertyObserver<? super Float> observer) { }
		@Override
		public void removeObserver(PropertyObserver<? super Float> observer) { }
		@Override
		public void addInterceptor(PropertyInterceptor<? super Float> interceptor) { }
		@Override
		public void removeInterceptor(PropertyInterceptor<? super Float> interceptor) { }
		@Override
		public void addAccessListener(PropertyAccessListener<? super Float> pListener) { }
		@Override
		public void removeAccessListener(PropertyAccessListener<? super Float> pListener) { }
		@Override
		public void invalidate() { }
	}

}
