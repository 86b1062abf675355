package de.brilaro.cewe.cart;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The answer of a payment provider's web form: the address it returned to and its parameters.
 */
public class ProviderResponse {
	private final String              mUrl;
	private final Map<String, String> mParameters;

	public ProviderResponse(String url, Map<String, String> parameters) {
		mUrl = url;
		mParameters = Collections.unmodifiableMap(new LinkedHashMap<>(parameters));
	}

	public String getUrl() {
		return mUrl;
	}

	public Map<String, String> getParameters() {
		return mParameters;
	}
}
