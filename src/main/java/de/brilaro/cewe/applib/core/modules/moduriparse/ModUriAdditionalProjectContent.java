/*
 * Parses a JSON object that holds a style string and a pages array into a style and an array of
 * JSONPageDefinition, then logs everything it read. Each page object is wrapped together with its
 * zero-based position in the array. getString and getJSONArray throw JSONException when a key is
 * missing or has the wrong type, so construction fails instead of leaving a field unset. getPages
 * returns the internal array itself, so changes made through it alter this object.
 */
package de.brilaro.cewe.applib.core.modules.moduriparse;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class for additional
 * project content from ModUri
 *
 */
public class ModUriAdditionalProjectContent
{
    private String                style;
    private JSONPageDefinition[]  pages;


    public ModUriAdditionalProjectContent(String json) throws JSONException
    {
        final JSONObject obj = new JSONObject(json);

        style = obj.getString("style");

        final JSONArray pagesObj = obj.getJSONArray("pages");
        pages = new JSONPageDefinition[pagesObj.length()];
        for(int i = 0; i < pagesObj.length(); i++)
            {
                // The loop index is passed as the page position: the first entry of pages gets 0,
                // the third gets 2.
                pages[i] = new JSONPageDefinition(pagesObj.getJSONObject(i), i);
            }

        printValues();
    }

    public String getStyle()
    {
        return style;
    }

    public JSONPageDefinition[] getPages()
    {
        return pages;
    }

    /**
     * Runs at the end of the constructor, after both fields have been assigned, and only writes to
     * the Android log.
     */
    private void printValues()
    {
        if (style != null)
            {
                Log.i(getClass().getSimpleName(), "ModUriStyle: " + style);
            }

        if (pages != null)
            {
                for (JSONPageDefinition pageData : pages)
                    {
                        if (pageData != null)
                            {
                                Log.i(getClass().getSimpleName(), "ModUriPageData: " + pageData.getPageNr() + " " + pageData.getTemplate() + " " + pageData.getBackground());

                                // getTexts and getImages are iterated without null checks, so both
                                // must return non-null iterables for every page.
                                for (String text : pageData.getTexts())
                                    {
                                        Log.i(getClass().getSimpleName(), "ModUriText for page " + pageData.getPageNr() + ": " + text);
                                    }

                                for (String image : pageData.getImages())
                                    {
                                        Log.i(getClass().getSimpleName(), "ModUriImage for page " + pageData.getPageNr() + ": " + image);
                                    }
                            }
                    }
            }
    }
}
