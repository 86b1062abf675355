package de.brilaro.ppmconverter.ppm2mcf

import de.brilaro.cewe.book.ProjectDocumentBook
import de.brilaro.cewe.project.CWProject
import de.brilaro.cewe.resources.designstyle.V2.model.DesignElement
import de.brilaro.cewe.resources.designstyle.V2.model.DesignStyleV2
import de.brilaro.cewe.wdyppm.v1.Area

/**
 * The colour replacements of the design style's cliparts, by clipart name.
 */
fun parseColorMappings(
    bookProject: CWProject<out ProjectDocumentBook>,
    designStyle: DesignStyleV2
): Map<String, Array<DesignElement.ColorMapping>> {
    val lookup = mutableMapOf<String, Array<DesignElement.ColorMapping>>()
    designStyle.designElements?.forEach { element ->
        val mappings = element.colorMappings
        if (element.name != null && !mappings.isNullOrEmpty()) {
            lookup[element.name] = mappings.toTypedArray()
        }
    }
    return lookup
}

/**
 * The colour configuration written inside a <clipart> element: one replacement per mapping of the
 * named clipart, nothing when the style maps none of its colours.
 */
fun getClipartConfiguration(
    lookupColorMappings: Map<String, Array<DesignElement.ColorMapping>>,
    clipartName: String,
    area: Area
): String {
    val mappings = lookupColorMappings[clipartName] ?: return ""
    return mappings.joinToString("\n", "<ClipartConfiguration>\n", "\n</ClipartConfiguration>") {
        """<ColorReplacement original="${it.source}" replacement="${it.target}" />"""
    }
}
