/*
 * Implements every XTCI call as one HTTP request. Each public method starts from clientParams, or
 * sessionParams when a session is needed, adds its own parameters and hands the map to call. call
 * builds the URL, sends a GET, or a POST when there is an XML body, and shows the URL and both
 * bodies to the two optional callbacks. A non-200 answer becomes an XTCIServiceException through
 * errorOf, and unmarshal turns a successful body into the response class. The only state shared
 * between calls is the pair of callback fields, so calls from several threads do not depend on
 * each other.
 */
package de.brilaro.cewe.xtci.internal;

import de.brilaro.cewe.xtci.XTCI;
import de.brilaro.cewe.xtci.XTCIClientData;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIServerData;
import de.brilaro.cewe.xtci.XTCIServiceException;
import de.brilaro.cewe.xtci.enums.DiscountType;
import de.brilaro.cewe.xtci.enums.KeyaccountsVisibility;
import de.brilaro.cewe.xtci.enums.TransferModel;
import de.brilaro.cewe.xtci.enums.SessionEndMode;
import de.brilaro.cewe.xtci.enums.SessionEndReason;
import de.brilaro.cewe.xtci.model.CouponCampaign;
import de.brilaro.cewe.xtci.model.CouponData;
import de.brilaro.cewe.xtci.model.GenericKeyaccountsResponse;
import de.brilaro.cewe.xtci.model.InnerElementString;
import de.brilaro.cewe.xtci.model.OrderingDetailsResponse;
import de.brilaro.cewe.xtci.model.PricelistResponse;
import de.brilaro.cewe.xtci.model.SessionInfo;
import de.brilaro.cewe.xtci.model.Address;
import de.brilaro.cewe.xtci.model.OrderFamilyCalculationRequest;
import de.brilaro.cewe.xtci.model.OrderFamilyCalculationResponse;
import de.brilaro.cewe.xtci.model.StoreLocation;
import de.brilaro.cewe.xtci.model.StoreLocations;
import de.brilaro.cewe.xtci.model.UserResponse;
import de.brilaro.cewe.xtci.model.order_info.OrderInfoList;
import de.brilaro.xml.serializer.reflection.XMLMarshaller;
import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * XTCI over HTTP: each call is a GET of "&lt;server url&gt;&lt;call&gt;?&lt;client and call
 * parameters&gt;", answered with the XML of the response class. An error answer has a status
 * other than 200 and an {@code <error code=".." message=".."/>} body.
 */
public class XTCIImpl implements XTCI
{
   /**
    * Used for both the connect timeout and the read timeout. The read timeout limits each wait for
    * data, not the whole call, so a call can take longer than 30 seconds in total.
    */
   private static final int TIMEOUT_MILLIS = 30000;

   /**
    * Sees each request url (with a password masked) and each response body, e.g. for logging.
    */
   public interface MessageCallback
   {
      /**
       * For a request, the body is the posted XML, or an empty string for a GET. For a response,
       * it is the answer body decoded as UTF-8, including the bodies of error answers.
       */
      void onMessage(String url, String body);
   }

   /**
    * Logs every message at debug level.
    */
   public static class DEBUG_Log implements MessageCallback
   {
      @Override
      public void onMessage(String url, String body)
      {
         // Uses parameterized logging, so the message is only built when debug logging is enabled.
         LoggerFactory.getLogger(XTCIImpl.class).debug("{}: {}", url, body);
      }
   }

   /**
    * Volatile, so a callback set on one thread is seen by calls running on other threads. call
    * copies each field into a local once, so a concurrent change to null cannot happen between the
    * null check and the use.
    */
   private volatile MessageCallback requestCallback;
   private volatile MessageCallback responseCallback;

   @Override
   public void setRequestCallback(MessageCallback callback)
   {
      // Passing null turns request reporting off.
      requestCallback = callback;
   }

   @Override
   public void setResponseCallback(MessageCallback callback)
   {
      // Passing null turns response reporting off.
      responseCallback = callback;
   }

