/*
 * Converts the '|'-separated flags attribute of every area in the parsed project XML into a marker
 * child element. apply parses the document from the transaction and passes each area's flags
 * string to getAreaRestrictionFlags. When that yields at least one restriction name, it appends an
 * "m" child holding a JSON object whose "r" key lists the names. The document is saved back only
 * if some area got a marker. A document that cannot be parsed, or one with no mappable flags, is
 * not written and yields an empty result.
 */
package de.brilaro.cewe.ppm.migration.common;

import com.j256.ormlite.logger.LoggerFactory;

import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.internal.XMLDoc;
import de.brilaro.core.json.JSONObject;
import de.brilaro.core.text.UtilText;
import de.brilaro.core.xml.dom.XMLElement;
import de.brilaro.projectmanager.ProjectProcessor;

import java.util.ArrayList;
import java.util.List;

import std.None;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSourceTransaction;

public class Migrate_FlagsAndStatesToMarkers implements ProjectProcessor<None> {
      private final CWProject<?> mProjectManager;

      /**
       * Legacy tokens as they appear between the '|' separators of an area's flags attribute; each
       * known one is mapped to a restriction name below.
       */
      private static final String FLAG_FIXED_ROTATION = "fixedRotation"; 
      private static final String FLAG_FIXED_AUTO_ROTATION = "fixedAutoRotation";
      private static final String FLAG_FIXED_Z = "fixedZ";
      private static final String FLAG_FIXED_WIDTH_HEIGHT = "fixedWidthHeight";
      private static final String FLAG_FIXED_CONTENT = "fixedContent";
      private static final String FLAG_FIXED_CONTENT_SWAPPABLE = "fixedContentSwappable";
      private static final String FLAG_FIXED_REMOVAL = "fixedRemoval";
      private static final String FLAG_IS_KEEP_OUT_ZONE = "keepOutZone";
      private static final String FLAG_HAS_WARNINGS = "warnings";
      private static final String FLAG_FIXED_TOP_LEFT = "fixedTopLeft";

      public Migrate_FlagsAndStatesToMarkers(CWProject<?> projectManager) {
            mProjectManager = projectManager;
      }



      @Override
      public Result<None, DSErr> apply(DataSourceTransaction transaction) {
            // A null document means nothing could be parsed, which is treated as nothing to
            // migrate rather than as an error.
            XMLDoc doc = XMLDoc.parse(transaction);

            if (doc == null) {
                  return Result.none();
            }

            // --- --- migrate project

            List<XMLElement> areas = doc.match("//area");
            // Tracks whether any area got a marker, so an untouched project is not saved again.
            boolean hasChanges = false;

            for (XMLElement area : areas) {
                  String flags = area.getAttribute("flags");

                  List<String> restrictions = getAreaRestrictionFlags(flags);

                  // Areas whose flags map to no restriction get no marker, so an area with only
                  // "warnings" or unknown tokens stays exactly as it was.
                  if (restrictions.size() > 0) {
                        JSONObject json = new JSONObject();
                        json.put("r", restrictions);

                        // Example: flags "fixedZ|warnings|fixedRotation" gives a child m whose
                        // value is a JSON object with "r" holding FIXED_Z then FIXED_ROTATION; the
                        // flags attribute itself is not removed.
                        area.createChildElement("m").setValue(json.toString());
                        hasChanges = true;
                  }
            }

            if (hasChanges) {
                  return doc.save(transaction);
            }

            return Result.none();
      }




      /**
       * Maps each token of a '|'-separated flags string to a restriction name, in token order;
       * null or empty input gives an empty list, and a repeated token is added once per
       * occurrence.
       */
      private List<String> getAreaRestrictionFlags(String flags) { 
            if (flags == null || flags.length()<1) { 
                  return new ArrayList<>(0); 
            }

            String[] tokens = UtilText.split(flags, '|'); 
            ArrayList<String> result = new ArrayList<>(); 

            for (String value : tokens) {
                  switch (value) {
                        // The warnings token is dropped without any log entry, unlike unknown
                        // tokens.
                        case FLAG_HAS_WARNINGS:
                              continue;

                        case FLAG_FIXED_TOP_LEFT:
                              result.add("FIXED_TOP_LEFT");
                              break;

                        case FLAG_FIXED_REMOVAL:
                              result.add("FIXED_REMOVAL_AREA");
                              break;

                        case FLAG_FIXED_WIDTH_HEIGHT:
                              result.add("FIXED_WIDTH_HEIGHT");
                              break;

                        // fixedContent becomes FIXED_REMOVAL_CONTENT, while fixedRemoval becomes
                        // FIXED_REMOVAL_AREA, so the two removal flags stay distinct.
                        case FLAG_FIXED_CONTENT:
                              result.add("FIXED_REMOVAL_CONTENT");
                              break;

                        case FLAG_IS_KEEP_OUT_ZONE:
                              result.add("KEEP_OUT_ZONE");
                              break;

                        case FLAG_FIXED_Z:
                              result.add("FIXED_Z");
                              break;

                        case FLAG_FIXED_ROTATION:
                              result.add("FIXED_ROTATION");
                              break;

                        case FLAG_FIXED_CONTENT_SWAPPABLE:
                              result.add("FIXED_CONTENT_SWAPPABLE");
                              break;

                        case FLAG_FIXED_AUTO_ROTATION:
                              result.add("FIXED_AUTO_ROTATION");
                              break;

                        // Unrecognised tokens are skipped with only a debug log, so they never
                        // stop the migration or reach the marker.
                        default:
                              LoggerFactory.getLogger(getClass()).debug("ignoring flag {}", value);
                              break;
                  }
            }

            return result;
      }



      @Override
      public JSONObject describe() {
            return new JSONObject();
      }

}
