/*
 * Holds the position, size, rotation, stacking sequence, type and shrink-to-fit flag of one
 * rectangular area of a layout, mapped from XML attributes by the reflection-based serializer.
 * Width and height may be stored directly or derived from the edges. Equality and hashing compare
 * the stored fields, not the derived ones, and a missing shrink-to-fit flag counts as false in
 * both.
 */
package de.brilaro.cewe.resources.layout;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

@Root(name = "imagearea")
public class Area implements Serializable
{
	@Attribute
	private Integer		bottom;
	@Attribute
	private Integer		top;
	@Attribute
	private Integer		left;
	@Attribute
	private Integer		right;
	@Attribute
	private Integer		centerX;
	@Attribute
	private Integer		centerY;
	@Attribute
	private Integer		width;
	@Attribute
	private Integer		height;
	/**
	 * Primitive, so it is 0 whenever no rotation has been set.
	 */
	@Attribute
	private int 		rotation;
	/**
	 * Position in the stacking order; Layout assigns one during unmarshal when the XML has none,
	 * and sorts its merged areas by it.
	 */
	@Attribute
	private Long		sequence;
	@Attribute
	private String		type;
	/**
	 * setShrinkToFit accepts null, and getShrinkToFit, equals and hashCode all treat null the same
	 * as false.
	 */
	@Attribute
	private Boolean 	shrinkToFit = false;



	public String getType()
	{
		return type;
	}


	public void setType(String type)
	{
		this.type = type;
	}


	public Integer getBottom()
	{
		return bottom;
	}


	public void setBottom(Integer bottom)
	{
		this.bottom = bottom;
	}


	public Integer getTop()
	{
		return top;
	}


	public void setTop(Integer top)
	{
		this.top = top;
	}


	public Integer getLeft()
	{
		return left;
	}


	public void setLeft(Integer left)
	{
		this.left = left;
	}


	public Integer getRight()
	{
		return right;
	}


	public void setRight(Integer right)
	{
		this.right = right;
	}


	public Integer getCenterX()
	{
		return centerX;
	}


	public void setCenterX(Integer centerX)
	{
		this.centerX = centerX;
	}


	public Integer getCenterY()
	{
		return centerY;
	}


	public void setCenterY(Integer centerY)
	{
		this.centerY = centerY;
	}


	public Integer getWidth()
	{
		// Falls back to the horizontal edge distance when no width is stored, so right and left
		// must both be set in that case; for example left 10 and right 50 give 40.
		return width == null ? right - left : width;
	}


	public void setWidth(Integer width)
	{
		this.width = width;
	}


	public Integer getHeight()
	{
		// Same fallback as getWidth on the vertical edges: with height null, top 20 and bottom 80
		// give 60, and bottom and top must both be set.
		return height == null ? bottom - top : height;
	}
	
	public boolean getShrinkToFit()
	{
		return shrinkToFit != null ? shrinkToFit : false;
	}
	
	public void setShrinkToFit(Boolean shrinkToFit)
	{
		this.shrinkToFit = shrinkToFit;
	}


	public void setHeight(Integer height)
	{
		this.height = height;
	}


	public Integer getRotation()
	{
		return rotation;
	}


	public void setRotation(Integer rotation)
	{
		this.rotation = rotation;
	}


	public Long getSequence()
	{
		return sequence;
	}


	public void setSequence(Long sequence)
	{
		this.sequence = sequence;
	}


	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (o == null || getClass() != o.getClass())
		{
			return false;
		}

		Area area = (Area) o;

		if (bottom != null ? !bottom.equals(area.bottom) : area.bottom != null)
		{
			return false;
		}
		if (top != null ? !top.equals(area.top) : area.top != null)
		{
			return false;
		}
		if (left != null ? !left.equals(area.left) : area.left != null)
		{
			return false;
		}
		if (right != null ? !right.equals(area.right) : area.right != null)
		{
			return false;
		}
		if (centerX != null ? !centerX.equals(area.centerX) : area.centerX != null)
		{
			return false;
		}
		if (centerY != null ? !centerY.equals(area.centerY) : area.centerY != null)
		{
			return false;
		}
		// Compares the stored width and height, not the derived values: an area with width null,
		// left 10 and right 50 differs from one with an explicit width of 40, even though getWidth
		// returns 40 for both.
		if (width != null ? !width.equals(area.width) : area.width != null)
		{
			return false;
		}
		if (height != null ? !height.equals(area.height) : area.height != null)
		{
			return false;
		}
		if (rotation != area.rotation)
		{
			return false;
		}
		if (sequence != null ? !sequence.equals(area.sequence) : area.sequence != null)
		{
			return false;
		}

		// Null and false count as equal: a non-null flag is compared against the other side's
		// getShrinkToFit, which maps null to false, and a null flag differs only from a true value
		// on the other side.
		if (shrinkToFit != null) {
			if (!shrinkToFit.equals(area.getShrinkToFit())) {
				return false;
			}
		} else {
			Boolean otherShrinkToFit = area.shrinkToFit;
			if (otherShrinkToFit != null && otherShrinkToFit.booleanValue()) {
				return false;
			}
		}

        boolean equalsType = true;

		if (type != null) {
            equalsType = type.equals(area.type);
        } else if (area.type != null) {
		    equalsType = false;
        }

        return equalsType;
	}


	@Override
	public int hashCode()
	{
		int result = bottom != null ? bottom.hashCode() : 0;
		result = 31 * result + (top != null ? top.hashCode() : 0);
		result = 31 * result + (left != null ? left.hashCode() : 0);
		result = 31 * result + (right != null ? right.hashCode() : 0);
		result = 31 * result + (centerX != null ? centerX.hashCode() : 0);
		result = 31 * result + (centerY != null ? centerY.hashCode() : 0);
		result = 31 * result + (width != null ? width.hashCode() : 0);
		result = 31 * result + (height != null ? height.hashCode() : 0);
		result = 31 * result + (rotation);
		result = 31 * result + (sequence != null ? sequence.hashCode() : 0);
		result = 31 * result + (type != null ? type.hashCode() : 0);
		// Null and false both hash to 2 and only true hashes to 1, which keeps hashCode consistent
		// with equals treating a missing flag as false.
		int shrinkToFitHashcode = 2;
        if (shrinkToFit != null && shrinkToFit.booleanValue()) {
            shrinkToFitHashcode = 1;
        }
        result = 31 * result + (shrinkToFitHashcode);

		return result;
	}

}
