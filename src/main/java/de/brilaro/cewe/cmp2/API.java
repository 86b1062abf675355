package de.brilaro.cewe.cmp2;

import de.brilaro.cewe.cmp2.account.AccountEndpoint;
import de.brilaro.cewe.cmp2.account.session.CMPSession;
import de.brilaro.cewe.cmp2.errors.APIError;
import de.brilaro.cewe.cmp2.photoAlbums.PhotoAlbumsEndpoint;
import de.brilaro.cewe.cmp2.photoEvents.PhotoEventsEndpoint;
import de.brilaro.cewe.cmp2.photos.PhotosEndpoint;
import de.brilaro.cewe.cmp2.projects.CMPProject;
import de.brilaro.cewe.cmp2.projects.ProjectsEndpoint;
import de.brilaro.cewe.cmp2.system.SystemEndpoint;
import de.brilaro.cewe.cmp2.textResources.TextResourcesEndpoint;
import de.brilaro.cewe.cmp2.tradingPartners.TradingPartnersEndpoint;
import de.brilaro.core.concurrent.ReferenceMap;
import de.brilaro.core.json.JSONException;
import de.brilaro.ds.cmp.JSONObjectWithSupportInfos;
import de.brilaro.httpclient.HTTPErr;
import de.brilaro.httpclient.HTTPRequest;
import de.brilaro.httpclient.HTTPRequestBuilder;
import de.brilaro.httpclient.HTTPResponse;
import de.brilaro.httpclient.Method;
import de.brilaro.httpclient.URLBuilder;

import hirondelle.date4j.DateTime;

import java.io.IOException;
import java.io.InputStream;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import std.Err;
import std.ExceptionalFunction;
import std.None;
import std.Result;
import std.datasource.DSErr;

/**
 * The entry point in the API.
 * Here you can store reusable settings and configurations.
 */
public class API {

  /**
   * Fixed zone used to turn the MISSING_TIMESTAMP_DEFAULT date into milliseconds, so the value
   * does not depend on the device's time zone.
   */
  public static final TimeZone UTC = TimeZone.getTimeZone("UTC");

  private final String HEADER_APIACCESSKEY = "apiAccessKey";
  private final String HEADER_CLIENTVERSION = "clientVersion";
  public final String HEADER_LOCKID = "lockId";
  //will be computed and cached
  @Nullable
  private String discoveredUri = null;

  //constant values
  @Nonnull
  private String apiKey;
  @Nonnull
  private String clientVersion;
  @Nonnull
  private String discoveryUrl;
  //the http client
  private Client client;
  //the session about the customer
  @Nullable
  private CMPSession session = null;


  public final AccountEndpoint account = new AccountEndpoint(this, null, "account");
  public final PhotoAlbumsEndpoint photoAlbums = new PhotoAlbumsEndpoint(this, null, "photoAlbums");
  public final PhotoEventsEndpoint photoEvents = new PhotoEventsEndpoint(this, null, "photoEvents");
  public final PhotosEndpoint photos = new PhotosEndpoint(this, null, "photos");
  public final ProjectsEndpoint projects = new ProjectsEndpoint(this, null, "projects");
  public final TextResourcesEndpoint textResources = new TextResourcesEndpoint(this, null, "textResources");
  public final TradingPartnersEndpoint tradingPartners = new TradingPartnersEndpoint(this, null, "tradingPartners");
  public final SystemEndpoint system = new SystemEndpoint(this, null, "system");


  /**
   * Static, so it applies to every API instance. When set, it wins over both the discovered URL
   * and overrideServiceUrl, and no discovery request is made.
   */
  public static String apiURLOverride;


  /**
   * The copy gets its own Client and a CMPSession rebuilt from the raw JSON, so replacing or
   * changing either on the copy does not touch the source. The discovered URL is carried over, so
   * the copy skips discovery.
   */
  public API(@Nonnull API api) {
    apiKey = api.apiKey;
    clientVersion = api.clientVersion;
    discoveredUri = api.discoveredUri;
    discoveryUrl = api.discoveryUrl;
    client = api.client != null ? new Client(api.client) : null;
    session = api.session != null ? new CMPSession(api.session.getRawJSON()) : null;
  }

  public API(@Nonnull String apikey, @Nonnull String clientVersion, @Nullable String discoveryUrl) {
    this.apiKey = apikey;
    this.clientVersion = clientVersion;
    // A null discovery URL falls back to the built-in default endpoint.
    this.discoveryUrl = discoveryUrl == null ? "https://printservice.example/discovery/discover" : discoveryUrl;
  }

  public API(@Nonnull String apikey, @Nonnull String clientVersion) {
    this(apikey, clientVersion, null);

  }

  /**
   * The session that has been established.
   * Can be null if not yet established.
   * @return the session or null
   */
  public @Nullable CMPSession getSession() {
    return session;
  }

