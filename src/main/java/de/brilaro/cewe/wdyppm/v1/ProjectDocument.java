package de.brilaro.cewe.wdyppm.v1;

import com.brilaro.wdg.RectF;

import de.brilaro.core.json.JSONObject;
import de.brilaro.core.lang.Copyable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import std.datasource.abstractions.dao.Id;

/**
 * The document of a project: its groups (pages) with their planes, sub groups and areas, the
 * planes common to all groups, typed properties (e.g. the videos of QR codes), the editor's
 * settings and the errors found while rendering areas. Areas are found by their ids, which are
 * unique in the document. The document is stored as XML (see write); the errors are not stored.
 */
public class ProjectDocument implements ProjectResourceAccess, Copyable<ProjectDocument>
{
   /**
    * Thrown when the document lacks what a caller asks for (a group, an area, a plane).
    */
   public static class ValidationException extends RuntimeException
   {
      public ValidationException(String message)
      {
         super(message);
      }
   }

   private final Map<GroupId, Group> mGroups = new LinkedHashMap<>();
   private final Map<PlaneType, Plane> mCommonPlanes = new EnumMap<>(PlaneType.class);
   private final Map<String, Area> mAreas = new HashMap<>();
   private final Map<String, Throwable> mExceptions = new HashMap<>();
   private final List<Object> mProperties = new ArrayList<>();
   private EditorSettings mEditorSettings = new EditorSettings();
   private String mArticleId;

   public ProjectDocument()
   {
   }

   public static ProjectDocument createEmpty()
   {
      return new ProjectDocument();
   }

   public String getArticleId()
   {
      return mArticleId;
   }

   public void setArticleId(String articleId)
   {
      mArticleId = articleId;
   }

   /**
    * The article id as a number; -1 when it is unset or no number.
    */
   public int getArticleIdAsInt()
   {
      try
      {
         return Integer.parseInt(mArticleId);
      }
      catch (NumberFormatException e)
      {
         return -1;
      }
   }

   public EditorSettings getEditorSettings()
   {
      return mEditorSettings;
   }

   public void setEditorSettings(EditorSettings settings)
   {
      mEditorSettings = settings;
   }

   // --- groups

   /**
    * Adds the group, or returns it if it exists.
    */
   public synchronized Group addGroup(GroupId id)
   {
      Group g = mGroups.get(id);
      if (g == null)
      {
         g = new Group(id, this);
         mGroups.put(id, g);
      }
      return g;
   }

   public synchronized void addSubGroup(GroupId group, SubGroupId subGroup)
   {
      getGroup(group).addSubGroup(subGroup);
   }

   /**
    * The groups in the order of their logical page numbers.
    */
   public synchronized List<Group> getGroups()
   {
      List<Group> list = new ArrayList<>(mGroups.values());
      Collections.sort(list, new Comparator<Group>()
      {
         @Override
         public int compare(Group a, Group b)
         {
            return Integer.compare(a.getId().getLogicalPageNumber(), b.getId().getLogicalPageNumber());
         }
      });
      return list;
   }

   /**
    * Gives the group another id (free in the document), with its planes, sub groups and areas in
    * their order.
    */
   public synchronized void changeGroupId(GroupId from, GroupId to)
   {
      if (mGroups.containsKey(to))
      {
         throw new ValidationException("group " + to + " exists");
      }
      Group old = getGroup(from);
      mGroups.remove(from);
      Group g = new Group(to, this);
      for (Map.Entry<PlaneType, Plane> e : old.getPlanes().entrySet())
      {
         g.putPlane(e.getKey(), e.getValue());
      }
      for (SubGroup s : old)
      {
         SubGroup moved = g.addSubGroup(s.getId());
         for (Area a : s.getSortedAreas())
         {
            s.remove(a);
            moved.add(a);
         }
      }
      mGroups.put(to, g);
   }

   public synchronized boolean hasGroup(GroupId id)
   {
      return mGroups.containsKey(id);
   }

   public synchronized Group getGroup(GroupId id)
   {
      Group g = mGroups.get(id);
      if (g == null)
      {
         throw new ValidationException("no group " + id);
      }
      return g;
   }

