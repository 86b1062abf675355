/*
 * Declares Page, a class that holds no state or behaviour.
 */
package de.brilaro.ppmconverter.mcf2ppm

class Page
