package de.brilaro.cewe.resources.internal;

import de.brilaro.core.xml.dom.FormatException;
import de.brilaro.core.xml.dom.XML;
import de.brilaro.core.xml.dom.XMLDocument;
import de.brilaro.core.xml.dom.XMLElement;

import java.util.List;

import org.slf4j.LoggerFactory;

import std.None;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.Path;

/**
 * The XML document of a project ("project.ppm", else "prints.xml") read from a transaction, to be
 * changed and saved back to where it came from.
 */
public class XMLDoc
{
   private static final Path[] DOC_PATHS = { Path.create("project.ppm"), Path.create("prints.xml") };

   private final Path mPath;
   private final XMLDocument mDocument;

   private XMLDoc(Path path, XMLDocument document)
   {
      mPath = path;
      mDocument = document;
   }

   /**
    * The first document that exists; null when there is none or it cannot be read.
    */
   public static XMLDoc parse(DataSourceTransaction transaction)
   {
      for (Path path : DOC_PATHS)
      {
         Result<Boolean, DSErr> exists = DS.exists(transaction, path);
         if (exists.isOk() && exists.get())
         {
            Result<XMLDocument, DSErr> doc = DS.read(transaction, path, in -> {
               try
               {
                  return Result.ok(XML.load(in));
               }
               catch (FormatException e)
               {
                  return Result.err(DSErr.auto(e));
               }
            });
            if (doc.hasErr())
            {
               LoggerFactory.getLogger(XMLDoc.class).warn("cannot read {}: {}", path, doc.getErr());
               return null;
            }
            return new XMLDoc(path, doc.get());
         }
      }
      return null;
   }

   public List<XMLElement> match(String xpath)
   {
      return mDocument.match(xpath);
   }

   public XMLDocument getDocument()
   {
      return mDocument;
   }

   /**
    * Writes the document back to the path it was read from.
    */
   public Result<None, DSErr> save(DataSourceTransaction transaction)
   {
      return DS.write(transaction, mPath, out -> {
         mDocument.write(out);
         return Result.none();
      });
   }
}
