package de.brilaro.cewe.wdyppm.v1.border;

/**
 * The settings of the border of an image area; each kind of border has its own subclass.
 */
public abstract class BorderSettings
{
}
