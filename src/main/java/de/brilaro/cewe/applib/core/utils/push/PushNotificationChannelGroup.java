/*
 * Data holder read from a "group" element, holding a channel group id and the string resource name
 * of its label.
 */
package de.brilaro.cewe.applib.core.utils.push;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

@Root(
		name = "group"
	 )
public class PushNotificationChannelGroup {
	@Attribute
	String groupNameRes;

	@Attribute
	String groupId;

	public String getGroupId() {
		return groupId;
	}

	public String getGroupNameRes() {
		return groupNameRes;
	}


}