   @Override
   public OrderingDetailsResponse getOrderingDetails(XTCIServerData server, XTCIClientData client)
         throws XTCIException, XTCIServiceException
   {
      return unmarshal(call(server, "orderingdetails", clientParams(client)), OrderingDetailsResponse.class);
   }

   @Override
   public PricelistResponse getPricelistArtIds(XTCIServerData server, XTCIClientData client,
                                               List<TransferModel> transferModels, List<DiscountType> discountTypes,
                                               List<Integer> articleIds) throws XTCIException, XTCIServiceException
   {
      // Each list is sent as a comma-separated list of ids, for example transfer models [UPLOAD,
      // ON_SITE] become "1,2". An empty list sends the parameter with an empty value instead of
      // leaving it out, and a null list throws a NullPointerException in the loop.
      Map<String, String> params = clientParams(client);
      StringBuilder tm = new StringBuilder();
      for (TransferModel t : transferModels)
      {
         // A comma is added before an item only when the builder already holds text, so the first
         // id has no leading separator.
         tm.append(tm.length() == 0 ? "" : ",").append(t.getId());
      }
      StringBuilder dt = new StringBuilder();
      for (DiscountType t : discountTypes)
      {
         dt.append(dt.length() == 0 ? "" : ",").append(t.getId());
      }
      StringBuilder ids = new StringBuilder();
      for (Integer id : articleIds)
      {
         ids.append(ids.length() == 0 ? "" : ",").append(id);
      }
      params.put("transfer_models", tm.toString());
      params.put("discount_types", dt.toString());
      params.put("articles", ids.toString());
      return unmarshal(call(server, "pricelist", params), PricelistResponse.class);
   }

   @Override
   public GenericKeyaccountsResponse getKeyaccounts(XTCIServerData server, XTCIClientData client, int parentKeyaccount,
                                                    int shippingGroup, String code, KeyaccountsVisibility visibility)
         throws XTCIException, XTCIServiceException
   {
      Map<String, String> params = clientParams(client);
      // The parent keyaccount and the shipping group are always sent; code and visibility are left
      // out when they are null.
      params.put("parent", String.valueOf(parentKeyaccount));
      params.put("shipping_group", String.valueOf(shippingGroup));
      if (code != null)
      {
         params.put("code", code);
      }
      if (visibility != null)
      {
         params.put("visibility", String.valueOf(visibility.getId()));
      }
      return unmarshal(call(server, "keyaccounts", params), GenericKeyaccountsResponse.class);
   }

   @Override
   public XTCIServerData getLoadBalancingServer(XTCIServerData server, XTCIClientData client)
         throws XTCIException, XTCIServiceException
   {
      // The answer's text is read as a server URL and keeps the live flag of the server that was
      // asked. A null result from fromString is turned into an XTCIException instead of being
      // returned.
      InnerElementString url = unmarshal(call(server, "loadbalancing", clientParams(client)), InnerElementString.class);
      XTCIServerData result = XTCIServerData.fromString(url.getValue(), server.isLive());
      if (result == null)
      {
         throw new XTCIException("no server url in load balancing answer: " + url.getValue());
      }
      return result;
   }

   @Override
   public String getKeyaccountUrl(XTCIServerData server, XTCIClientData client, String type)
         throws XTCIException, XTCIServiceException
   {
      Map<String, String> params = clientParams(client);
      params.put("type", type);
      String value = unmarshal(call(server, "url", params), InnerElementString.class).getValue();
      // A missing or empty URL in the answer is returned as null, so callers only need to check
      // for null.
      return value == null || value.isEmpty() ? null : value;
   }

   @Override
   public byte[] getAddressLayouts(XTCIServerData server, XTCIClientData client) throws XTCIException, XTCIServiceException
   {
      // Returns the raw answer bytes without parsing them; the caller has to interpret the layout
      // data.
      return call(server, "addresslayouts", clientParams(client));
   }

