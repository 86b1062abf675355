package de.brilaro.httpclient;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the body of a response (of any status) into the response's content.
 */
public interface HttpResponseStreamConsumer<T> {
	T consume(HTTPResponse<?> response, InputStream in) throws IOException;
}
