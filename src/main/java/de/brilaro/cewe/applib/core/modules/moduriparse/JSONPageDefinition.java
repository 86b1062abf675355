package de.brilaro.cewe.applib.core.modules.moduriparse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the additional project content from ModUri: the layout template, the background and
 * the texts and images to place, e.g. {"template":"t1","background":"b1","texts":["Hello"],
 * "images":["http://..."]}. Every key is optional.
 */
public class JSONPageDefinition
{
    private final int          pageNr;
    private final String       template;
    private final String       background;
    private final List<String> texts;
    private final List<String> images;

    /**
     * @param pageNr the position of the page in the content's page list
     */
    public JSONPageDefinition(JSONObject obj, int pageNr) throws JSONException
    {
        this.pageNr = pageNr;
        template = obj.has("template") ? obj.getString("template") : null;
        background = obj.has("background") ? obj.getString("background") : null;
        texts = strings(obj.optJSONArray("texts"));
        images = strings(obj.optJSONArray("images"));
    }

    private static List<String> strings(JSONArray arr) throws JSONException
    {
        List<String> res = new ArrayList<>();
        if (arr != null)
            {
                for (int i = 0; i < arr.length(); i++)
                    {
                        res.add(arr.getString(i));
                    }
            }
        return res;
    }

    public int getPageNr()
    {
        return pageNr;
    }

    public String getTemplate()
    {
        return template;
    }

    public String getBackground()
    {
        return background;
    }

    public List<String> getTexts()
    {
        return texts;
    }

    public List<String> getImages()
    {
        return images;
    }
}