   @Override
   public SessionInfo createSession(XTCIServerData server, XTCIClientData client, String pushToken, List<String> sessionArgs)
         throws XTCIException, XTCIServiceException
   {
      Map<String, String> params = clientParams(client);
      if (pushToken != null)
      {
         params.put("push_token", pushToken);
      }
      // The arguments are joined with commas into one parameter, which is left out when the list
      // is null or empty.
      if (sessionArgs != null && !sessionArgs.isEmpty())
      {
         params.put("args", String.join(",", sessionArgs));
      }
      return unmarshal(call(server, "session_create", params), SessionInfo.class);
   }

   @Override
   public SessionInfo login(XTCIServerData server, XTCIClientData client, String session, String login, String password)
         throws XTCIException, XTCIServiceException
   {
      Map<String, String> params = clientParams(client);
      params.put("session", session);
      params.put("login", login);
      // The password goes into the query string. call masks its value in the URL that the
      // callbacks see, but the real request still carries it.
      params.put("password", password);
      return unmarshal(call(server, "session_login", params), SessionInfo.class);
   }

   @Override
   public void endSession(XTCIServerData server, XTCIClientData client, String session, List<SessionEndReason> reasons,
                          SessionEndMode mode, String comment) throws XTCIException, XTCIServiceException
   {
      Map<String, String> params = clientParams(client);
      params.put("session", session);
      // The mode is required, and a null mode throws a NullPointerException. Reasons are sent as a
      // comma-separated list of ids, for example [ORDERED, TIME] becomes "0,6".
      params.put("mode", String.valueOf(mode.getId()));
      if (reasons != null && !reasons.isEmpty())
      {
         StringBuilder sb = new StringBuilder();
         for (SessionEndReason r : reasons)
         {
            sb.append(sb.length() == 0 ? "" : ",").append(r.getId());
         }
         params.put("reasons", sb.toString());
      }
      if (comment != null)
      {
         params.put("comment", comment);
      }
      // The answer body is discarded; the call succeeds whenever the server answers with status
      // 200.
      call(server, "session_end", params);
   }

   @Override
   public void updatePushToken(XTCIServerData server, XTCIClientData client, String session, String pushToken)
         throws XTCIException, XTCIServiceException
   {
      Map<String, String> params = clientParams(client);
      params.put("session", session);
      if (pushToken != null)
      {
         params.put("push_token", pushToken);
      }
      call(server, "session_push_token", params);
   }

   @Override
   public CouponCampaign checkCoupon(XTCIServerData server, XTCIClientData client, String code)
         throws XTCIException, XTCIServiceException
   {
      Map<String, String> params = clientParams(client);
      params.put("code", code);
      return unmarshal(call(server, "coupon_check", params), CouponCampaign.class);
   }

   @Override
   public CouponData getCouponData(XTCIServerData server, XTCIClientData client, String code, CouponCampaign campaign)
         throws XTCIException, XTCIServiceException
   {
      Map<String, String> params = clientParams(client);
      params.put("code", code);
      // The campaign, usually the one returned by checkCoupon, must not be null because only its
      // id is sent.
      params.put("campaign", String.valueOf(campaign.getId()));
      return unmarshal(call(server, "coupon_data", params), CouponData.class);
   }

   @Override
   public UserResponse getUser(XTCIServerData server, XTCIClientData client, String session)
         throws XTCIException, XTCIServiceException
   {
      return unmarshal(call(server, "user", sessionParams(client, session)), UserResponse.class);
   }

   @Override
   public Address getUserAddress(XTCIServerData server, XTCIClientData client, String session, boolean shipping)
         throws XTCIException, XTCIServiceException
   {
      Map<String, String> params = sessionParams(client, session);
      params.put("type", shipping ? "shipping" : "billing");
      // An empty body means the user has no address of this type, so null is returned. Passing an
      // empty body to unmarshal would fail to parse and throw.
      byte[] body = call(server, "user_address", params);
      return body.length == 0 ? null : unmarshal(body, Address.class);
   }

