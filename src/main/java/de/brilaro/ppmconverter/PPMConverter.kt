/*
 * Exports a project to the MCF format by first building a fresh folder tree and then handing the
 * writing to MCFExporter. The object also holds process-wide settings that each export reads at
 * call time: the HTML callback and the two print flags. The callback must be assigned before
 * exportToMCF is called.
 */
package de.brilaro.ppmconverter

import de.brilaro.cewe.project.CWProject
import de.brilaro.cewe.project.CWWorkspace
import de.brilaro.cewe.resources.CWResourcesFactory
import de.brilaro.ppmconverter.ppm2mcf.MCFExporter

import java.io.File

object PPMConverter {
    @JvmStatic
    var areaHtmlCallback: AreaHtmlCallback? = null
    @JvmStatic
    var cmpUploader: PPMConverterCMPUploader? = null
    @JvmStatic
    var cmpPhotoIdProvider: PPMConverterPhotoIdProvider? = null

    /**
     * The setter logs every change to standard output. The value is passed to the exporter only
     * when an export starts.
     */
    var exportPrintStatistics: Boolean = false
        set(value) {
            field = value
            println("PPMConverter enabled exportPrintStatistics: $value")
        }


    var exportPrintUserFeedback: Boolean = false
        set(value) {
            field = value
            println("PPMConverter enabled exportPrintUserFeedback: $value")
        }

    init {
        println("object PPMConverter init()")
    }

    /**
     * Exports a [CWProject] to a mcf-file with a [CWResourcesFactory]
     * Also creates the folder inside of [path] named "exportedProject-<project.id>.xmcf"
     */
    @Throws(PPMConverterException::class)
    @JvmStatic
    fun exportToMCF(path: File, cwProject: CWProject<*>, resources: CWResourcesFactory) {
        // Create all folders for the export
        var exportedFolder = File(path, "exportedProject-${cwProject.id}.xmcf")
        // An earlier export with the same project id is removed recursively first. If any part of
        // it cannot be deleted, the export fails.
        if (exportedFolder.exists()) {
            if (!deleteDir(exportedFolder)) {
                throw PPMConverterException.Export("Could not delete previous exported project with the same id (${cwProject.id})")
            }
        }
        var thumbnailFolder = File(exportedFolder, "thumbnails")
        var dataMcfFolder = File(exportedFolder, "data_mcf-Dateien")

        // Each folder is created only if it is missing, and mkdir makes just one level. This means
        // path must already exist, and the export throws unless all three folders end up present.
        var createFolderSuccess = listOf(
            if (exportedFolder.exists()) true else exportedFolder.mkdir(),
            if (thumbnailFolder.exists()) true else thumbnailFolder.mkdir(),
            if (dataMcfFolder.exists()) true else dataMcfFolder.mkdir()
        ).all { it }

        if (!createFolderSuccess) throw PPMConverterException.Export("Could not create all Folders (${exportedFolder.toPath()})")

        // The non-null assertion throws a NullPointerException when areaHtmlCallback was never
        // set.
        MCFExporter(
            exportedFolder,
            this.exportPrintStatistics,
            this.exportPrintUserFeedback,
            cwProject,
            resources,
            areaHtmlCallback!!
        ).writeFotobook()
    }

    @Throws(PPMConverterException::class)
    @JvmStatic
    fun importFromMCF(path: File, cwWorkspace: CWWorkspace, resources: CWResourcesFactory) {
        TODO()
    }
}