   /**
    * Removes the group with its areas.
    */
   public synchronized void removeGroup(GroupId id)
   {
      Group g = getGroup(id);
      for (Area a : g.getSortedAreas())
      {
         removeArea(a.getId());
      }
      mGroups.remove(id);
   }

   // --- planes

   /**
    * Sets the plane of a group, or with a null group the common plane that every group without
    * its own plane of the type uses.
    */
   public synchronized void putPlane(GroupId group, PlaneType type, Plane plane)
   {
      if (group == null)
      {
         mCommonPlanes.put(type, plane);
      }
      else
      {
         getGroup(group).putPlane(type, plane);
      }
   }

   synchronized Plane getCommonPlane(PlaneType type)
   {
      return mCommonPlanes.get(type);
   }

   /**
    * The plane of the group, or null when the group has none of the type.
    */
   public synchronized Plane getPlane(GroupId group, PlaneType type)
   {
      return getGroup(group).getPlane(type);
   }

   public synchronized RectF getPlaneBounds(GroupId group, PlaneType type)
   {
      Plane p = getPlane(group, type);
      if (p == null)
      {
         throw new ValidationException("no plane " + type + " in group " + group);
      }
      return p.getInset().asRectF();
   }

   // --- areas

   /**
    * Adds a new area of the type to the top of the sub group.
    */
   public synchronized Area addArea(GroupId group, SubGroupId subGroup, String id, AreaType type)
   {
      if (mAreas.containsKey(id))
      {
         throw new ValidationException("area " + id + " exists");
      }
      SubGroup s = getGroup(group).getSubGroup(subGroup);
      if (s == null)
      {
         throw new ValidationException("no sub group " + subGroup + " in group " + group);
      }
      Area area = new Area(id, type);
      s.add(area);
      mAreas.put(id, area);
      return area;
   }

   /**
    * Adds a new area of the type with a new unique id.
    */
   public synchronized Area addArea(GroupId group, SubGroupId subGroup, AreaType type)
   {
      String id;
      do
      {
         id = type.name().toLowerCase(java.util.Locale.ROOT) + "_" + java.util.UUID.randomUUID();
      }
      while (mAreas.containsKey(id));
      return addArea(group, subGroup, id, type);
   }

   /**
    * The sub group that holds the area.
    */
   public synchronized SubGroup getSubGroupOfArea(String id)
   {
      return getArea(id).getParentSubGroup();
   }

   public synchronized boolean hasArea(String id)
   {
      return mAreas.containsKey(id);
   }

   /**
    * Calls the function with each area, group by group in getSortedAreas order, until it returns
    * false.
    */
   public void eachArea(std.Function<Boolean, Area> function)
   {
      for (Group g : getGroups())
      {
         for (Area a : g.getSortedAreas())
         {
            if (!function.apply(a))
            {
               return;
            }
         }
      }
   }

   public synchronized Area getArea(String id)
   {
      Area a = mAreas.get(id);
      if (a == null)
      {
         throw new ValidationException("no area " + id);
      }
      return a;
   }

   /**
    * Removes the area; false when there is none of the id.
    */
   public synchronized boolean removeArea(String id)
   {
      Area a = mAreas.remove(id);
      mExceptions.remove(id);
      return a != null && a.getParentSubGroup().remove(a);
   }

   public synchronized int getAreaCount()
   {
      return mAreas.size();
   }

   /**
    * Sorts the areas topmost first: by group order, layer and z, each descending.
    */
   public void sort(List<Area> areas)
   {
      final List<Area> order = new ArrayList<>();
      synchronized (this)
      {
         for (Group g : getGroups())
         {
            order.addAll(g.getSortedAreas());
         }
      }
      Collections.sort(areas, new Comparator<Area>()
      {
         @Override
         public int compare(Area a, Area b)
         {
            return Integer.compare(order.indexOf(b), order.indexOf(a));
         }
      });
   }

   // --- errors of areas

   public synchronized void putException(String areaId, Throwable exception)
   {
      mExceptions.put(areaId, exception);
   }

   public synchronized Throwable getException(String areaId)
   {
      return mExceptions.get(areaId);
   }