   @Override
   public StoreLocation getLastStore(XTCIServerData server, XTCIClientData client, String session)
         throws XTCIException, XTCIServiceException
   {
      byte[] body = call(server, "user_last_store", sessionParams(client, session));
      // As with getUserAddress, an empty body means no last store and gives null.
      return body.length == 0 ? null : unmarshal(body, StoreLocation.class);
   }

   @Override
   public List<StoreLocation> getStores(XTCIServerData server, XTCIClientData client, boolean printersOnly)
         throws XTCIException, XTCIServiceException
   {
      Map<String, String> params = clientParams(client);
      // Sent as "true" or "false".
      params.put("printers", String.valueOf(printersOnly));
      List<StoreLocation> stores = unmarshal(call(server, "stores", params), StoreLocations.class).getLocations();
      // A response without locations gives a new, modifiable, empty list instead of null.
      return stores == null ? new ArrayList<>() : stores;
   }

   @Override
   public SessionInfo logout(XTCIServerData server, XTCIClientData client, String session)
         throws XTCIException, XTCIServiceException
   {
      return unmarshal(call(server, "session_logout", sessionParams(client, session)), SessionInfo.class);
   }

   @Override
   public void deleteUser(XTCIServerData server, XTCIClientData client, String session)
         throws XTCIException, XTCIServiceException
   {
      call(server, "user_delete", sessionParams(client, session));
   }

   @Override
   public void updateUserAcknowledgePaymentData(XTCIServerData server, XTCIClientData client, String session, boolean acknowledged)
         throws XTCIException, XTCIServiceException
   {
      Map<String, String> params = sessionParams(client, session);
      params.put("acknowledged", String.valueOf(acknowledged));
      call(server, "user_ack_payment_data", params);
   }

   @Override
   public OrderFamilyCalculationResponse calculateOrder(XTCIServerData server, XTCIClientData client, String session,
                                                        OrderFamilyCalculationRequest request) throws XTCIException, XTCIServiceException
   {
      // The request object is serialized to XML and POSTed, with the session parameters in the
      // query string.
      return unmarshal(call(server, "ordercalculation", sessionParams(client, session), requestXml(request)),
            OrderFamilyCalculationResponse.class);
   }

   private static byte[] requestXml(OrderFamilyCalculationRequest request) throws XTCIException
   {
      try
      {
         // The root element name and the fields the marshaller writes under it form the XML the
         // server expects.
         Document d = XMLHelper.createDocument("orderfamilycalculation_request");
         new XMLMarshaller().marshal(d.getDocumentElement(), request);
         // The bytes are UTF-8 to match the charset that call declares in the Content-Type header.
         return XMLHelper.transform(d).getBytes(StandardCharsets.UTF_8);
      }
      catch (Exception e)
      {
         // Any marshalling or transform failure is reported as an XTCIException, the same way
         // network failures are.
         throw new XTCIException("XTCIImpl: cannot write the calculation request", e);
      }
   }

   @Override
   public OrderInfoList getOrderInfo(XTCIServerData server, XTCIClientData client, String session, String orderId)
         throws XTCIException, XTCIServiceException
   {
      Map<String, String> params = sessionParams(client, session);
      params.put("order", orderId);
      return unmarshal(call(server, "orderinfo", params), OrderInfoList.class);
   }

   @Override
   public String uploadOrderData(XTCIServerData server, XTCIClientData client, String session, byte[] data)
         throws XTCIException, XTCIServiceException
   {
      // Returns the text of the answer's single element.
      return unmarshal(call(server, "order_upload", sessionParams(client, session), data), InnerElementString.class).getValue();
   }

