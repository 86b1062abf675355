/*
 * Fetches the design categories for an article from the online asset service and caches them.
 * getDesignCategories builds a cache token for the article, then lets TimedCache return a stored
 * list or run fetchDesignCategories. That fetch finds the article's product type, builds the
 * categories URL and sends a GET through handleJSONArray. It then turns each JSON element into a
 * DesignCategory. checkCode maps HTTP status codes to DSErr kinds, and transport failures become
 * ChannelError.
 */
package de.brilaro.cewe.applib.core.utils;

import de.brilaro.cewe.applib.core.dlc.DLCManagerFactory;
import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;
import de.brilaro.core.lang.Objects;
import de.brilaro.ds.onlineassets.CWClient;
import de.brilaro.ds.onlineassets.DataSourceOnlineAssets;
import de.brilaro.ds.onlineassets.DataSourceOnlineAssetsTransaction;
import de.brilaro.ds.onlineassets.StyleV2SupportedFeatures;
import de.brilaro.httpclient.HTTPErr;
import de.brilaro.httpclient.HTTPRequest;
import de.brilaro.httpclient.HTTPRequestBuilder;
import de.brilaro.httpclient.HTTPResponse;
import de.brilaro.httpclient.URLBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import std.Result;
import std.annotations.NotInMain;
import std.datasource.DSErr;

public class UtilDesignCategories {
	/**
	 * Cache and fetch failures come back as an Err result. A RuntimeException whose stack trace
	 * mentions "state UNKOWN", spelled as in the code, is turned into InterruptedException. Other
	 * runtime exceptions are rethrown after Interrupt.rethrow has handled them.
	 */
	@NotInMain
	public static Result<List<DesignCategory>, DSErr> getDesignCategories(UIController ctrl,
																				   int articleId) throws
			InterruptedException {


		try {
			CWClient client = DLCManagerFactory.createCWClient(ctrl);

			TimedCache.Token catcache;
			// Entries are keyed per article. The key account joined with the language is stored as
			// the token's authentication string. The expiry is 7 × 24 × 3,600,000 = 604,800,000
			// ms.
			catcache = new TimedCache.Token("persistent:DesignCategories/" + articleId, client.getKeyaccount() + client.getLanguage(), 7 * 24 * 3600000L); //7 days

			CWMConfiguration cfg = ctrl.getCEWE().getModule(CWMConfiguration.class);
			// When a DLP server is configured, the authentication string gets a "TESTSERVER"
			// suffix and the expiry drops to 60,000 ms.
			if(cfg.getPhotoworldConfiguration().getDlpServer() != null){
				catcache.authentication = catcache.authentication + "TESTSERVER";
				catcache.expiresInMillis = 60 * 1000L; //on testserver every minute as something new could come up
			}

			try {
				return TimedCache.loadOrFetchResult(ctrl, catcache, () -> {
					return fetchDesignCategories(ctrl, client, articleId);
				});
			} catch (InterruptedException e) {
				// Sets the interrupt flag again, because the exception is swallowed into a Result
				// and callers could not otherwise see the interrupt.
				Thread.currentThread().interrupt();
				return Result.err(DSErr.auto(e));
			} catch (ExecutionException e) {
				return Result.err(DSErr.auto(e));
			}
		} catch (RuntimeException e) {
			Interrupt.rethrow(e);

			if (Objects.traceContainsMessage(e, "state UNKOWN")) {
				throw new InterruptedException();
			}
			throw e;
		}

	}

