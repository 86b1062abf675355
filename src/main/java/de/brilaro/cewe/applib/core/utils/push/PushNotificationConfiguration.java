/*
 * Loads the push notification configuration from a raw XML resource into lists of channel and
 * group definitions. getInstance parses once per process and returns the same object afterwards.
 * The XML document root is unmarshalled directly onto a fresh instance, and that instance is
 * published only after parsing succeeds.
 */
package de.brilaro.cewe.applib.core.utils.push;

import android.content.Context;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;
import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;

@Root(
		name = "configuration"
	 )
public class PushNotificationConfiguration {
	private static PushNotificationConfiguration instance;

	@ElementList(entry = "channel")
	List<PushNotificationChannel> channels;

	@ElementList(entry = "group")
	List<PushNotificationChannelGroup> groups;

	public List<PushNotificationChannel> getChannels() {
		return channels;
	}

	public List<PushNotificationChannelGroup> getGroups() {
		return groups;
	}

	/**
	 * Any load or mapping failure is wrapped in an IOException, so getInstance has a single
	 * exception type to handle.
	 */
	private void readXml(InputStream is) throws IOException {
		try {
			Document docRoot = XMLHelper.load(is);
			XMLUnmarshaller xmlUnmarshaller = new XMLUnmarshaller();
			xmlUnmarshaller.unmarshallTarget(docRoot.getDocumentElement(), this);
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	{
		// Both lists start empty before unmarshalling. This keeps the getters from returning null
		// for an XML file that has no channel or group entries.
		channels = new ArrayList<>();
		groups = new ArrayList<>();
	}

	/**
	 * Synchronized, so concurrent first calls read the resource only once. A read failure is
	 * rethrown as RuntimeException and leaves instance null, so the next call tries again.
	 */
	public static synchronized PushNotificationConfiguration getInstance(Context context) {
		if (instance == null) {
			PushNotificationConfiguration configuration = new PushNotificationConfiguration();
			try (InputStream is = context.getResources().openRawResource(R.raw.push_notification_configuration)) {
				configuration.readXml(is);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			// Assigned only after readXml succeeds, so a partly filled configuration is never
			// cached.
			instance = configuration;
		}

		return instance;
	}
}