   @Override
   public List<String> placeOrder(XTCIServerData server, XTCIClientData client, String session, OrderFamilyCalculationRequest request,
                                  Map<Integer, String> uploads, int paymentMethod) throws XTCIException, XTCIServiceException
   {
      Map<String, String> params = sessionParams(client, session);
      StringBuilder sb = new StringBuilder();
      // Each upload is written as "key:value" and the entries are joined with commas in the map's
      // iteration order, for example {1:"a", 2:"b"} becomes "1:a,2:b". An empty map sends an empty
      // value.
      for (Map.Entry<Integer, String> e : uploads.entrySet())
      {
         sb.append(sb.length() == 0 ? "" : ",").append(e.getKey()).append(':').append(e.getValue());
      }
      params.put("uploads", sb.toString());
      params.put("paymethod", String.valueOf(paymentMethod));
      String ids = unmarshal(call(server, "order_place", params, requestXml(request)), InnerElementString.class).getValue();
      // The answer is split on commas, so "A,B" gives [A, B]. An empty or missing answer gives an
      // immutable empty list, and Arrays.asList returns a fixed-size list.
      return ids == null || ids.isEmpty() ? java.util.Collections.<String>emptyList() : java.util.Arrays.asList(ids.split(","));
   }

   @Override
   public void updateUser(XTCIServerData server, XTCIClientData client, String session, Map<String, String> fields)
         throws XTCIException, XTCIServiceException
   {
      Map<String, String> params = sessionParams(client, session);
      // The fields are added after the session parameters, so a field with the same name, such as
      // "session" or "keyaccount", replaces the value set earlier.
      params.putAll(fields);
      call(server, "user_update", params);
   }

   private static Map<String, String> sessionParams(XTCIClientData client, String session)
   {
      Map<String, String> params = clientParams(client);
      // The session is added after the client parameters, so it comes last in the query string.
      params.put("session", session);
      return params;
   }

   private static Map<String, String> clientParams(XTCIClientData client)
   {
      // A LinkedHashMap keeps insertion order, so the query string lists the parameters in a fixed
      // order, starting with keyaccount.
      Map<String, String> params = new LinkedHashMap<>();
      // The keyaccount is always sent; each of the following parameters is left out when its value
      // is null.
      params.put("keyaccount", String.valueOf(client.getKeyaccountId()));
      if (client.getLocale() != null)
      {
         params.put("locale", client.getLocale().toString());
      }
      if (client.getInputSource() != null)
      {
         params.put("input_source", String.valueOf(client.getInputSource().getId()));
      }
      if (client.getClientId() != null)
      {
         params.put("client_id", client.getClientId());
      }
      if (client.getClientVersion() != null)
      {
         params.put("client_version", client.getClientVersion());
      }
      return params;
   }

   /**
    * Sends one call and returns the body of a successful answer.
    */
   byte[] call(XTCIServerData server, String name, Map<String, String> params) throws XTCIException, XTCIServiceException
   {
      return call(server, name, params, null);
   }

