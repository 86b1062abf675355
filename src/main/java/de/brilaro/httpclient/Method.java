package de.brilaro.httpclient;

/**
 * HTTP request methods.
 */
public enum Method {
	GET, HEAD, POST, PUT, DELETE, OPTIONS
}