	@NotInMain
	private static Result<List<DesignCategory>, DSErr> fetchDesignCategories(UIController ctrl, CWClient client, int
			articleId) {
		// With articleId 0 no article lookup happens, so both "type" and "product" are derived
		// from the empty string.
		String product = "";
		if (articleId != 0) {
			CWMResources resources = ctrl.getCEWE().getModule(CWMResources.class);
			try {
				// An unknown article returns ResourceNotFound before any request is sent.
				product = resources.getFactory().getArticleProvider().getArticleById(articleId).getType();
			} catch (EntityNotFoundException e) {
				return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "Article not found"));
			}

		}
		// The client's alternate API link takes precedence. Only when it is null is the global API
		// URL used, and a failure to get that URL is returned unchanged.
		String endpoint = client.getAlternateApiLink();
		if (endpoint == null) {
			Result<String, DSErr> endpointRes = DataSourceOnlineAssets.getApiURL();
			if (!endpointRes.isOk()) {
				return Result.err(endpointRes.getErr());
			}
			endpoint = endpointRes.get();
		}

		URLBuilder caturl = new URLBuilder(endpoint).addPath("categories")
				.addQuery("type", DataSourceOnlineAssetsTransaction.getTypeForProductType(product))
				.addQuery("clientid", client.getClientId())
				.addQuery("version", client.getVersion())
				.addQuery("language", client.getLanguage())
				.addQuery("keyaccount", client.getKeyaccount())
				.addQuery("product", product);
		// The check ignores case, so "ALB…" and "alb…" both add the supportedFeatures query.
		if (product.toLowerCase().startsWith("alb")) {
			caturl.addQuery("supportedFeatures", StyleV2SupportedFeatures.getStyleV2FeatureFilter());
		}

		Result<JSONArray, DSErr> catObjRes = handleJSONArray(new HTTPRequestBuilder()
				.setURL(caturl)
				.setMethod("GET")
				.prepare());

		if (catObjRes.hasErr()) {
			return Result.err(catObjRes.getErr());
		}

		JSONArray catObj = catObjRes.get();

		List<DesignCategory> categories = new ArrayList<>();

		// Each element is cast to JSONObject, so a non-object element throws ClassCastException.
		// An empty array yields an empty list.
		for (int i = 0; i < catObj.length(); i++) {
			JSONObject jsc = (JSONObject) catObj.get(i);

			categories.add(new DesignCategory(jsc, product));
		}


		return Result.ok(categories);
	}

	private static Result<JSONArray, DSErr> handleJSONArray(HTTPRequest request) {
		return handleJSONArray(HTTPRequestBuilder.asText(request));
	}

	/**
	 * The status check runs before parsing. An empty body yields an empty array instead of a parse
	 * error.
	 */
	private static Result<JSONArray, DSErr> handleJSONArray(Result<HTTPResponse<String>, HTTPErr> closeRes) {
		if (closeRes.isOk()) {
			HTTPResponse<String> content = closeRes.get();

			DSErr checkError = checkCode(content);
			if (checkError != null) {
				return Result.err(checkError);
			}

			JSONArray answer = new JSONArray();
			if (!content.getResponseContent().get().equals("")) {
				answer = new JSONArray(content.getResponseContent().get());
			}

			return Result.ok(answer);
		}

		return Result.err(new DSErr(DSErr.DSErrType.ChannelError, closeRes.getErr()));
	}

	/**
	 * Returns null only for 200 and 201. For example, 503 gives ServiceUnavailable, and an
	 * unlisted code such as 302 falls to ChannelError.
	 */
	private static DSErr checkCode(HTTPResponse<?> httpResponse) {
		switch (httpResponse.getCode()) {
			case 200:
			case 201:
				return null;
			case 400:
			case 405:
			case 411:
			case 412:
				return new DSErr(DSErr.DSErrType.ProtocolError, httpResponse.toString());
			case 401:
				return new DSErr(DSErr.DSErrType.AuthenticationDenied, httpResponse.toString());
			case 404:
				return new DSErr(DSErr.DSErrType.ResourceNotFound, httpResponse.toString());
			case 500:
			case 503:
				return new DSErr(DSErr.DSErrType.ServiceUnavailable, httpResponse.toString());
			default:
				return new DSErr(DSErr.DSErrType.ChannelError, httpResponse.toString());
		}
	}
}
