package de.torviria.xsvg.dom;

import de.torviria.xsvg.Video;
import de.torviria.xsvg.xml.CeWeAttribute;
import de.torviria.xsvg.xml.DOMUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;

/**
 * A video of a click area: the frame and QR code references listed (separated by spaces, commas
 * or semicolons) in its click area elements.
 */
class DOMVideo implements Video {

	private final String clickAreaId;
	private final List<String> frames = new ArrayList<String>();
	private final List<String> qrCodes = new ArrayList<String>();

	DOMVideo(Element clickAreaElement, String clickAreaId, DOMCeWeSVGDocument document) {
		this.clickAreaId = clickAreaId;
		addAll(frames, DOMUtil.getAttributeString(clickAreaElement, CeWeAttribute.VIDEO_FRAMES));
		addAll(qrCodes, DOMUtil.getAttributeString(clickAreaElement, CeWeAttribute.VIDEO_QRCODE));
	}

	private static void addAll(List<String> target, String references) {
		if (references == null) {
			return;
		}
		for (String reference : references.split("[\\s,;]+")) {
			if (!reference.isEmpty() && !target.contains(reference)) {
				target.add(reference);
			}
		}
	}

	/** Takes over the references of another video of the same click area. */
	void merge(Video other) {
		for (String frame : other.getFrames()) {
			if (!frames.contains(frame)) {
				frames.add(frame);
			}
		}
		for (String qrCode : other.getQRCodes()) {
			if (!qrCodes.contains(qrCode)) {
				qrCodes.add(qrCode);
			}
		}
	}

	@Override
	public String getClickAreaId() {
		return clickAreaId;
	}

	@Override
	public List<String> getFrames() {
		return Collections.unmodifiableList(frames);
	}

	@Override
	public List<String> getQRCodes() {
		return Collections.unmodifiableList(qrCodes);
	}
}
