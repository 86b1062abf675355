/*
 * Lists three kinds of area text, each given a lowercase string.
 */
package de.brilaro.ppmconverter

enum class AreaTextType(value: String) {
    Spine("spine"),
    Title("title"),
    Content("content"),
}
