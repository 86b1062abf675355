/*
 * Describes one page layout read from XML: its size, a mirroring setting, an optional calendarium
 * and four lists of areas for images, free text, text and cliparts. unmarshal parses the XML by
 * hand, handing each known child element to a new XMLUnmarshaller and numbering areas that lack a
 * sequence. getAreasZSorted then merges the four lists and orders them by that sequence. equals,
 * hashCode and the merge in getAreasZSorted hold this object's monitor while reading the lists.
 */
package de.brilaro.cewe.resources.layout;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.CustomUnmarshalling;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.w3c.dom.Node;

@Root(name = "layout")
public class Layout implements Serializable, CustomUnmarshalling
{
	public final static String					MIRROR_NONE		= "none";
	public final static String					MIRROR_XAXIS	= "x-axis";
	public final static String					MIRROR_BOTH		= "both";
	public final static String					MIRROR_YAXIS	= "y-axis";

	/**
	 * Defaults to 0, but unmarshal overwrites height and width with null when the attribute is
	 * absent or empty.
	 */
	@Attribute
	private Integer								height			= 0;
	@Attribute
	private Integer								width			= 0;

	@Attribute
	// TODO enumeration
	private String								mirrored;

	@Element
	private Calendarium							calendarium;

	@ElementList(entry = "imagearea")
	private List<Area>							imageAreas;

	@ElementList(entry = "freetextarea")
	private List<Area>							freeTextAreas;

	@ElementList(entry = "textarea")
	private List<Area>							textAreas;

	@ElementList(entry = "clipartarea")
	private List<Area>							clipartAreas;

	public Integer getHeight()
	{
		return height;
	}


	public void setHeight(Integer height)
	{
		this.height = height;
	}


	public Integer getWidth()
	{
		return width;
	}


	public void setWidth(Integer width)
	{
		this.width = width;
	}


	public String getMirrored()
	{
		return mirrored;
	}


	public void setMirrored(String mirrored)
	{
		this.mirrored = mirrored;
	}


	public List<Area> getImageAreas()
	{
		return imageAreas;
	}


	public void setImageAreas(List<Area> imageAreas)
	{
		this.imageAreas = imageAreas;
	}


	public List<Area> getFreeTextAreas()
	{
		return freeTextAreas;
	}


	public void setFreeTextAreas(List<Area> freeTextAreas)
	{
		this.freeTextAreas = freeTextAreas;
	}


	public List<Area> getTextAreas()
	{
		return textAreas;
	}


	public void setTextAreas(List<Area> textAreas)
	{
		this.textAreas = textAreas;
	}


	public Calendarium getCalendarium()
	{
		return calendarium;
	}


	public void setCalendarium(Calendarium calendarium)
	{
		this.calendarium = calendarium;
	}


	public List<Area> getClipartAreas()
	{
		return clipartAreas;
	}


	public void setClipartAreas(List<Area> clipartAreas)
	{
		this.clipartAreas = clipartAreas;
	}


	/**
	 * Returns all image, free text, text and clipart areas in one list, sorted by their sequence.
	 * 
	 * @return
	 */
	public List<Area> getAreasZSorted()
	{
		ArrayList<Area> areas = new ArrayList<Area>(8);
		// Copies the four lists while holding the lock, then sorts the private copy outside it, so
		// the returned list is independent of later changes to the fields.
		synchronized (this)
		{
			if (imageAreas != null)
			{
				areas.addAll(imageAreas);
			}

			if (freeTextAreas != null)
			{
				areas.addAll(freeTextAreas);
			}

			if (textAreas != null)
			{
				areas.addAll(textAreas);
			}

			if (clipartAreas != null)
			{
				areas.addAll(clipartAreas);
			}
		}

		// Collections.sort is stable, so areas with equal sequence keep the concatenation order
		// image, free text, text, clipart. Each area needs a non-null sequence here, which
		// unmarshal supplies for every area it parses.
		Collections.sort(areas, new Comparator<Area>()
		{
			@Override
			public int compare(Area lhs, Area rhs)
			{
				return lhs.getSequence().compareTo(rhs.getSequence());
			}
		});

		return areas;
	}


	/**
	 * Returns null when the attribute is absent or empty; otherwise surrounding whitespace is
	 * trimmed before parsing, and non-numeric text throws NumberFormatException.
	 */
	private Integer intAttribute(org.w3c.dom.Element node, String name)
	{
		String v = node.getAttribute(name);
		if (v != null && !v.isEmpty())
		{
			// may throw number format exception
			return Integer.parseInt(v.trim());
		}
		return null;
	}


