/*
 * Root of an XML document named assistent, holding the assistant settings for photobooks, posters
 * and photo calendars, each as a child element read and written by the reflection serializer.
 * Equality is by value over all three children.
 */
package de.brilaro.cewe.applib.core.ui.task.assistent.model;

import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

@Root(name = "assistent")
public class Assistant implements Serializable{

    @Element
    private AssistentPhotobook photobook;
    @Element
    private AssistentPoster poster;

    /**
     * Mapped to the element photocalendar; the other two fields carry no explicit name.
     */
    @Element(name = "photocalendar")
    private AssistentCalendar photoCalendar;

    public AssistentPhotobook getPhotobook() {
        return photobook;
    }

    public AssistentPoster getPoster() {
        return poster;
    }

    public void setPhotobook(AssistentPhotobook photobook) {
        this.photobook = photobook;
    }

    public AssistentCalendar getPhotoCalendar() {
        return photoCalendar;
    }

    public void setPhotoCalendar(AssistentCalendar photoCalendar) {
        this.photoCalendar = photoCalendar;
    }

    /**
     * Combines the three child hashes with factor 31 in the order calendar, photobook, poster,
     * with null counting as 0; with all three null the result is 31*31*31 = 29791.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((photoCalendar == null) ? 0 : photoCalendar.hashCode());
        result = prime * result + ((photobook == null) ? 0 : photobook.hashCode());
        result = prime * result + ((poster == null) ? 0 : poster.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Assistant other = (Assistant) obj;
        if (photoCalendar == null) {
            if (other.photoCalendar != null)
                return false;
        } else if (!photoCalendar.equals(other.photoCalendar))
            return false;
        if (photobook == null) {
            if (other.photobook != null)
                return false;
        } else if (!photobook.equals(other.photobook))
            return false;
        if (poster == null) {
            if (other.poster != null)
                return false;
        } else if (!poster.equals(other.poster))
            return false;
        return true;
    }


}
