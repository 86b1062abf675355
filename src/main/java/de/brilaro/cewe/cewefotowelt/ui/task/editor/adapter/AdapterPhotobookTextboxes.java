/*
 * Fills the text box bar of a photo book with one font setting per distinct text rule of its
 * design style. The parent adapter is set up first, then the style is looked up by id through the
 * resource module's DLC manager. Every orientation's effective ruleset is walked, and each rule
 * not seen before is converted by the design-style text adapter's toFontSettings.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.editor.adapter;

import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AdapterTextboxes;
import de.brilaro.cewe.resources.designstyle.V2.model.DesignStyleV2;
import de.brilaro.cewe.resources.designstyle.V2.model.Orientation;
import de.brilaro.cewe.resources.designstyle.V2.model.OrientationEnum;
import de.brilaro.cewe.resources.designstyle.V2.model.Text;
import de.brilaro.cewe.resources.dlp.DLCManager;
import de.brilaro.core.log.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * The text styles of a photo book: the text rules of its design style (of all orientations, each
 * rule once); none for a book without a design style or one that cannot be read.
 */
public class AdapterPhotobookTextboxes extends AdapterTextboxes {

    public AdapterPhotobookTextboxes(UIS_Editor<?, ?, ?, ?> editor, String designStyleId) {
        super(editor);
        // Without a design style id the list stays as the parent made it.
        if (designStyleId == null) {
            return;
        }
        DesignStyleV2 style;
        try {
            style = editor.getCEWE().getModule(CWMResources.class).getFactory().getDlcManager().getDesignStyle(designStyleId);
        } catch (DLCManager.DLCManagerException e) {
            // A style that cannot be loaded is logged, and the bar keeps only what the parent
            // added.
            Log.e(getClass(), e);
            return;
        }
        // Rules are told apart by their XML text, so a rule found under two orientations gives one
        // entry, not two.
        Set<String> seen = new HashSet<>();
        for (OrientationEnum type : OrientationEnum.values()) {
            Orientation orientation = style.getOrientation(type);
            // Orientations the style lacks, and rulesets without texts, are skipped.
            if (orientation == null || orientation.getEffectiveRuleset().getTexts() == null) {
                continue;
            }
            for (Text t : orientation.getEffectiveRuleset().getTexts().getTexts()) {
                if (seen.add(t.getXml())) {
                    mFontSettings.add(AdapterPhotobookDesignStyleTexts.toFontSettings(t));
                }
            }
        }
    }
}