   public synchronized void removeException(String areaId)
   {
      mExceptions.remove(areaId);
   }

   // --- properties

   public synchronized void addProperties(Object properties)
   {
      mProperties.add(properties);
   }

   /**
    * The properties of the class, in the order added.
    */
   public synchronized <T> List<T> getProperties(Class<T> type)
   {
      List<T> list = new ArrayList<>();
      for (Object o : mProperties)
      {
         if (type.isInstance(o))
         {
            list.add(type.cast(o));
         }
      }
      return list;
   }

   /**
    * Adds the downloadable content the areas use: production backgrounds and the SVG graphics,
    * masks and overlays of the areas (by the last segment of their ids).
    */
   public synchronized void gatherDependencies(DTDependencies.CCWDependencies dependencies)
   {
      for (Area a : mAreas.values())
      {
         AreaProductionBackground background = a.getAbstraction(AreaProductionBackground.class);
         if (background != null && background.getBackground() != null)
         {
            dependencies.addBackgrounds(background.getBackground().getLastSegment());
         }
         AreaSVG svg = a.getAbstraction(AreaSVG.class);
         if (svg != null && !(svg instanceof AreaSVGCalendarium))
         {
            addClipart(dependencies, svg.getSVG());
         }
         AreaDecoration decoration = a.getAbstraction(AreaDecoration.class);
         if (decoration != null)
         {
            addClipart(dependencies, decoration.getMask());
            addClipart(dependencies, decoration.getOverlay());
         }
      }
   }

   /**
    * The files of the images and drawings of the areas and of the videos and their previews.
    */
   @Override
   public synchronized List<ResourceHolder> getResources()
   {
      List<ResourceHolder> list = new ArrayList<>();
      for (Group g : getGroups())
      {
         for (Area a : g.getSortedAreas())
         {
            final AreaImage image = a.getAbstraction(AreaImage.class);
            if (image != null && image.getImage() != null)
            {
               list.add(new ResourceHolder()
               {
                  @Override
                  public Id getId()
                  {
                     return image.getImage();
                  }

                  @Override
                  public void setId(Id id)
                  {
                     image.setImage(id);
                  }
               });
            }
            final AreaDrawing drawing = a.getAbstraction(AreaDrawing.class);
            if (drawing != null && drawing.getDrawing() != null)
            {
               list.add(new ResourceHolder()
               {
                  @Override
                  public Id getId()
                  {
                     return drawing.getDrawing();
                  }

                  @Override
                  public void setId(Id id)
                  {
                     drawing.setDrawing(id);
                  }
               });
            }
         }
      }
      for (final PropertiesVideo video : getProperties(PropertiesVideo.class))
      {
         list.add(new ResourceHolder()
         {
            @Override
            public Id getId()
            {
               return video.getVideoURI();
            }

            @Override
            public void setId(Id id)
            {
               video.setVideoURI(id);
            }
         });
         list.add(new ResourceHolder()
         {
            @Override
            public Id getId()
            {
               return video.getPreviewURI();
            }

            @Override
            public void setId(Id id)
            {
               video.setPreviewURI(id);
            }
         });
      }
      return list;
   }

   private static void addClipart(DTDependencies.CCWDependencies dependencies, Id id)
   {
      if (id != null)
      {
         dependencies.addCliparts(id.getLastSegment());
      }
   }

   // --- XML form

   private static final int VERSION = 1;

