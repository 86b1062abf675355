package de.brilaro.cewe.wdyppm.v1;

/**
 * The properties a plane type combines: which part of the group it covers (FULL, LEFT, RIGHT
 * page, SPINE) and which edge it marks (BLEED, CUT, SAFE).
 */
public enum PlaneCategory
{
   FULL, LEFT, RIGHT, SPINE, BLEED, CUT, SAFE
}
