package de.brilaro.cewe.cmp2;

import de.brilaro.core.json.JSONException;

/**
 * Turns the text body of a successful response into the result object.
 */
public interface CMPResponseFactory<T> {
    T instance(String body) throws JSONException;
}