  /**
   * Sets the session for this API.
   * @param session the session to set or null if to be entered in a not authenticated state
   */
  public void setSession(@Nullable CMPSession session) {
    this.session = session;
  }

  /**
   * Prepares a request with main information (clientVersion, apiKey) and content type = json.
   * @return the prepared request.
   */
  public @Nonnull HTTPRequestBuilder getServiceRequest() {
    return getServiceRequest(true);
  }

  /**
   * Prepares a request with default headers.
   * @param accept true to accept JSON and compressed responses
   * @return the prepared request.
   */
  public @Nonnull HTTPRequestBuilder getServiceRequest(boolean accept) {
    HTTPRequestBuilder res = new HTTPRequestBuilder();
    res.putHeader(HEADER_APIACCESSKEY, apiKey);
    res.putHeader(HEADER_CLIENTVERSION, clientVersion);
    if(accept) {
      res.putHeader("Accept", "application/json");
      res.putHeader("Accept-Encoding", "gzip", "deflate");
    }
    // Each request gets 30 seconds to connect and 30 seconds per read or write, and the timeouts
    // are enforced.
    res.setConnectionTimeout(30, TimeUnit.SECONDS);
    res.setReadWriteTimeout(30, TimeUnit.SECONDS);
    res.setForceTimeout(true);
    return res;
  }
  /**
   * Prepares a request with default headers for an authenticated service call.
   * @return the prepared request builder or an error (non authenticated, thus a cldId is missing)
   */
  public Result<HTTPRequestBuilder, Err> getAuthenticatedServiceRequest() {
    return getAuthenticatedServiceRequest(true);
  }

  /**
   * Prepares a request with default headers for an authenticated service call.
   * @param accept true to accept JSON and compressed responses
   * @return the prepared request builder or an error (non authenticated, thus a cldId is missing)
   */
  public Result<HTTPRequestBuilder, Err> getAuthenticatedServiceRequest(boolean accept) {
    HTTPRequestBuilder builder = getServiceRequest(accept);
    // The field is read once, so the check and the header below use the same session even if
    // setSession runs in between.
    CMPSession s = session;
    // An empty cldId counts the same as having no session. The caller gets UNAUTHORIZED and the
    // prepared builder is dropped.
    if (s == null || s.getSession().getCldId().isEmpty()) {
      JSONObjectWithSupportInfos supInfos = new JSONObjectWithSupportInfos();
      supInfos.putSupportInfo("Info", "cldId is nil or empty.");
      return Result.err(new APIError(APIError.Cause.UNAUTHORIZED, supInfos));
    }
    builder.putHeader("cldId", s.getSession().getCldId());

    return Result.ok(builder);
  }


  /**
   * Get a url to use for a service call.
   * If resetDiscovery is true, the discovery response will be delivered from the endpoint, otherwise the cached url is returned.
   * This result has then to be enriched further with endpoints and GET parameters.
   * @param resetDiscovery true to request a new discovery url or false to return the discovered value
   * @return the url or an error response if not available
   */
  public synchronized Result<URLBuilder, Err> getServiceURL(boolean resetDiscovery) {
    // Clearing the cache only forces a new discovery when apiURLOverride is null, because the
    // override is checked first.
    if (resetDiscovery) {
      discoveredUri = null;
    }
    return getServiceURL();

  }

  /**
   * Returns the overridden url, the cached discovered url or fetches it from the discovery endpoint.
   * @return the url or an error if not available
   */
  public synchronized Result<URLBuilder, Err> getServiceURL() {
    // Precedence is static override, then cached URL, then a network lookup. Only the last one
    // costs a request.
    if(API.apiURLOverride != null){
      return Result.ok(new URLBuilder(API.apiURLOverride));
    }

    if (discoveredUri != null) {
      return Result.ok(new URLBuilder(discoveredUri));
    }

    URLBuilder url = new URLBuilder(discoveryUrl);
    url.addQuery("apiVersionHint", "2.0");

    // Discovery uses only the apiKey and clientVersion headers, so it works before a session
    // exists.
    HTTPRequest discoveryReq = getServiceRequest()
            .setURL(url.buildURL())
            .setMethod(Method.GET)
            .prepare();
    Result<CMPDiscovery, Err> discovery = getResponseObject(discoveryReq, CMPDiscovery.factory());

    // On failure nothing is cached, so the next call tries discovery again.
    if (discovery.hasErr()) {
      return Result.castErr(discovery);
    }

    // Cached until reset or overridden. Because the method is synchronized, concurrent callers
    // wait instead of running discovery twice.
    discoveredUri = discovery.get().getUrl();
    return Result.ok(new URLBuilder(discoveredUri));
  }

