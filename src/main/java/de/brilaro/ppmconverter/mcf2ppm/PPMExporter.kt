package de.brilaro.ppmconverter.mcf2ppm

/**
 * Exports an MCF to a PPM.
 */
class PPMExporter {
    fun export() : String {
        TODO()
    }
}
