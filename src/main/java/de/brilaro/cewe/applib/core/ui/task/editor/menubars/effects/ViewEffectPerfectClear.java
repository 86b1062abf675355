/*
 * Editor panel for the Perfectly Clear effect: five slider-and-switch controls (contrast,
 * exposure, sharpen, skin tone, vibrancy) under a dropdown of predefined presets. Each buildView
 * preselects the preset whose template values equal the current settings. Choosing a preset copies
 * its template into the settings, re-sets the model and notifies the listener while keeping the
 * choice shown. Any other settings change resets the dropdown to entry 0.
 * mDoNotMatchTemplatesCounter links onSelectedPreDefined to the following buildView, so that
 * rebuild keeps the chosen entry instead of re-matching.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.menubars.effects;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.brilaro.wdg.filter.FilterSettings;
import com.brilaro.wdg.filter.ImageFilterFactory;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AdapterEffectsPCPreDefined;
import de.brilaro.cewe.applib.core.ui.task.editor.menubars.genui.UIProperty;
import de.brilaro.property.PropertyRead;
import de.brilaro.property.PropertySet;
import de.brilaro.property.PropertyWrite;

import java.util.ArrayList;
import java.util.List;

public class ViewEffectPerfectClear extends AbsViewEffect {

	/**
	 * Recreated in every buildView; onSelectedPreDefined and dispatchSettingsChangedListener act
	 * on the current instance.
	 */
	private Spinner mSpPreDefined;
	/**
	 * Dropdown position to show. Entry 0 means no preset. The item listener also uses it to ignore
	 * callbacks for the position already shown.
	 */
	private int mPreDefinedSelection = 0;

	/**
	 * Count of coming buildView calls that must skip template matching. It goes up once per chosen
	 * preset and down once per skipped rebuild, so it stays at zero or above.
	 */
	private int mDoNotMatchTemplatesCounter = 0;

	public ViewEffectPerfectClear(Context context) {
		super(context);
	}

	@Override
	protected List<UIProperty> getUIProperties(final PropertySet pSet) {
		List<UIProperty> list = new ArrayList<UIProperty>();

		// Each attribute is a group holding a "value" and an "enabled" property. The first
		// argument to getProperty names the group and the second names the entry.
		list.add(UIProperty.createSliderAndSwitch(getContext().getString(
				R.string.pb_effect_attribute_contrast),
				pSet.getProperty("contrast", "value"),
				pSet.getProperty("contrast", "enabled")));
		list.add(UIProperty.createSliderAndSwitch(getContext().getString(
				R.string.pb_effect_attribute_exposure),
				pSet.getProperty("exposure", "value"),
				pSet.getProperty("exposure", "enabled")));
		list.add(UIProperty.createSliderAndSwitch(getContext().getString(
				R.string.pb_effect_attribute_sharpen),
				pSet.getProperty("sharpen", "value"),
				pSet.getProperty("sharpen", "enabled")));
		list.add(UIProperty.createSliderAndSwitch(getContext().getString(
				R.string.pb_effect_attribute_skintone),
				pSet.getProperty("skinTone", "value"),
				pSet.getProperty("skinTone", "enabled")));
		list.add(UIProperty.createSliderAndSwitch(getContext().getString(
				R.string.pb_effect_attribute_vibrancy),
				pSet.getProperty("vibrancy", "value"),
				pSet.getProperty("vibrancy", "enabled")));

		return list;
	}
	
	@Override
	protected void buildView(LinearLayout mainView) {
		LinearLayout view = addViewScrollView(mainView);
		
		// Dropdown menu for pre-defined properties
		final AdapterEffectsPCPreDefined adapter = new AdapterEffectsPCPreDefined(
				getContext(), android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
		
		mSpPreDefined = new Spinner(getContext());
		mSpPreDefined.setBackgroundResource(R.drawable.global_spinner_default_holo_dark);
		mSpPreDefined.setAdapter(adapter);
		LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		par.bottomMargin = UIProperties.GetMargin();
		view.addView(mSpPreDefined, par);
		// Called after the spinner is added, so the dropdown sits above the five controls.
		addViewsFromUIProperties(view);

		// Restores the last known choice first; the matching loop below may replace it.
		mSpPreDefined.setSelection(mPreDefinedSelection);
		// Nur wenn nicht schon Änderungen durchgeführt wurden 
		// -> Es könnte durchaus sein das zweimal eine Eigenschaft mit demselben Wert gesetzt wird, 
		// ohne das ViewEffectPerfectClear neu instanziiert wurde.
		if (mDoNotMatchTemplatesCounter <= 0) {
			// Scans from the last entry down and stops at the first hit. If two presets match the
			// current values, the one at the higher position wins. Each entry's item is cast to
			// int and mapped to a filter id through getIdStrPerfectlyClear.
			for (int pos = adapter.getCount() - 1; pos >= 0; pos--) {
				FilterSettings preDefFilterSets = ImageFilterFactory
						.getFilter(getIdStrPerfectlyClear((int) adapter.getItem(pos)))
						.getTemplateSettings().get(0);
				if ((getPropertySet().equalsPropertySet(PropertySet.create(preDefFilterSets),"value"))) {
					mSpPreDefined.setSelection(pos);
					break;
				}
			}
		} else {
			// This rebuild follows a preset choice, so the stored selection is kept as is.
			mDoNotMatchTemplatesCounter--;
		}

		mSpPreDefined
		.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(final AdapterView<?> parent,
					final View view, final int pPosition, final long lId) {
				// Ignores the callback for the position already recorded, such as the one restored
				// above.
				if (mPreDefinedSelection == pPosition) {
					return;
				}
				// Uses the item id, not the position. Id 0 stands for "no preset", so choosing it
				// changes neither the settings nor mPreDefinedSelection.
				final int id = (int) adapter.getItemId(pPosition);
				if (id != 0) { // id 0 selects no pre-defined setting
					onSelectedPreDefined(id);
				}
			}

			@Override
			public void onNothingSelected(final AdapterView<?> parent) {
			}
		});
	}

	private void onSelectedPreDefined(int preDefID) {
		// Detaching first keeps the listener from firing again for this same choice while the
		// model is rebuilt.
		mSpPreDefined.setOnItemSelectedListener(null); // remove listener
		FilterSettings preDefFilterSets = ImageFilterFactory.getFilter(getIdStrPerfectlyClear(preDefID)).getTemplateSettings().get(0);
		// Set properties
		PropertySet currentSettings = getPropertySet();
		PropertySet setOfPreDefFilterSets = PropertySet.create(preDefFilterSets);
		// Nested groups such as "contrast" are copied entry by entry into the group of the same
		// name in the current settings. Plain properties are written directly. Every name in the
		// template must also exist in the current settings, or the lookup returns null and the
		// write fails.
		for (PropertyRead pProperty : setOfPreDefFilterSets) {
			if (setOfPreDefFilterSets.getPropertySet(pProperty.getName()) != null) {
				PropertySet propertySetFormCurrentSettings = currentSettings.getPropertySet(pProperty.getName());
				for (PropertyRead pPropertyInner : setOfPreDefFilterSets.getPropertySet(pProperty.getName())) {
					PropertyWrite pWriteInner = (PropertyWrite<?>) propertySetFormCurrentSettings.getProperty(pPropertyInner.getName());
					pWriteInner.set(pPropertyInner.get());
				}
			}else {
				PropertyWrite pWrite = (PropertyWrite<?>) currentSettings.getProperty(pProperty.getName());
				pWrite.set(pProperty.get());
			}

		}
		mDoNotMatchTemplatesCounter++;
		mPreDefinedSelection = mSpPreDefined.getSelectedItemPosition();
		// setModel is called only after the counter is raised and the selection is recorded, so a
		// rebuild it triggers keeps this choice.
		setModel(getSettings());
		// Calls the superclass directly to bypass the override below, which would reset the
		// dropdown to entry 0.
		super.dispatchSettingsChangedListener(); // send the new settings to listener, keep the selection
	}

	@Override
	protected void dispatchSettingsChangedListener() {
		super.dispatchSettingsChangedListener();
		// Remove predef-text
		mPreDefinedSelection = 0;
		mSpPreDefined.setSelection(mPreDefinedSelection);
	}
	
	/**
	 * Maps adapter ids 1 to 3 onto the three Perfectly Clear filter ids. For example, 2 gives
	 * "perfectlyclearfixdark". Any other value, including 0, falls back to the default filter.
	 */
	private String getIdStrPerfectlyClear(int pos) {
		final String strPerfectlyClear;
		switch (pos) {
		case 1:
			strPerfectlyClear = "perfectlycleardefault";
			break;
		case 2:
			strPerfectlyClear = "perfectlyclearfixdark";
			break;
		case 3:
			strPerfectlyClear = "perfectlyclearfixtint";
			break;

		default:
			strPerfectlyClear = "perfectlycleardefault"; // Use default setting
			break;
		}
		return strPerfectlyClear;
	}
}
