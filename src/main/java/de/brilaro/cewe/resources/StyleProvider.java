/*
 * Declares lookups of design styles: layout names per article category, style metadata per article
 * number or style id, and the full calendar or photo book style by id, where an unknown id raises
 * EntityNotFoundException of the xtci package.
 */
package de.brilaro.cewe.resources;

import de.brilaro.cewe.resources.designstyle.DesignStyle;
import de.brilaro.cewe.resources.designstyle.calendar.DS_CalendarV1;
import de.brilaro.cewe.resources.designstyle.calendar.DS_MetaData;
import de.brilaro.cewe.xtci.EntityNotFoundException;

import java.io.IOException;
import java.util.List;

/**
 * The design styles (photo book and calendar styles) of the shipped product data.
 */
public interface StyleProvider
{
   List<String> getDesignLayout(ArticleCategory articleCategory);

   DS_MetaData[] getDesignStylesForArticle(int article) throws IOException;

   DS_MetaData getDesignStyleMeta(String styleId) throws IOException;

   DS_CalendarV1 getDesignStyleCalendar(String idStyle) throws EntityNotFoundException;

   DesignStyle getDesignStylePhotobook(String idStyle) throws EntityNotFoundException;
}
