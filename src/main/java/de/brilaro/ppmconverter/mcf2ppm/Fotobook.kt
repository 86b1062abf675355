/*
 * Holds eleven read-only values set by the constructor: totalpages, normalPages and useSpine are
 * integers, the rest strings.
 */
package de.brilaro.ppmconverter.mcf2ppm

class Fotobook(
    val productVariant: String,
    val productParameter: String,
    val identifier: String,
    val totalpages: Int,
    val projektID: String,
    val saveTime: String,
    val normalPages: Int,
    val imageDir: String,
    val spotColor: String,
    val productName: String,
    val useSpine: Int,
)
