/*
 * Builds one XML border element from an area's color-stroke border settings, and returns an empty
 * string when the area has no border abstraction or uses other settings.
 */
package de.brilaro.ppmconverter.ppm2mcf

import de.brilaro.cewe.wdyppm.v1.Area
import de.brilaro.cewe.wdyppm.v1.AreaBorder
import de.brilaro.cewe.wdyppm.v1.border.BorderColorStroke.BorderSettingsColorStroke
import kotlin.math.roundToInt

fun getBorderXMLString(area: Area): String {
    if (!area.hasAbstraction(AreaBorder::class.java)) {
        return ""
    }

    val borderSettings = area.getAbstraction(AreaBorder::class.java)?.borderSettings
    if (borderSettings !is BorderSettingsColorStroke) {
        return ""
    }

    // Codes 0, 1 and 2 name the position, and any other code falls back to outside.
    val position = when (borderSettings.position().get().value) {
        0 -> "inside"
        1 -> "centered"
        2 -> "outside"
        else -> "outside"
    }

    val colorRed = (borderSettings.colorRed().get() * 255).roundToInt()
    val colorGreen = (borderSettings.colorGreen().get() * 255).roundToInt()
    val colorBlue = (borderSettings.colorBlue().get() * 255).roundToInt()
    // Each channel is scaled to 0–255 and written as two hex digits after a fixed ff prefix, so
    // 1.0, 0.5, 0.0 gives #ffff8000.
    val hexColor = "#ff" +
            "%02x".format(colorRed) +
            "%02x".format(colorGreen) +
            "%02x".format(colorBlue)

    // Multiplies before rounding, so 2.4 becomes 24 and 2.6 becomes 26.
    val width = (borderSettings.width().get() * 10).roundToInt()

    return """<border enabled="1" position="$position" width="$width" color="$hexColor" applySpotColor="0" />"""
}
