/*
 * Writes a photo book project as an MCF XML file called data.mcf in the given folder. The
 * constructor opens the output file, and writeFotobook reads the book model once and stores cover
 * and page plane sizes in fields. It then prepares design-style data and writes the fotobook
 * element in a fixed order: a full cover with the back layout and all cover areas, a spine page, a
 * full cover with the front layout, an empty page, the inner pages, another empty page, and
 * optional feedback and statistics. Every area goes through printArea, which filters by type and
 * passes the area to PrintWriter extension functions. writeFotobook closes the writer, so one
 * exporter writes one file.
 */
package de.brilaro.ppmconverter.ppm2mcf

import de.brilaro.cewe.book.ProjectDocumentBook
import de.brilaro.cewe.cmp2.photos.upload.CMPPartialUpload
import de.brilaro.cewe.project.CWProject
import de.brilaro.cewe.resources.CWResourcesFactory
import de.brilaro.cewe.resources.designstyle.V2.model.DesignElement
import de.brilaro.cewe.resources.designstyle.V2.model.Orientation
import de.brilaro.cewe.resources.designstyle.V2.model.OrientationEnum
import de.brilaro.cewe.resources.designstyle.V2.util.UtilDownload
import de.brilaro.cewe.resources.dlp.DLCManager
import de.brilaro.cewe.wdyppm.v1.Area
import de.brilaro.cewe.wdyppm.v1.AreaProductionBackground
import de.brilaro.cewe.wdyppm.v1.AreaType
import de.brilaro.cewe.wdyppm.v1.Group
import de.brilaro.cewe.wdyppm.v1.GroupId
import de.brilaro.cewe.wdyppm.v1.PlaneType
import de.brilaro.ppmconverter.AreaHtmlCallback
import de.brilaro.ppmconverter.util.center
import de.brilaro.ppmconverter.util.getX
import de.brilaro.ppmconverter.util.uploadDrawings

import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.PrintWriter
import java.util.Calendar
import java.util.UUID

import kotlin.math.roundToInt

import org.slf4j.LoggerFactory

import std.Function

/**
 * Builds data.mcf for a single project; call writeFotobook once, and use close() only to release
 * the file when writeFotobook is not run or does not finish.
 */
