/*
 * Writes the XML for an SVG area to a PrintWriter, either as a plain spine-logo area or as a
 * clipart area. printSVG splits the SVG file name on underscores, and three parts mark a clipart
 * whose first part is looked up through the project's DLC manager. The data source that lookup
 * returns is listed, and the first entry whose display name contains ".xml" is read as UTF-8 and
 * parsed. The file attribute of that file's first clipart element becomes the unique name.
 * Positions are rounded and shifted by the given top/left origin.
 */
package de.brilaro.ppmconverter.ppm2mcf

import de.brilaro.cewe.project.CWProject
import de.brilaro.cewe.resources.designstyle.V2.model.DesignElement
import de.brilaro.cewe.wdyppm.v1.Area
import de.brilaro.cewe.wdyppm.v1.AreaSVG
import de.brilaro.ppmconverter.PPMConverterException
import de.brilaro.xml.serializer.reflection.XMLHelper
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.PrintWriter
import java.nio.charset.StandardCharsets
import org.slf4j.LoggerFactory
import std.ExceptionalFunction
import std.Result
import std.datasource.DS
import std.datasource.abstractions.dao.DTDisplayName
import std.datasource.abstractions.dao.DTId
import kotlin.math.roundToInt

fun PrintWriter.printSVG(
    project: CWProject<*>,
    area: Area,
    top: Int,
    left: Int
, lookupColorMappings: Map<String, Array<DesignElement.ColorMapping>>) {
    var areaSVG: AreaSVG
    if (!area.hasAbstraction(AreaSVG::class.java)) {
        throw PPMConverterException.Export("Area with AreaType SVG has no AreaSVG abstraction")
    }
    areaSVG = area.getAbstraction(AreaSVG::class.java)
    // A missing or empty SVG is logged and skipped, and no area is written.
    if (areaSVG.svg == null || areaSVG.isEmpty) {
        LoggerFactory.getLogger(MCFExporter::class.java).error("areaSVG.svg is null. Will not draw nonexistent SVG")
        return
    }
    val svgRef = areaSVG.svg!!
    val svgName = svgRef.lastSegment
    val borderString = getBorderXMLString(area)
    // Any name that does not split into exactly three parts, such as "logo.svg", is written as a
    // non-resizable spine logo area that carries only the border.
    val svgSplit: Array<String> = svgName.split("_").toTypedArray()
    if( svgSplit.size != 3){
        //not a clipart id, print a plain spine logo area
        println(
            """
                                <area height="${area.height.roundToInt()}" top="${area.top.roundToInt() - top}" rotation="${area.rotation}" zposition="${area.z}" left="${area.left.roundToInt() - left}" width="${area.width.roundToInt()}" areatype="spinelogoarea" isResizable="0" alpha="1">
                                  $borderString
                                  </area>
                            """.trimIndent()
        )
        return
    }
    //this is the clip art NAME
    val target = svgSplit[2].removeSuffix(".svg")

    //now get the dlc id from resources
    val cId = project.cwResources.dlcManager.getClipart(svgSplit[0]).await<std.Err<*>>()
    // A failed clipart lookup is printed and turned into an export error before anything is
    // written for this area.
    if(cId.hasErr()){
        cId.err.print()
        throw PPMConverterException.Export("DLCManager failed: No such Clipart")
    }
    val cId2 = cId.get()
    DS.list(project.dsPool, cId2).get().forEach { it ->
        var dName = it.getAbstraction(DTDisplayName::class.java).get().value
        if (dName.contains(".xml")) {
            val _id = it.getAbstraction(DTId::class.java).get().value
            // The stream is read line by line and the lines are joined with no separator, so line
            // breaks are dropped before the XML is parsed.
            val clipartXMLFile = DS.read(project.dsPool, _id, ExceptionalFunction { it ->
                val sb = java.lang.StringBuilder()
                val streamReader = InputStreamReader(it, StandardCharsets.UTF_8)
                val reader = BufferedReader(streamReader)
                reader.lineSequence().forEach { sb.append(it) }
                Result.ok(sb.toString())
            }).get()

            val xmlClipartDesignElementDoc = XMLHelper.load(clipartXMLFile)
            val root = xmlClipartDesignElementDoc.documentElement
            val clipartList = root.getElementsByTagName("clipart")
            val numClaipartItems = clipartList.item(0).attributes.getNamedItem("file").nodeValue

            val clipartConfig = getClipartConfiguration(lookupColorMappings, target , area)
            //area height="114" top="6549" rotation="0" zposition="8" left="1623" width="249" areatype="clipartarea" isResizable="1" alpha="1"
            println(
                """
                                <area height="${area.height.roundToInt()}" top="${area.top.roundToInt() - top}" rotation="${area.rotation}" zposition="${area.z}" left="${area.left.roundToInt() - left}" width="${area.width.roundToInt()}" areatype="clipartarea" isResizable="1" alpha="1">
                                   <designElementIDs clipart="${svgSplit[0]}"/>
                                   $borderString
                                    <clipart uniqueName="clipart_$numClaipartItems">
                                        $clipartConfig
                                    </clipart>
                                  </area>
                            """.trimIndent()
            )
            // Returning here means later entries are never read; if no entry's name contains .xml,
            // nothing is written.
            return
        }

    }
}
