/*
 * Holds one area element for the XML serializer. Primitive and boxed fields map to attributes of
 * an area element, and Text, Image, Clipart and ImageBackground map to child elements. Position
 * and size are doubles that callers change through setters or shift with move. clone builds an
 * independent copy in which each non-null child element is cloned too. The boxed attributes, such
 * as the shadow settings, emptyText and immutableSize, can stay null to mean unset.
 */
package de.brilaro.cewe.mcfwdyV47;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

@Root(name = "area")
public class Area implements Serializable, Cloneable {
    /**
     * These are the string values areaType is compared against; areaType itself is a plain String,
     * so other values are not rejected.
     */
    public static final String AREATYPE_CLIPART = "CLIPARTAREA";
    public static final String AREATYPE_SPINELOGO = "SPINELOGOAREA";
    public static final String AREATYPE_FREETEXT = "FREETEXTAREA";
    public static final String AREATYPE_IMAGE = "IMAGEAREA";
    public static final String AREATYPE_IMAGEBACKGROUND = "IMAGEBACKGROUNDAREA";

    @Attribute
    private boolean borderenabled;
    @Attribute
    private int rotation;
    @Attribute
    private int sizeborder;
    @Attribute
    private double width;
    @Attribute
    private double left;
    @Attribute
    private double top;
    @Attribute
    private String foregroundcolor;
    @Attribute
    private String backgroundcolor;
    @Attribute
    private String colorborder;
    @Attribute
    private int zposition;
    @Attribute
    private double height;
    /**
     * The boxed types let null stand for an absent attribute, which a primitive false or 0 could
     * not express.
     */
    @Attribute
    private Boolean shadowEnabled;
    @Attribute
    private Integer shadowIntensity;
    @Attribute
    private Integer shadowDistance;
    @Attribute
    private Boolean emptyText;
    @Attribute
    private Boolean immutableSize;

    @Element
    private Text text;

    @Element
    private Image image;

    @Element
    private Clipart clipart;

    @Element(name = "imagebackground")
    private ImageBackground imageBackground;

    @Attribute(name = "areatype")
    private String areaType;

    /**
     * The field starts as true, so a freshly constructed Area is selectable until
     * setIsSelectable(false) is called.
     */
    @Attribute
    private boolean mIsSelectable = true;

    public Area() {
    }

    public double getWidth() {
        return width;
    }

    public void setWidth(double width) {
        this.width = width;
    }

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }


    public int getZposition() {
        return zposition;
    }


    public void setZposition(int zposition) {
        this.zposition = zposition;
    }

    public String getAreaType() {
        return areaType;
    }

    public void setAreaType(String areaType) {
        this.areaType = areaType;
    }

    public double getLeft() {
        return left;
    }

    public void setLeft(double left) {
        this.left = left;
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    public boolean isBorderenabled() {
        return borderenabled;
    }

    public void setBorderenabled(boolean borderenabled) {
        this.borderenabled = borderenabled;
    }

    public boolean isIsSelectable() {
        return this.mIsSelectable;
    }

    public void setIsSelectable(boolean isSelectable) {
        this.mIsSelectable = isSelectable;
    }

    public int getSizeborder() {
        return sizeborder;
    }

    public void setSizeborder(int sizeborder) {
        this.sizeborder = sizeborder;
    }

    public double getTop() {
        return top;
    }

    /**
     * This int overload widens to the same double field as setTop(double), so setTop(5) and
     * setTop(5.0) store the same value.
     */
    public void setTop(int top) {
        this.top = top;
    }

    public String getColorborder() {
        return colorborder;
    }

    public void setColorborder(String colorborder) {
        this.colorborder = colorborder;
    }

    public Text getText() {
        return text;
    }

    public void setText(Text text) {
        this.text = text;
    }

    public Image getImage() {
        return this.image;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    public Boolean getShadowEnabled() {
        return shadowEnabled;
    }

    public void setShadowEnabled(Boolean shadowEnabled) {
        this.shadowEnabled = shadowEnabled;
    }

    public Integer getShadowIntensity() {
        return shadowIntensity;
    }

    public void setShadowIntensity(Integer shadowIntensity) {
        this.shadowIntensity = shadowIntensity;
    }

    public Integer getShadowDistance() {
        return shadowDistance;
    }

    public void setShadowDistance(Integer shadowDistance) {
        this.shadowDistance = shadowDistance;
    }

    public void setTop(double top) {
        this.top = top;
    }


    public String getForegroundColor() {
        return foregroundcolor;
    }

    public void setForegroundColor(String foregroundcolor) {
        this.foregroundcolor = foregroundcolor;
    }

    /**
     * backgroundcolor has a getter but no setter here; clone still copies it.
     */
    public String getBackgroundColor() {
        return backgroundcolor;
    }


    public Clipart getClipart() {
        return clipart;
    }

    public void setClipart(Clipart cliparts) {
        this.clipart = cliparts;
    }

    @Override
    public String toString() {
        // Only position, size, rotation, z-order, type and image are printed; colours, borders,
        // shadow, text and clipart are left out.
        return "Area [width=" + width + ", rotation=" + rotation + ", zposition=" + zposition + ", areaType=" + areaType + ", left=" + left + ", height=" + height + ", top="
                + top + ", image=" + image + "]";
    }

    public Boolean getEmptyText() {
        return emptyText;
    }

    public void setEmptyText(Boolean emptyText) {
        this.emptyText = emptyText;
    }

    /**
     * Permet de déplacer l'area de delta x en largeur et y en hauteur
     */
    public void move(double delta_x, double delta_y) {
        // The offsets are added to the current position, and width and height stay unchanged. For
        // example, left 10 and top 20 after move(5, -3) become left 15 and top 17.
        this.left += delta_x;
        this.top += delta_y;
    }

    @Override
    public Area clone() {
        // The copy starts from the no-arg constructor and then sets every field. Strings and boxed
        // values are shared because they are immutable, while child elements are cloned so edits
        // to the copy do not reach this area.
        Area area = new Area();
        area.areaType = this.areaType;
        area.backgroundcolor = this.backgroundcolor;
        area.borderenabled = this.borderenabled;
        area.clipart = clipart == null ? null : clipart.clone();
        area.colorborder = this.colorborder;
        area.foregroundcolor = this.foregroundcolor;
        area.height = this.height;
        area.image = image == null ? null : image.clone();
        // This must be copied explicitly, or a non-selectable area would come back selectable from
        // the constructor default of true.
        area.mIsSelectable = this.mIsSelectable;
        area.left = this.left;
        area.rotation = this.rotation;
        area.shadowDistance = this.shadowDistance;
        area.shadowEnabled = this.shadowEnabled;
        area.shadowIntensity = this.shadowIntensity;
        area.sizeborder = this.sizeborder;
        area.text = text == null ? null : this.text.clone();
        area.top = this.top;
        area.width = this.width;
        area.zposition = this.zposition;
        area.immutableSize = this.immutableSize;
        area.emptyText = this.emptyText;
        area.imageBackground = this.imageBackground != null ? this.imageBackground.clone() : null;
        return area;

    }

    public ImageBackground getImageBackground() {
        return imageBackground;
    }

    public void setImageBackground(ImageBackground imageBackground) {
        this.imageBackground = imageBackground;
    }

    public Boolean isImmutableSize() {
        // An unset immutableSize reads as false, so this getter never returns null even though its
        // type is Boolean.
        if (immutableSize == null) return false;
        return immutableSize;
    }

    public void setImmutableSize(Boolean immutableSize) {
        this.immutableSize = immutableSize;
    }
}