   /**
    * Sends one call, POSTing the given XML body (GET when it is null), and returns the body of a
    * successful answer.
    */
   byte[] call(XTCIServerData server, String name, Map<String, String> params, byte[] post) throws XTCIException, XTCIServiceException
   {
      // The call name is appended directly to the server URL string, so that URL must already end
      // where a call name belongs, for example with a slash. The parameters follow after "?".
      String url = server.getUrl().toString() + name + "?" + encode(params);
      // the callbacks see the url with the password's value masked
      String shown = url.replaceAll("([?&]password=)[^&]*", "$1***");
      // Reading the volatile field once keeps the null check and the call on the same callback.
      MessageCallback req = requestCallback;
      if (req != null)
      {
         // For a GET, the callback receives an empty string as the body.
         req.onMessage(shown, post == null ? "" : new String(post, StandardCharsets.UTF_8));
      }
      HttpURLConnection con = null;
      try
      {
         con = (HttpURLConnection) new URL(url).openConnection();
         con.setConnectTimeout(TIMEOUT_MILLIS);
         con.setReadTimeout(TIMEOUT_MILLIS);
         // The body has to be written before getResponseCode, because getResponseCode sends the
         // request and reads the answer.
         if (post != null)
         {
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/xml; charset=UTF-8");
            try (java.io.OutputStream out = con.getOutputStream())
            {
               out.write(post);
            }
         }
         int status = con.getResponseCode();
         // For a status other than 200, the body comes from the error stream, which can be null.
         // In that case, the body is empty.
         InputStream in = status == HttpURLConnection.HTTP_OK ? con.getInputStream() : con.getErrorStream();
         byte[] body;
         if (in == null)
         {
            body = new byte[0];
         }
         else
         {
            // try-with-resources closes the stream even when reading fails.
            try (InputStream stream = in)
            {
               body = stream.readAllBytes();
            }
         }
         MessageCallback resp = responseCallback;
         if (resp != null)
         {
            // Runs before the status is checked, so error answers reach the callback as well.
            resp.onMessage(shown, new String(body, StandardCharsets.UTF_8));
         }
         if (status != HttpURLConnection.HTTP_OK)
         {
            // errorOf builds the exception from the body already read, so the error document is
            // parsed only once.
            throw errorOf(status, body);
         }
         return body;
      }
      catch (IOException e)
      {
         // Connect failures, timeouts and read errors are all reported as XTCIException with the
         // name of the call.
         throw new XTCIException("XTCIImpl: call " + name + " failed", e);
      }
      finally
      {
         if (con != null)
         {
            // Runs on every path, including when an exception is thrown, and releases the
            // connection.
            con.disconnect();
         }
      }
   }

   private static XTCIServiceException errorOf(int status, byte[] body)
   {
      try
      {
         // Parsing fails for a body that is empty or not XML. The catch then leads to the
         // status-based exception.
         Element e = XMLHelper.load(new ByteArrayInputStream(body)).getDocumentElement();
         if ("error".equals(e.getTagName()) && e.hasAttribute("code"))
         {
            Element details = null;
            // The first child element of the error element becomes the details. Text and other
            // non-element nodes are skipped, and the loop stops as soon as details is set.
            for (org.w3c.dom.Node n = e.getFirstChild(); n != null && details == null; n = n.getNextSibling())
            {
               if (n instanceof Element)
               {
                  details = (Element) n;
               }
            }
            // A code that is not a number throws a NumberFormatException here, which is also
            // caught. Such an answer is therefore reported by its HTTP status.
            return new XTCIServiceException(Integer.parseInt(e.getAttribute("code")), e.getAttribute("message"),
                  e.hasAttribute("coupon") ? e.getAttribute("coupon") : null, details);
         }
      }
      catch (Exception ignored)
      {
         // no error document: report the http status
      }
      // The code is the negated HTTP status, for example 502 with a plain-text body gives code
      // -502 and the message "http status 502".
      return new XTCIServiceException(-status, "http status " + status);
   }

   private static <T> T unmarshal(byte[] body, Class<T> type) throws XTCIException
   {
      try
      {
         // The root element is unmarshalled into the requested type. An empty or malformed body
         // fails to parse and becomes an XTCIException naming the type.
         Document d = XMLHelper.load(new ByteArrayInputStream(body));
         return new XMLUnmarshaller().unmarshal(d.getDocumentElement(), type);
      }
      catch (Exception e)
      {
         throw new XTCIException("XTCIImpl: cannot read " + type.getSimpleName(), e);
      }
   }

   private static String encode(Map<String, String> params)
   {
      StringBuilder sb = new StringBuilder();
      try
      {
         for (Map.Entry<String, String> e : params.entrySet())
         {
            if (sb.length() > 0)
            {
               sb.append('&');
            }
            // Keys and values are form-encoded, so a space becomes "+" and "&" or "=" inside a
            // value cannot split the query. A null value throws a NullPointerException.
            sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
         }
      }
      catch (UnsupportedEncodingException e)
      {
         // UTF-8 is always supported by the Java platform, so this branch is not reached in
         // practice.
         throw new IllegalStateException(e);
      }
      return sb.toString();
   }
}
