package de.torviria.xsvg;

import java.util.List;

/** A video linked to a click area: its frame image references and QR code references. */
public interface Video {
	String getClickAreaId();

	List<String> getFrames();

	List<String> getQRCodes();
}
