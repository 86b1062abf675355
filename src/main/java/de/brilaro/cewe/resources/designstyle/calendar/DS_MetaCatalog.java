package de.brilaro.cewe.resources.designstyle.calendar;

import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;
import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLMarshaller;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Document;

import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DSHandle;
import std.datasource.abstractions.dao.Id;

/**
 * A meta catalog lists available styles.
 *
 * best to store catalog as "calendar_style_catalog.xml"
 */
@Root(name="StyleCatalog")
public class DS_MetaCatalog {
  public final static String DEFAULT_FILENAME = "calendar_style_catalog.xml";
  @ElementList(entry="Style")
  protected ArrayList<DS_MetaData> entries;
  /**
   * Weak cache: the catalog stays cached only while some caller still holds it. Once it is
   * collected, get loads it again.
   */
  protected static WeakReference<DS_MetaCatalog> sCurrentInstance = new WeakReference<>(null);

  /**
   * Looks up a meta data record with the given style id.
   *
   * @param styleId an exact match
   * @return null, the meta data otherwise
   */
  public synchronized DS_MetaData getStyleMeta(String styleId) {
    if(entries == null) {
      return null;
    }

    for(DS_MetaData e : entries) {
      // Entry ids must be non-null; styleId is matched exactly.
      if(e.getId().equals(styleId)) {
        return e;
      }
    }

    return null;
  }

  /**
   * Retrieves an array of styles available for the given article id.
   *
   * @param articleId the article id
   * @return empty array if no styles are available. Otherwise an array of descriptions.
   */
  public synchronized DS_MetaData[] getStylesForArticle(int articleId) {
    if(entries == null) {
      return new DS_MetaData[0];
    }
    ArrayList<DS_MetaData> result = new ArrayList<>(32);
    for(DS_MetaData e : entries) {
      if(e.hasArticleId(articleId)) {
        result.add(e);
      }
    }

    return result.toArray(new DS_MetaData[result.size()]);
  }

  /**
   * @return the returned array is a fast snapshot of current state and does not represent the correct the next time
   * to be invoked. Empty if the catalog has no entries.
   */
  public synchronized DS_MetaData[] getAllStyles() {
    if(entries == null) {
      return new DS_MetaData[0];
    }
    return entries.toArray(new DS_MetaData[entries.size()]);
  }

  /**
   * Adds the given entry at its sorted position.
   *
   * @param newEntry
   * @return true if the entry was added, false if an equal entry already exists.
   */
  public synchronized boolean addEntry(@NotNull DS_MetaData newEntry) {
    if(entries == null) {
      entries = new ArrayList<>();
    }


    // Entries are kept sorted by the natural order of DS_MetaData; load sorts the ones it reads.
    // Duplicates are judged by compareTo, not equals.
    int pos = Collections.binarySearch(entries, newEntry);
    if(pos >= 0) {
      return false;
    }

    // Turns the negative search result into the insertion index, e.g. pos -3 gives index 2.
    entries.add(-(pos + 1), newEntry);

    return true;
  }

  @Override
  public int hashCode() {
    return entries == null ? 0 : entries.hashCode();
  }

  public synchronized void load(DSHandle dataSource, Id fileId) throws IOException {
    try {
      DS.read(dataSource, fileId, o -> {
        try {
          Document doc = XMLHelper.load(o);

          // Fills this instance in place. Any parse failure becomes an error result and then an
          // IOException.
          new XMLUnmarshaller().unmarshallTarget(doc.getDocumentElement(), this);
          // addEntry finds entries by binary search, so the read ones are sorted here.
          if(entries != null) {
            Collections.sort(entries);
          }
        } catch(Throwable t) {
          return Result.err(DSErr.auto(t));
        }
        return Result.none();
      }).assertOk();

    } catch(Exception t) {
      throw new IOException(t);
    }

  }

  public synchronized void save(DSHandle dataSource, Id fileId) throws IOException {
    try {
      Document document = XMLHelper.createDocument("StyleCatalog");
      // Marshalling happens before DS.write, so a marshalling failure writes nothing.
      new XMLMarshaller().marshal(document.getDocumentElement(), this);
      DS.write(dataSource, fileId, o -> {
        try {
          XMLHelper.transform(document, o);
        } catch(Exception e) {
          return Result.err(DSErr.auto(e));
        }
        return Result.none();
      }).assertOk();
    } catch(Throwable t) {
      throw new IOException(t);
    }


  }

  /**
   * The first successful call fixes dataSource and fileId. While the instance lives, later calls
   * return it and ignore their arguments.
   */
  public static synchronized DS_MetaCatalog get(DSHandle dataSource, Id fileId) throws IOException {
    DS_MetaCatalog res = sCurrentInstance.get();
    if(res != null) {
      return res;
    }
    res = new DS_MetaCatalog();
    res.load(dataSource, fileId);
    // The cache is set only after load succeeds, so a failed load leaves nothing cached.
    sCurrentInstance = new WeakReference<DS_MetaCatalog>(res);
    return res;
  }
}