  /**
   * Return an url builder for an authenticated call.
   * The discovered service url will be enriched with the session id (cldId) and the client version as query parameters.
   * @return the url or an error if not available
   */
  public synchronized Result<URLBuilder, Err> getAuthenticatedServiceURL() {
    // A discovery error is returned before the session is checked, so a missing session can be
    // hidden behind a network error.
    Result<URLBuilder, Err> urlBuilderResult = getServiceURL();

    if (urlBuilderResult.hasErr()) {
      return Result.castErr(urlBuilderResult);
    }

    URLBuilder urlBuilder = urlBuilderResult.get();

    CMPSession s = session;
    if (s == null || s.getSession().getCldId().isEmpty()) {
      JSONObjectWithSupportInfos supInfos = new JSONObjectWithSupportInfos();
      supInfos.putSupportInfo("Info", "cldId is nil or empty.");
      return Result.err(new APIError(APIError.Cause.UNAUTHORIZED, supInfos));
    } else {
      urlBuilder.addQuery("cldId", s.getSession().getCldId());
    }

    // Unlike getAuthenticatedServiceRequest, this variant sends clientVersion as a query parameter
    // as well.
    urlBuilder.addQuery("clientVersion", clientVersion);

    return Result.ok(urlBuilder);
  }

  /**
   * Takes the http response, inspects it by the default properties and maps it a success which leads to an object using the given factory
   * or to an error.
   * @param req the request to execute
   * @param instanceFactory the factory to create the next result type
   * @return the result
   */
  public <T> Result<T, Err> getResponseObject(HTTPRequest req, CMPResponseFactory<T> instanceFactory) {
    // Steps run in order: transport errors, then HTTP status mapping, then body parsing. Only a
    // successful status reaches the factory.
    Result<HTTPResponse<String>, HTTPErr> resp = HTTPRequestBuilder.asText(req);
    if (resp.hasErr()) {
      return Result.castErr(resp);
    }


    HTTPResponse<String> httpResponse = resp.get();
    Result<None, APIError> mappedResponse = APIError.mapResponseError(httpResponse);
    if (mappedResponse.hasErr()) {
      return Result.castErr(mappedResponse);
    }

    // A missing body and an unparsable body both end as UNEXPECTED_JSON. Only the parse failure
    // carries the exception.
    if (httpResponse.getResponseContent().isPresent()) {
      String jsonString = httpResponse.getResponseContent().get();
      try {
        T obj = instanceFactory.instance(jsonString);
        return Result.ok(obj);
      } catch (JSONException e) {
        return Result.err(new APIError(APIError.Cause.UNEXPECTED_JSON, e, APIError.getSupportInfos(httpResponse)));
      }
    }
    return Result.err(new APIError(APIError.Cause.UNEXPECTED_JSON, APIError.getSupportInfos(httpResponse)));
  }

  /**
   * Executes the request and maps the response stream with the given function.
   * @param httpRequest the request to execute
   * @param IOSupplier the function reading the response stream
   * @return the result
   */
  public <Res> Result<Res, Err> getResponseObject(HTTPRequest httpRequest, ExceptionalFunction<Result<Res, Err>, InputStream, IOException> IOSupplier) {
    // The supplier reads the stream inside execute, so the body is consumed before the status is
    // checked. Its Result becomes the response content.
    Result res = httpRequest.execute((response, stream) -> IOSupplier.apply(stream));
    if (res.hasErr()) {
      return Result.castErr(res);
    }
    HTTPResponse<Result<Res, Err>> httpResponse = (HTTPResponse<Result<Res, Err>>) res.get();
    // An error status replaces whatever the supplier produced, even if it succeeded.
    Result<None, APIError> mappedResponse = APIError.mapResponseError(httpResponse);
    if (mappedResponse.hasErr()) {
      return Result.castErr(mappedResponse);
    }

    // A response without content maps to DSErr NoData.
    return httpResponse.getResponseContent().getOrDefault(() -> Result.err(new DSErr(DSErr.DSErrType.NoData)));
  }

  /**
   * Sets/replaces the client.
   * @param client the client to use
   */
  public void setClient(Client client) {
    this.client = client;
  }

  /**
   * Reads and returns the http client instance
   * @return the client or null
   */
  public Client getClient() {
    return client;
  }

  /**
   * Overrides the discovered endpoint.
   * For example, use the local host here.
   * Set to null, to enforce a discovery.
   * @param uri the URI to define to use as service url
   */
  public void overrideServiceUrl(@Nullable String uri) {
    // Sets the cached URL directly. A later getServiceURL(true) discards it, and the static
    // apiURLOverride still takes precedence.
    discoveredUri = uri;
  }

  /**
   * Static, so it is shared by all API instances.
   */
  public static final ReferenceMap<String, CMPProject> projectReferences = new ReferenceMap<>();
  /**
   * Sentinel for a missing timestamp: midnight UTC at the start of year 1, far before the epoch,
   * so the value is negative.
   */
  public static final long MISSING_TIMESTAMP_DEFAULT = DateTime.forDateOnly(1, 1, 1).getMilliseconds(UTC);

}
