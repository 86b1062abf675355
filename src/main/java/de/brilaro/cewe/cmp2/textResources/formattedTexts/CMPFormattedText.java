/*
 * Wraps one formatted text from the service: factory parses the response body as a JSON object,
 * and the constructor keeps its "text" string, which getText returns unchanged.
 */
package de.brilaro.cewe.cmp2.textResources.formattedTexts;

import de.brilaro.cewe.cmp2.CMPResponseFactory;
import de.brilaro.core.json.JSONObject;

import javax.annotation.Nonnull;

/**
 * A formatted (HTML) text.
 */
public class CMPFormattedText {
    @Nonnull
    private final String text;

    public CMPFormattedText(JSONObject json) {
        text = json.getString("text");
    }

    public static CMPResponseFactory<CMPFormattedText> factory() {
        return body -> new CMPFormattedText(new JSONObject(body));
    }

    @Nonnull
    public String getText() {
        return text;
    }
}