class MCFExporter(
    val folderPath: File,
    val printStatistics: Boolean,
    val printUserFeedback: Boolean,
    val project: CWProject<*>,
    val resources: CWResourcesFactory,
    val areaHtmlCallback: AreaHtmlCallback
) : Closeable {
    /**
     * The file and its stream are created when the object is constructed, so an existing data.mcf
     * in folderPath is truncated even if writeFotobook is never called.
     */
    private val mcfFile = File(folderPath, "data.mcf")
    private val printer = PrintWriter(FileOutputStream(mcfFile))
    /**
     * Set in writeFotobook before any area is printed; a printArea call on an Image or SVG area
     * before that would throw UninitializedPropertyAccessException.
     */
    private lateinit var colorMappingsLookup: Map<String, Array<DesignElement.ColorMapping>>

    /**
     * The plane sizes below stay 0 until writeFotobook fills them, and the bundlesize elements,
     * the empty pages and the left/right split of inner areas all read them afterwards.
     */
    private var coverHeight : Int = 0
    private var spineWidth : Int = 0
    private var coverLeftWidth : Int = 0
    private var coverRightWidth : Int = 0
    private var leftPageWidth : Int = 0
    private var leftPageHeight : Int = 0
    private var rightPageWidth : Int = 0
    private var rightPageHeight : Int = 0


    /**
     * Holds the result of uploadDrawings and stays null unless that upload runs.
     */
    private var drawingMap: Map<String, CMPPartialUpload>? = null

    /**
     * Writes the whole document in a single pass and then flushes and closes the writer. Every
     * exception that is not caught below leaves a partly written file.
     */
    fun writeFotobook() {
        val bookProject = project as CWProject<out ProjectDocumentBook>
        val book = bookProject.model.get()

        val manuals =
            resources.constructionManualsProvider.getConstructionManualPhotobook(book.getArticleIdAsInt())

        // Each group counts as two pages, plus one. For example, 4 groups give 9 total pages, and
        // the header reports 9 - 5 = 4 normal pages, which also limits the inner pages written
        // below.
        val pageCount = book.groups.size *2 +1

        val calendar = Calendar.getInstance()

        // Every size is rounded to a whole number because the XML attributes are written as
        // integers.
        coverHeight  = book.getPlane(GroupId.Cover, PlaneType.CoverSpineCut).height.roundToInt()
        spineWidth = book.getPlane(GroupId.Cover, PlaneType.CoverSpineCut).width.roundToInt()
        coverLeftWidth  = book.getPlane(GroupId.Cover, PlaneType.LeftPageCut).width.roundToInt()
        coverRightWidth  = book.getPlane(GroupId.Cover, PlaneType.RightPageCut).width.roundToInt()
        // leftPageWidth also serves later as the x split between the two halves of a spread and as
        // the left offset for areas on the right half.
        leftPageHeight  = book.getPlane(GroupId.DoublePage1, PlaneType.RightPageCut).height.roundToInt()
        leftPageWidth  = book.getPlane(GroupId.DoublePage1, PlaneType.RightPageCut).width.roundToInt()
        rightPageHeight  = book.getPlane(GroupId.DoublePage1, PlaneType.LeftPageCut).height.roundToInt()
        rightPageWidth  =  book.getPlane(GroupId.DoublePage1, PlaneType.LeftPageCut).width.roundToInt()

        val designStyle = resources.dlcManager.getDesignStyle(book.designStyle)
        colorMappingsLookup =
            parseColorMappings(bookProject, designStyle)

        // A failure to get previews is logged and the export continues without them.
        try {
            resources.dlcManager.ensureDesignStylePreviews(book.designStyle)
        } catch (e: DLCManager.DLCManagerException) {
            LoggerFactory.getLogger(MCFExporter::class.java).error("Could not ensure previews", e)
        }

        UtilDownload.downloadStyleDependencies(resources.dlcManager, designStyle, 4)

        if (isAreaTypeSupported(AreaType.Drawing)) {
            drawingMap = bookProject.uploadDrawings(folderPath)
        }

        // The XML declaration must be the first output, so nothing may be printed before this
        // line.
        printer.println("""<?xml version="1.0" encoding="UTF-8"?>""")


        // In savetime, 1 is added to the month because Calendar.MONTH counts from 0. Hour and
        // minute are zero-padded but month and day are not, so the 5th of March at 9:07 becomes
        // "-3-5 09:07" after the year.
        printer.println(
            """
            <fotobook
                externalProjectId=""
                imagedir="data_mcf-Dateien"
                pagenaming="1"
                version="3.0"
                useSpineLogo="1"
                productname="${manuals.typeId}"
                savetime="${calendar.get(Calendar.YEAR)}-${calendar.get(Calendar.MONTH) + 1}-${calendar.get(
                    Calendar.DAY_OF_MONTH
                )} ${String.format("%02d",calendar.get(Calendar.HOUR_OF_DAY))}:${String.format("%02d",calendar.get(Calendar.MINUTE))}"
                compatibilityVersion="6002002"
                programversion="6003004"
                isDataMcf="0"
                productvariant_visiblename=""
                totalpages="${pageCount}"
                startdatecalendarium=""
                identifier="${UUID.randomUUID().toString()}"
                projectID="${project.id}"
                createdWithHPSVersionBuild="20180504"
                normalpages="${pageCount - 5}"
                productvariant="pages:${pageCount - 5}"
                >
        """.trimIndent()
        )

        // The cover subgroup is the first one that has a ProductionBackground area. If there is
        // none, an IllegalAccessException ends the export after the fotobook header has already
        // been written.
        val coverSubgroup =  book.getGroup(GroupId.Cover).firstOrNull { it.sortedAreas.any { it.type == AreaType.ProductionBackground} } ?: throw (IllegalAccessException())
        val coverBackgroundArea = coverSubgroup.sortedAreas.firstOrNull { it.type == AreaType.ProductionBackground }
        val coverBackground = coverBackgroundArea?.getAbstraction(AreaProductionBackground::class.java)

        // "201" is used as the background id when no background or last segment is present, and
        // alignment 1 is used when no alignment is given.
        val coverBackgroundName =  coverBackground?.background?.lastSegment ?: "201"
        val coverBackgroundAlignment = coverBackground?.alignment?.id ?: 1

        // These stay empty strings if a template lookup below throws, so the cover pages still get
        // written with empty layout and template names.
        var backTemplateName = ""
        var frontLayout = ""
        var frontTemplateName = ""
        var backLayout = ""
        try{
            val templates = designStyle.templates
            val templateFront = templates.getTemplate("cover_front")
            val templateSpine = templates.getTemplate("cover_spine")
            val templateBack = templates.getTemplate("cover_back")
            val orientation = OrientationEnum.PORTRAIT
            val orientationFront = templateFront.getOrientation(orientation)
            templateSpine.getOrientation(orientation)
            val orientationBack = templateBack.getOrientation(orientation)
            // Layout id and background template name of a cover orientation
            val finder: (Orientation) -> Pair<String, String> = { it -> Pair(it.layoutid, it.backgroundid) }
            val frontPair = finder(orientationFront)
            frontLayout = frontPair.first
            frontTemplateName = frontPair.second
            // The back pair is looked up in its own try, so a failure there keeps the front values
            // already assigned.
            try{
                val backPair = finder(orientationBack)
                backLayout = backPair.first
                backTemplateName = backPair.second
            }catch (e: Exception){
                e.printStackTrace()
            }
        }catch(e: Exception){
            e.printStackTrace()
        }

        printer.println(
            """<page rotationDeg="0" pagenr="0" type="fullcover" designStyleID="${book.designStyle}">"""
        )
        // The bundle spans both cover sides plus the spine. For example, 1500 + 1500 + 40 gives a
        // width of 3040.
        printer.println("""<bundlesize height="${coverHeight}" width="${coverLeftWidth + coverRightWidth + spineWidth }" />""")
        printer.println(
            """
                <designElementIDs background="${coverBackgroundName}" layout="${backLayout}" />
              <background templatename="${coverBackgroundName},normal" rotationDeg="0" type="1" alignment="$coverBackgroundAlignment" />
              <background rotationDeg="0" type="1" alignment="$coverBackgroundAlignment" templatename="$backTemplateName,normal" />
            """.trimIndent()
        )
        // All cover areas are printed without an offset on the page carrying the back layout. The
        // front cover page below gets no areas.
        book.getGroup(GroupId.Cover).eachArea(object: Function<Boolean, Area>{
            override fun apply(it: Area): Boolean {
                printArea(it)
                return true
            }
        })
        printer.println("</page>")

        // Spine
        printer.println(
            """
            <page rotationDeg="0" pagenr="0" type="spine" designStyleID="${book.designStyle}">
              <bundlesize height="${coverHeight}" width="${coverLeftWidth + coverRightWidth + spineWidth }" />
              <designElementIDs background="${coverBackgroundName}" />
              <background templatename="${coverBackgroundName},normal" rotationDeg="0" type="1" alignment="$coverBackgroundAlignment" />
            </page>
        """.trimIndent())

        printer.println(
            """
            <page rotationDeg="0" pagenr="0" type="fullcover" designStyleID="${book.designStyle}">
              <bundlesize height="${coverHeight}" width="${coverLeftWidth + coverRightWidth + spineWidth }" />
              <designElementIDs background="${coverBackgroundName}" layout="${frontLayout}" />
              <background templatename="${coverBackgroundName},normal" rotationDeg="0" type="1" alignment="$coverBackgroundAlignment" />
              <background rotationDeg="0" type="1" alignment="$coverBackgroundAlignment" templatename="$frontTemplateName,normal" />
            </page>
        """.trimIndent()
        )

        writeEmptyPage()

        // Inner Pages
        val doubleSidedPageGroups = ArrayList<Group>()
        // Puts the spreads in numeric order DoublePage0, DoublePage1, and so on, whatever order
        // book.groups has. The index runs up to the group count, which includes the cover group,
        // so the cover itself is never matched.
        for (pageIndex in 0 until (book.groups.size)) {
            for (group in book.groups) {
                if (group.id == GroupId.valueOf("DoublePage${pageIndex}")) {
                    doubleSidedPageGroups.add(group)
                }
            }
        }

        // Page number for the next inner page. DoublePage0 uses one number, and every other spread
        // uses two.
        var mcfPageCount = 1

        for (group in doubleSidedPageGroups) {
            val doubleSidedPageGroupRightAreas = ArrayList<Area>()
            val doubleSidedPageGroupLeftAreas = ArrayList<Area>()
            // An area goes to the right half when its center x is at least leftPageWidth. For
            // example, with leftPageWidth 1000, a center at x 1000 is on the right and one at 999
            // is on the left.
            group.eachArea(object : Function<Boolean, Area> {
                override fun apply(it: Area): Boolean {
                    val center = it.center
                    val x = getX(center)
                    if (x >= leftPageWidth) {
                        doubleSidedPageGroupRightAreas.add(it)
                    } else {
                        doubleSidedPageGroupLeftAreas.add(it)
                    }
                    return true
                }
            })

            // The halves' backgrounds are found by whether the area id contains "left" or "right".
            // A missing match gives null, and the defaults below then apply.
            val backgroundLeft = group.sortedAreas.firstOrNull { it.type == AreaType.ProductionBackground && it.id.contains("left") }?.getAbstraction(AreaProductionBackground::class.java)

            val backgroundRight = group.sortedAreas.firstOrNull { it.type == AreaType.ProductionBackground && it.id.contains("right") }?.getAbstraction(AreaProductionBackground::class.java)

            // DoublePage0 is written as one page numbered with the current counter. The counter
            // then moves forward by only one, so the next spread starts on page 2.
            if(group.id == GroupId.DoublePage0) {
                printer.println("""<page rotationDeg="0" pagenr="${mcfPageCount}" type="normalpage" designStyleID="${book.designStyle}">""")
                printer.println("""<bundlesize height="${leftPageHeight}" width="${leftPageWidth + rightPageWidth }" />""")
                // A last segment that is the literal text "null" counts as missing. The left
                // background is tried first, then the right one, then "201".
                val doublePageLeftBackground = backgroundLeft?.background?.lastSegment?.let{if (it.equals("null")) null else it } ?: backgroundRight?.background?.lastSegment?.let{if (it.equals("null")) null else it } ?: "201"

                // Alignment id 0 is treated as not set and replaced by 1.
                val doublePageBackgroundAlignment = backgroundLeft?.alignment?.id?.let{if (it==0 ) null else it } ?: 1
                printer.println(
                    """
                    <designElementIDs background="${doublePageLeftBackground}" />
                    <background rotationDeg="0" type="1" alignment="$doublePageBackgroundAlignment" templatename="${doublePageLeftBackground}" />
                """.trimIndent()
                )
                // Areas from both halves are printed with the same left offset, leftPageWidth, on
                // this single page.
                doubleSidedPageGroupRightAreas.forEach {printArea(it,0 ,leftPageWidth)}
                doubleSidedPageGroupLeftAreas.forEach {printArea(it,0 ,leftPageWidth)}
                printer.println("</page>")
                mcfPageCount++
            } else {
                // Checks against the normal page count from the header. For 4 groups the limit is
                // 4: after DoublePage0 the counter is 2, DoublePage1 writes pages 2 and 3, and
                // DoublePage2 writes only page 4, because 4 < 4 fails for its right page.
                if (mcfPageCount <= (pageCount - 5)) {
                    printer.println("""<page rotationDeg="0" pagenr="${mcfPageCount}" type="normalpage" designStyleID="${book.designStyle}">""")
                    printer.println("""<bundlesize height="${leftPageHeight}" width="${leftPageWidth + rightPageWidth }" />""")
                    val doublePageLeftBackground = backgroundLeft?.background?.lastSegment?.let{if (it.equals("null")) null else it } ?: "201"
                    val doublePageBackgroundAlignment = backgroundLeft?.alignment?.id?.let{if (it==0 ) null else it } ?: 1
                    printer.println(
                        """
                        <designElementIDs background="${doublePageLeftBackground}" />
                        <background rotationDeg="0" type="1" alignment="$doublePageBackgroundAlignment" templatename="${doublePageLeftBackground}" />
                    """.trimIndent()
                    )

                    // Left-half areas need no offset because their coordinates already start at
                    // the spread's left edge.
                    doubleSidedPageGroupLeftAreas.forEach {printArea(it) }
                    printer.println("</page>")
                }
                // The strict < lets the right page use mcfPageCount + 1 only while that number
                // stays within the normal page count.
                if(mcfPageCount < (pageCount - 5)) {
                    // The right page takes the number after the left page, also when there is no
                    // DoublePage0 and the counter starts at 1.
                    printer.println("""<page rotationDeg="0" pagenr="${mcfPageCount + 1}" type="normalpage" designStyleID="${book.designStyle}">""")
                    printer.println("""<bundlesize height="${rightPageHeight}" width="${leftPageWidth + rightPageWidth }" />""")
                    val doublePageRightBackground = backgroundRight?.background?.lastSegment?.let{if (it.equals("null")) null else it } ?:"201"
                    val doublePageRightBackgroundAlignment = backgroundRight?.alignment?.id?.let{if (it==0 ) null else it } ?: 1

                    printer.println(
                        """
                        <designElementIDs background="${doublePageRightBackground}" />
                        <background rotationDeg="0" type="1" alignment="$doublePageRightBackgroundAlignment" templatename="${doublePageRightBackground}" />
                    """.trimIndent()
                    )

                        // Right-half areas are shifted by leftPageWidth, the same value used to
                        // pick them in the split above.
                        doubleSidedPageGroupRightAreas.forEach {printArea(it,0 ,leftPageWidth)}
                        printer.println("</page>")
                }
                // The counter moves forward by two even when one or both pages were skipped, so
                // once it passes the limit, later spreads write nothing.
                mcfPageCount += 2
            }
        }
        // A second empty page closes the inner section, matching the one written after the covers.
        writeEmptyPage()


        if (printUserFeedback) {
            printer.println(
                """
            <userfeedback />
        """.trimIndent()
            )
        }
        // The statistics element always has the same fixed values, whatever the project contains.
        if (printStatistics) {
            printer.println(
                """
                <statistics
                    pauseTime="0"
                    fotosRemoved="0"
                    sessionsUsed="1"
                    elapsedTimeGross="2018-07-13T10:35:07"
                    fotosAdded="0"
                    countPauses="0"
                    elapsedTimeNet="274"
                    assistantUsed="1"
                />
            """.trimIndent()
            )
        }
        printer.println("</fotobook>")

        // The writer is closed here, so a later close() call on the exporter has no further effect
        // on the PrintWriter.
        printer.flush()
        printer.close()
    }
    /**
     * The empty page takes its size from the inner page fields, so it is only correct after
     * writeFotobook has filled them.
     */
    private fun writeEmptyPage() {
        printer.println(
            """
            <page rotationDeg="0" pagenr="0" type="emptypage" designStyleID="-1">
                <bundlesize height="${leftPageHeight}" width="${leftPageWidth + rightPageWidth }" />
                <designElementIDs background="201" />
                <background rotationDeg="0" type="1" alignment="1" templatename="Weiss,normal," />
            </page>
        """.trimIndent()
        )
    }

    /**
     * top and left are offsets passed on to the area printers. Cover areas and left-half areas use
     * 0, and right-half areas use leftPageWidth as left.
     */
    private fun printArea(area: Area, top: Int = 0, left:Int = 0) {
        val id = area.type
        // Areas of a type that isn't supported are skipped without any output, which includes the
        // ProductionBackground areas whose backgrounds are written at page level.
        if (!isAreaTypeSupported(id)) {
            return
        }
        val markerHelper = area.markerHelper
        // origin is "1" only when the area is fixed at its top-left corner and also has a fixed
        // width and height; in every other case it is "0".
        val origin = if (markerHelper.isFixedTopLeft) {
            if (area.markerHelper.isFixedWidthHeight) "1" else "0"
        } else {
            "0"
        }

        when (area.type) {
            AreaType.Html -> {
                printer.printHtml(area, origin, top, left, areaHtmlCallback)
            }
            AreaType.Image -> {
                printer.printImage(project, area, origin, top, left, colorMappingsLookup)
            }
            AreaType.Drawing -> {
                printer.printDrawing(area, drawingMap!![area.id],origin, top, left)
            }
            AreaType.SVG -> {
                printer.printSVG(project, area, top, left, colorMappingsLookup)
            }
            AreaType.ProductionBackground -> {}
            else -> {
                System.out.println("unknown Area Format: ${area.type}")
            }
        }
    }

    /**
     * Releases the file for callers that do not reach the end of writeFotobook.
     */
    override fun close() {
        printer.close()
    }


    /**
     * Only Image, Html and SVG are accepted. Any other type returns false, and printArea returns
     * early for it.
     */
    private fun isAreaTypeSupported(id: AreaType): Boolean {
        when (id) {
            AreaType.Image -> {
                return true
            }
            AreaType.Html -> {
                return true
            }
            AreaType.SVG -> {
                return true
            }
            else -> {
                return false
            }
        }
    }


}
