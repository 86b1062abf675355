/*
 * Data holder that the XML unmarshaller fills from a "channel" element. It carries the channel id,
 * string resource names for the label and description, and an optional group id.
 */
package de.brilaro.cewe.applib.core.utils.push;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import org.jetbrains.annotations.Nullable;

@Root(
		name = "channel"
	 )
public class PushNotificationChannel {

	@Attribute
	String channelId;

	@Attribute
	String channelNameRes;

	@Attribute
	@Nullable
	String groupId;

	@Attribute
	String channelDescriptionRes;

	public String getChannelId() {
		return channelId;
	}

	public String getChannelNameRes() {
		return channelNameRes;
	}

	@Nullable
	public String getGroupId() {
		return groupId;
	}

	public String getChannelDescriptionRes() {
		return channelDescriptionRes;
	}
}
