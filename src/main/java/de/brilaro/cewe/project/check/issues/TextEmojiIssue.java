package de.brilaro.cewe.project.check.issues;

import de.brilaro.cewe.project.check.issues.base.AreaIssue;
import de.brilaro.cewe.wdyppm.v1.GroupId;

/**
 * A text area holds characters (emojis) that production cannot print. It blocks the order.
 */
public class TextEmojiIssue extends AreaIssue {
	public TextEmojiIssue(GroupId groupId, String areaId) {
		super(groupId, areaId, true);
	}
}