   /**
    * Writes the document as XML: a "document" root with the editor settings, the common planes,
    * the groups (with their planes, sub groups and areas; an area keeps its markers as JSON in
    * an "m" child) and the properties (elements with the class name in attribute "th" and JSON
    * content). Subclasses add their fields with writeExtra.
    */
   public synchronized void write(OutputStream out) throws IOException
   {
      try
      {
         Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
         Element root = doc.createElement("document");
         doc.appendChild(root);
         root.setAttribute("version", Integer.toString(VERSION));
         XmlForm.setString(root, "articleId", mArticleId);

         Element settings = AreaBase.addChild(root, "editorSettings");
         if (mEditorSettings.getActiveGroup() != null)
         {
            settings.setAttribute("activeGroup", mEditorSettings.getActiveGroup().name());
         }
         XmlForm.setString(settings, "filePickerSourceId", mEditorSettings.getFilePickerSourceId());
         XmlForm.setId(settings, "filePickerDirectory", mEditorSettings.getFilePickerDirectory());
         XmlForm.setId(settings, "filePickerFirstVisibleFile", mEditorSettings.getFilePickerFirstVisibleFile());

         writePlanes(root, mCommonPlanes);
         for (Group g : getGroups())
         {
            Element ge = AreaBase.addChild(root, "group");
            ge.setAttribute("id", g.getId().name());
            writePlanes(ge, g.getPlanes());
            for (SubGroup sg : g)
            {
               Element se = AreaBase.addChild(ge, "subgroup");
               se.setAttribute("id", sg.getId().name());
               for (Area a : sg.getSortedAreas())
               {
                  writeArea(se, a);
               }
            }
         }
         for (PropertiesVideo v : getProperties(PropertiesVideo.class))
         {
            JSONObject json = new JSONObject();
            json.put("areaSetMeta", v.getAreaSetMeta());
            json.put("videoURI", v.getVideoURI() == null ? null : v.getVideoURI().toJson());
            json.put("previewURI", v.getPreviewURI() == null ? null : v.getPreviewURI().toJson());
            Element pe = AreaBase.addChild(root, "property");
            pe.setAttribute("th", PropertiesVideo.class.getName());
            pe.setTextContent(json.toString());
         }
         writeExtra(root);

         Transformer t = TransformerFactory.newInstance().newTransformer();
         t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
         t.transform(new DOMSource(doc), new StreamResult(out));
      }
      catch (Exception e)
      {
         throw e instanceof IOException ? (IOException) e : new IOException("cannot write document", e);
      }
   }

   /**
    * A copy of the document through its written form (the undo history keeps copies).
    */
   @Override
   public ProjectDocument copy()
   {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try
      {
         write(out);
         return read(new ByteArrayInputStream(out.toByteArray()), getClass());
      }
      catch (IOException e)
      {
         throw new UncheckedIOException(e);
      }
   }

   /**
    * Reads a document written by write into a new instance of the type (which needs a public
    * constructor without arguments).
    */
   public static <T extends ProjectDocument> T read(InputStream in, Class<T> type) throws IOException
   {
      T doc;
      Element root;
      try
      {
         doc = type.getConstructor().newInstance();
         root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
      }
      catch (Exception e)
      {
         throw new IOException("cannot read document", e);
      }
      try
      {
         ((ProjectDocument) doc).readFrom(root);
      }
      catch (RuntimeException e)
      {
         throw new IOException("invalid document", e);
      }
      return doc;
   }

   private synchronized void readFrom(Element root)
   {
      mArticleId = XmlForm.getString(root, "articleId");
      Element settings = AreaBase.child(root, "editorSettings");
      if (settings != null)
      {
         mEditorSettings.setActiveGroup(GroupId.fromString(XmlForm.getString(settings, "activeGroup")));
         mEditorSettings.setFilePickerSourceId(XmlForm.getString(settings, "filePickerSourceId"));
         mEditorSettings.setFilePickerDirectory(XmlForm.getId(settings, "filePickerDirectory"));
         mEditorSettings.setFilePickerFirstVisibleFile(XmlForm.getId(settings, "filePickerFirstVisibleFile"));
      }
      for (Element pe : children(root, "plane"))
      {
         putPlane(null, PlaneType.valueOf(pe.getAttribute("type")), readPlane(pe));
      }
      for (Element ge : children(root, "group"))
      {
         Group g = addGroup(GroupId.valueOf(ge.getAttribute("id")));
         for (Element pe : children(ge, "plane"))
         {
            g.putPlane(PlaneType.valueOf(pe.getAttribute("type")), readPlane(pe));
         }
         for (Element se : children(ge, "subgroup"))
         {
            SubGroupId sid = SubGroupId.fromString(se.getAttribute("id"));
            SubGroup sg = g.addSubGroup(sid);
            for (Element ae : children(se, "area"))
            {
               Area a = addArea(g.getId(), sid, ae.getAttribute("id"), AreaType.valueOf(ae.getAttribute("type")));
               readArea(ae, a);
            }
         }
      }
      for (Element pe : children(root, "property"))
      {
         if (PropertiesVideo.class.getName().equals(pe.getAttribute("th")))
         {
            JSONObject json = new JSONObject(pe.getTextContent());
            PropertiesVideo v = new PropertiesVideo(json.optString("areaSetMeta", null));
            v.setVideoURI(parseId(json.optString("videoURI", null)));
            v.setPreviewURI(parseId(json.optString("previewURI", null)));
            addProperties(v);
         }
      }
      readExtra(root);
   }