	@Override
	public void unmarshal(org.w3c.dom.Element root) throws UnmarshallingException
	{
		// These attribute reads sit outside the try block, so a malformed height or width throws
		// NumberFormatException directly instead of an UnmarshallingException.
		height = intAttribute(root, "height");
		width = intAttribute(root, "width");
		mirrored = root.getAttribute("mirrored");
		// Fresh lists replace any earlier contents, so calling unmarshal twice does not accumulate
		// areas.
		imageAreas = new ArrayList<Area>();
		freeTextAreas = new ArrayList<Area>();
		textAreas = new ArrayList<Area>();
		clipartAreas = new ArrayList<Area>();
		
		// One counter is shared by all four area kinds, so automatic numbers follow document order
		// regardless of kind; areas with an explicit sequence keep it and do not advance the
		// counter. Example: an imagearea without sequence gets 0, a textarea with sequence 5 keeps
		// 5, and a following clipartarea without sequence gets 1.
		int sequence = 0;
		
		for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling())
		{
			if (child.getNodeType() == Node.ELEMENT_NODE)
			{
				org.w3c.dom.Element el = (org.w3c.dom.Element) child;
				// A new unmarshaller is created per child element; children whose tag names match
				// none of the branches below are skipped.
				XMLUnmarshaller u = new XMLUnmarshaller();
				try
				{
					if (el.getTagName().equals("calendarium"))
					{
						calendarium = u.unmarshal(el, Calendarium.class);
					}
					else if (el.getTagName().equals("imagearea"))
					{
						Area area = u.unmarshal(el, Area.class);
						if (area.getSequence() == null) {
							/*
							 * Areas without a sequence get consecutive sequence numbers, starting at 0, in the
							 * order they appear in the XML.
							 */
							area.setSequence((long) sequence);
							sequence++;
						}
						imageAreas.add(area);
					}
					else if (el.getTagName().equals("freetextarea"))
					{
						Area area = u.unmarshal(el, Area.class);
						if (area.getSequence() == null) {
							area.setSequence((long) sequence);
							sequence++;
						}
						freeTextAreas.add(area);
					}
					else if (el.getTagName().equals("textarea"))
					{
						Area area = u.unmarshal(el, Area.class);
						if (area.getSequence() == null) {
							area.setSequence((long) sequence);
							sequence++;
						}
						textAreas.add(area);
					}
					else if (el.getTagName().equals("clipartarea"))
					{
						Area area = u.unmarshal(el, Area.class);
						if (area.getSequence() == null) {
							area.setSequence((long) sequence);
							sequence++;
						}
						clipartAreas.add(area);
					}
				}
				catch (Exception e)
				{
					// Any failure while reading a child element stops the whole parse; areas
					// already added stay in the freshly assigned lists.
					throw new UnmarshallingException(e);
				}
			}
		}

	}


	/**
	 * The lists are compared element by element in order, so the same areas in a different order
	 * make two layouts unequal.
	 */
	@Override
	public synchronized boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (o == null || getClass() != o.getClass())
		{
			return false;
		}

		Layout layout = (Layout) o;

		if (height != null ? !height.equals(layout.height) : layout.height != null)
		{
			return false;
		}
		if (width != null ? !width.equals(layout.width) : layout.width != null)
		{
			return false;
		}
		if (mirrored != null ? !mirrored.equals(layout.mirrored) : layout.mirrored != null)
		{
			return false;
		}
		if (imageAreas != null ? !imageAreas.equals(layout.imageAreas) : layout.imageAreas != null)
		{
			return false;
		}
		if (freeTextAreas != null ? !freeTextAreas.equals(layout.freeTextAreas) : layout.freeTextAreas != null)
		{
			return false;
		}
		if (textAreas != null ? !textAreas.equals(layout.textAreas) : layout.textAreas != null)
		{
			return false;
		}
		if (clipartAreas != null ? !clipartAreas.equals(layout.clipartAreas) : layout.clipartAreas != null)
		{
			return false;
		}
		if (calendarium != null ? !calendarium.equals(layout.calendarium) : layout.calendarium != null)
		{
			return false;
		}

		return true;
	}


	/**
	 * Combines the same fields as equals in a multiply-by-31 chain; each list's hash depends on
	 * its order and on Area.hashCode.
	 */
	@Override
	public synchronized int hashCode()
	{
		int result = height != null ? height.hashCode() : 0;
		result = 31 * result + (width != null ? width.hashCode() : 0);
		result = 31 * result + (mirrored != null ? mirrored.hashCode() : 0);
		result = 31 * result + (imageAreas != null ? imageAreas.hashCode() : 0);
		result = 31 * result + (freeTextAreas != null ? freeTextAreas.hashCode() : 0);
		result = 31 * result + (textAreas != null ? textAreas.hashCode() : 0);
		result = 31 * result + (clipartAreas != null ? clipartAreas.hashCode() : 0);
		result = 31 * result + (calendarium != null ? calendarium.hashCode() : 0);
		return result;
	}


}
