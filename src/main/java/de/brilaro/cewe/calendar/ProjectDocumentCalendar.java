package de.brilaro.cewe.calendar;

import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.xml.serializer.reflection.XMLMarshaller;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The document of a calendar: a cover and one page per month, and the calendarium settings
 * (start, holidays, language, page styles).
 */
public class ProjectDocumentCalendar extends ProjectDocument {
	private CalendariumSettings mSettings = new CalendariumSettings();

	public CalendariumSettings getSettings() {
		return mSettings;
	}

	public void setSettings(CalendariumSettings settings) {
		mSettings = settings;
	}

	/**
	 * The settings are kept in their own XML form as a child of the root.
	 */
	@Override
	protected void writeExtra(Element root) {
		try {
			Element settings = root.getOwnerDocument().createElement(XMLMarshaller.getRootName(CalendariumSettings.class));
			root.appendChild(settings);
			new XMLMarshaller().marshal(settings, mSettings);
		} catch (Exception e) {
			throw new IllegalStateException("cannot write the calendar settings", e);
		}
	}

	@Override
	protected void readExtra(Element root) {
		String name = XMLMarshaller.getRootName(CalendariumSettings.class);
		NodeList children = root.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i) instanceof Element && name.equals(children.item(i).getNodeName())) {
				try {
					mSettings = new XMLUnmarshaller().unmarshal((Element) children.item(i), CalendariumSettings.class);
				} catch (Exception e) {
					throw new IllegalStateException("cannot read the calendar settings", e);
				}
				return;
			}
		}
	}
}