   /**
    * Adds the fields of a subclass to the root element of the XML form.
    */
   protected void writeExtra(Element root)
   {
   }

   /**
    * Reads the fields of a subclass from the root element of the XML form.
    */
   protected void readExtra(Element root)
   {
   }

   private static Id parseId(String text)
   {
      std.Optional<Id> id = Id.parse(text);
      return id.isPresent() ? id.get() : null;
   }

   /**
    * The child elements of the name.
    */
   protected static List<Element> children(Element parent, String name)
   {
      List<Element> list = new ArrayList<>();
      for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
      {
         if (n instanceof Element && n.getNodeName().equals(name))
         {
            list.add((Element) n);
         }
      }
      return list;
   }

   private static void writePlanes(Element parent, Map<PlaneType, Plane> planes)
   {
      for (Map.Entry<PlaneType, Plane> p : planes.entrySet())
      {
         Element e = AreaBase.addChild(parent, "plane");
         Rect r = p.getValue().getInset();
         e.setAttribute("type", p.getKey().name());
         e.setAttribute("left", Float.toString(r.getLeft()));
         e.setAttribute("top", Float.toString(r.getTop()));
         e.setAttribute("right", Float.toString(r.getRight()));
         e.setAttribute("bottom", Float.toString(r.getBottom()));
      }
   }

   private static Plane readPlane(Element e)
   {
      return new Plane(new RectF(XmlForm.getFloat(e, "left"), XmlForm.getFloat(e, "top"), XmlForm.getFloat(e, "right"),
                                 XmlForm.getFloat(e, "bottom")));
   }

   private static void writeArea(Element parent, Area a)
   {
      Element e = AreaBase.addChild(parent, "area");
      e.setAttribute("id", a.getId());
      e.setAttribute("type", a.getType().name());
      e.setAttribute("left", Float.toString(a.getLeft()));
      e.setAttribute("top", Float.toString(a.getTop()));
      e.setAttribute("width", Float.toString(a.getWidth()));
      e.setAttribute("height", Float.toString(a.getHeight()));
      e.setAttribute("rotation", Integer.toString(a.getRotation()));
      e.setAttribute("z", Integer.toString(a.getZ()));
      if (!a.isVisible())
      {
         e.setAttribute("visibility", a.getVisibility().name());
      }
      if (!a.getMarkers().isEmpty())
      {
         AreaBase.addChild(e, "m").setTextContent(a.getMarkers().toJson());
      }
      for (AreaBase ab : a.getAbstractions())
      {
         ab.write(e);
      }
   }

   private static void readArea(Element e, Area a)
   {
      a.setLeft(XmlForm.getFloat(e, "left"));
      a.setTop(XmlForm.getFloat(e, "top"));
      a.setWidth(XmlForm.getFloat(e, "width"));
      a.setHeight(XmlForm.getFloat(e, "height"));
      a.setRotation(XmlForm.getInt(e, "rotation", 0));
      a.setZ(XmlForm.getInt(e, "z", 0));
      if (e.hasAttribute("visibility"))
      {
         a.setVisibility(Area.Visibility.valueOf(e.getAttribute("visibility")));
      }
      // several "m" children (e.g. from migrations) are merged
      for (Element m : children(e, "m"))
      {
         a.getMarkers().addJson(m.getTextContent());
      }
      for (AreaBase ab : a.getAbstractions())
      {
         ab.read(e);
      }
   }
}
