/*
 * Checks that parsing an unterminated JSON array throws JSONException.
 */
package de.brilaro.core.json;

import org.junit.Test;

public class JSONTokenerTest {

	@Test(expected = JSONException.class)
	public void aTextCutOffAfterAnOpeningBracketIsAnError() {
		new JSONArray("[");
	}
}
