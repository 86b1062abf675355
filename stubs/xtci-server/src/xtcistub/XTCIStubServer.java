// Stand-in for the XTCI order server (which can't be had here): a small local HTTP server on localhost answering the XTCI calls of the app's client from its own catalogue.
package xtcistub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Answers GET /xtci/&lt;call&gt;?keyaccount=..&amp;locale=..&amp;input_source=..[&amp;call parameters]
 * with XML: orderingdetails, pricelist, keyaccounts, loadbalancing, url, addresslayouts (a zip),
 * session_create/login/logout/end/push_token, coupon_check, coupon_data, user, user_address, user_last_store,
 * user_delete, user_ack_payment_data, user_update, orderinfo, stores (printers=true: with a photo machine), (POST of the request XML) ordercalculation and
 * order_place, and (POST of a project's data) order_upload.
 * Errors: status 4xx with {@code <error code=".." message=".."/>}.
 * <p>
 * Start: {@code java xtcistub.XTCIStubServer [port]} (default port 8765, or the system property
 * xtci.stub.port); the app's client finds it through the system property
 * xtci.server.url=http://localhost:&lt;port&gt;/xtci/.
 */
public class XTCIStubServer
{
   public static final int DEFAULT_PORT = 8765;

   /**
    * An article of the catalogue: id, shipping group, name, price in cent (mail order, mobile app),
    * size in mm and the days it takes to ship (min, max).
    */
   static final class Article
   {
      final int id;
      final int group;
      final String name;
      final int price;
      final int width;
      final int height;
      final int minDays;
      final int maxDays;

      Article(int id, int group, String name, int price, int width, int height, int minDays, int maxDays)
      {
         this.id = id;
         this.group = group;
         this.name = name;
         this.price = price;
         this.width = width;
         this.height = height;
         this.minDays = minDays;
         this.maxDays = maxDays;
      }
   }

   /**
    * A customer: password, consents, billing and shipping address (first name, last name, street,
    * zip, city, iso country), the id of the store they last ordered at (0: none) and their orders
    * (order id -> states).
    */
   static final class User
   {
      String password;
      boolean newsletter;
      boolean survey;
      boolean advertisingLock;
      boolean reorderReminder;
      boolean defaulting;
      boolean acknowledgedPaymentData;
      String[] billing;
      String[] shipping;
      int lastStore;
      String loyaltyType;
      String loyaltyNumber;
      final Map<String, List<String>> orders = new LinkedHashMap<>();
   }

   /**
    * A keyaccount: id, parent, short name, country, language, currency, the article ids it sells
    * and its links.
    */
   static final class Keyaccount
   {
      final int id;
      final int parent;
      final String name;
      final String country;
      final String language;
      final String currency;
      final Set<Integer> articles;
      final Map<String, String> urls;

      Keyaccount(int id, int parent, String name, String country, String language, String currency, Set<Integer> articles,
                 Map<String, String> urls)
      {
         this.id = id;
         this.parent = parent;
         this.name = name;
         this.country = country;
         this.language = language;
         this.currency = currency;
         this.articles = articles;
         this.urls = urls;
      }
   }

   static final int GROUP_PHOTOBOOK = 1;
   static final int GROUP_POSTCARD = 2;
   static final int GROUP_INSTANT_PRINT = 23;
   /**
    * The resolution the articles are produced at (the photo machines print at it too), in dots per
    * millimetre (about 150 dpi).
    */
   static final int PRINT_DPMM = 6;
   /**
    * The delivery types: by mail to the customer's address, or to a store where the customer picks
    * the order up (no shipping; not for postcards, which go to their addressees, nor for prints made
    * on site).
    */
   static final int MAIL_ORDER = 1;
   static final int STORE_PICKUP = 2;
   /**
    * Scaled prices of the prints, for both delivery types: {from quantity, percent of the price},
    * ascending.
    */
   static final int[][] PRINT_STEPS = {{50, 80}, {100, 65}};

   private final Map<Integer, Article> articles = new LinkedHashMap<>();
   /**
    * Photo books: article id -> {fewest, most pages}.
    */
   private final Map<Integer, int[]> bookPages = new HashMap<>();
   /**
    * Addons (priced like articles, so that order positions can carry them as parts): addon id ->
    * the articles it is linked to.
    */
   private final Map<Integer, List<Integer>> addons = new LinkedHashMap<>();
   /**
    * The articles with scaled prices: article id -> quantity steps (as {@link #PRINT_STEPS}).
    */
   private final Map<Integer, int[][]> steps = new HashMap<>();
   private final Map<Integer, Keyaccount> keyaccounts = new LinkedHashMap<>();
   /**
    * Users: login -> password.
    */
   private final Map<String, User> users = new java.util.concurrent.ConcurrentHashMap<>();
   /**
    * Stores: location id -> location XML.
    */
   private final Map<Integer, String> stores = new HashMap<>();
   /**
    * The article types of the articles that have one (instant prints: their format; greeting cards:
    * the product the design element server's designs are made for): id -> type.
    */
   private final Map<Integer, String> types = new HashMap<>();
   /**
    * Shipping per shipping group, in cent.
    */
   private final Map<Integer, Integer> shipping = new HashMap<>();
   /**
    * Coupon codes: code -> {campaign id, value in cent}.
    */
   private final Map<String, int[]> coupons = new HashMap<>();
   /**
    * Open sessions: id -> keyaccount, login (null until logged in), push token.
    */
   private final Map<String, String[]> sessions = new java.util.concurrent.ConcurrentHashMap<>();
   /**
    * Uploaded order data: upload id -> session.
    */
   private final Map<String, String> uploads = new java.util.concurrent.ConcurrentHashMap<>();
   /**
    * The data uploaded: upload id -> its bytes; placed order id -> the data of its positions.
    */
   private final Map<String, byte[]> uploadData = new java.util.concurrent.ConcurrentHashMap<>();
   private final Map<String, List<byte[]>> orderData = new java.util.concurrent.ConcurrentHashMap<>();
   /**
    * Placed order id -> its positions, each "article id x quantity" with " + article id x quantity" per part.
    */
   private final Map<String, List<String>> orderPositions = new java.util.concurrent.ConcurrentHashMap<>();
   private final java.util.concurrent.atomic.AtomicInteger nextOrder = new java.util.concurrent.atomic.AtomicInteger(200000);
   private final HttpServer server;

   public XTCIStubServer(int port) throws IOException
   {
      addArticle(1001, GROUP_PHOTOBOOK, "Photo book A4 portrait, hardcover", 2995, 210, 297, 3, 5);
      addArticle(1002, GROUP_PHOTOBOOK, "Photo book A4 landscape, softcover", 1995, 297, 210, 3, 5);
      addArticle(1003, GROUP_PHOTOBOOK, "Photo book 30x30, hardcover", 3995, 300, 300, 3, 5);
      addArticle(8068, GROUP_PHOTOBOOK, "Photo book test format, hardcover", 2495, 210, 210, 3, 5);
      for (int book : new int[]{1001, 1002, 1003, 8068})
      {
         bookPages.put(book, new int[]{26, 98});
      }
      addArticle(8101, GROUP_PHOTOBOOK, "Additional photo book pages (2)", 100, 0, 0, 0, 0);
      addons.put(8101, java.util.Arrays.asList(1001, 1002, 1003, 8068));
      addArticle(2001, GROUP_PHOTOBOOK, "Photo print 10x15, glossy", 19, 150, 100, 1, 2);
      addArticle(2002, GROUP_PHOTOBOOK, "Photo print 13x18, matt", 39, 180, 130, 1, 2);
      addArticle(2003, GROUP_PHOTOBOOK, "Photo print 10x10, glossy", 19, 100, 100, 1, 2);
      addArticle(2101, GROUP_PHOTOBOOK, "Creative print 10x15", 49, 150, 100, 1, 2);
      for (int print : new int[]{2001, 2002, 2003})
      {
         steps.put(print, PRINT_STEPS);
      }
      addArticle(3001, GROUP_PHOTOBOOK, "Canvas 30x20", 2495, 300, 200, 4, 6);
      addArticle(3002, GROUP_PHOTOBOOK, "Acrylic glass 60x40", 6995, 600, 400, 4, 6);
      addArticle(3101, GROUP_PHOTOBOOK, "Poster 50x70", 1295, 500, 700, 2, 4);
      addArticle(4001, GROUP_PHOTOBOOK, "Folded greeting card", 199, 148, 105, 2, 3);
      addArticle(4002, GROUP_PHOTOBOOK, "Square greeting card", 229, 140, 140, 2, 3);
      types.put(4001, "GREETINGCARD_FOLDED");
      types.put(4002, "GREETINGCARD_SQUARE");
      addArticle(5001, GROUP_POSTCARD, "Postcard A6", 149, 148, 105, 2, 3);
      addArticle(5002, GROUP_POSTCARD, "Square postcard", 169, 140, 140, 2, 3);
      addArticle(6001, GROUP_PHOTOBOOK, "Wall calendar A4", 1995, 210, 297, 3, 5);
      addArticle(6002, GROUP_PHOTOBOOK, "Desk calendar", 1495, 210, 100, 3, 5);
      addArticle(9400, GROUP_PHOTOBOOK, "Gift voucher", 1000, 0, 0, 1, 1);
      // the articles that the development screen creates, and wall decorations
      addArticle(8838, GROUP_POSTCARD, "Postcard", 149, 148, 105, 2, 3);
      addArticle(9286, GROUP_PHOTOBOOK, "Wall calendar A3", 2495, 297, 420, 3, 5);
      addArticle(9101, GROUP_PHOTOBOOK, "Design greeting card", 249, 148, 210, 2, 3);
      addArticle(7235, GROUP_PHOTOBOOK, "Greeting card", 199, 148, 210, 2, 3);
      addArticle(7074, GROUP_PHOTOBOOK, "Poster 30x90", 995, 900, 300, 2, 4);
      addArticle(9082, GROUP_PHOTOBOOK, "Canvas 60x40", 4495, 600, 400, 4, 6);
      addArticle(7723, GROUP_PHOTOBOOK, "Advent calendar A3", 1995, 420, 297, 3, 5);
      addArticle(8192, GROUP_PHOTOBOOK, "Acrylic glass print 30x90", 7995, 900, 300, 4, 6);
      addArticle(8193, GROUP_PHOTOBOOK, "AluDibond print 60x40", 5995, 600, 400, 4, 6);
      addArticle(8194, GROUP_PHOTOBOOK, "Hard foam print 60x40", 3995, 600, 400, 4, 6);
      addArticle(8195, GROUP_PHOTOBOOK, "Self-adhesive print 60x40", 2995, 600, 400, 4, 6);
      // shipping per shipping group, in cent
      shipping.put(GROUP_PHOTOBOOK, 495);
      shipping.put(GROUP_POSTCARD, 0);

      Set<Integer> all = new HashSet<>(articles.keySet());
      Set<Integer> noPostcards = new HashSet<>(all);
      noPostcards.remove(5001);
      noPostcards.remove(5002);
      Map<String, String> urls = new HashMap<>();
      urls.put("more", "http://localhost/more");
      urls.put("smartphone_cases", "http://localhost/cases");
      keyaccounts.put(1000, new Keyaccount(1000, 0, "Fotowelt DE", "DE", "de", "EUR", all, urls));
      keyaccounts.put(1001, new Keyaccount(1001, 1000, "Fotoshop Berlin", "DE", "de", "EUR", noPostcards, new HashMap<>()));
      keyaccounts.put(1002, new Keyaccount(1002, 0, "Photo FR", "FR", "fr", "EUR", all, new HashMap<>()));
      keyaccounts.put(1003, new Keyaccount(1003, 1002, "Leclerc Photo", "FR", "fr", "EUR", all, urls));

      User demo = new User();
      demo.password = "demo";
      demo.newsletter = true;
      demo.billing = new String[]{"Erika", "Muster", "Hauptstr. 1", "26122", "Oldenburg", "DE"};
      demo.shipping = demo.billing;
      demo.lastStore = 1;
      demo.orders.put("100001", new ArrayList<>(java.util.Arrays.asList("received", "produced", "shipped")));
      users.put("demo@example.org", demo);
      stores.put(1, "<location><id>DE-1</id><loc_id>1</loc_id><name>Fotoshop Berlin</name><street>Alexanderplatz 1</street>"
            + "<zip>10178</zip><city>Berlin</city><iso_country>DE</iso_country><keyacc_id>1001</keyacc_id></location>");
      coupons.put("free", new int[]{1, 500});
      // instant prints (group 23): printed on site at a store's photo machine; stores with one
      articles.put(7101, new Article(7101, GROUP_INSTANT_PRINT, "Instant print 10x15", 25, 150, 100, 0, 0));
      articles.put(7102, new Article(7102, GROUP_INSTANT_PRINT, "Instant print 13x18", 45, 180, 130, 0, 0));
      types.put(7101, "10x15ip");
      types.put(7102, "13x18ip");
      for (Keyaccount k : keyaccounts.values())
      {
         k.articles.add(7101);
         k.articles.add(7102);
      }
      stores.put(2, "<location><id>FR-2</id><loc_id>2</loc_id><name>Photo Paris Centre</name><street>Rue de Rivoli 1</street>"
            + "<zip>75001</zip><city>Paris</city><iso_country>FR</iso_country><latitude>48.8566</latitude><longitude>2.3522</longitude>"
            + "<keyacc_id>1003</keyacc_id><onsite_printer><id>PM-2</id><name>Photo machine</name></onsite_printer></location>");
      stores.put(3, "<location><id>DE-3</id><loc_id>3</loc_id><name>Fotoshop Oldenburg</name><street>Lange Str. 1</street>"
            + "<zip>26122</zip><city>Oldenburg</city><iso_country>DE</iso_country><latitude>53.1435</latitude><longitude>8.2146</longitude>"
            + "<keyacc_id>1001</keyacc_id><onsite_printer><id>PM-3</id><name>Photo machine</name></onsite_printer></location>");

      server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
      server.createContext("/xtci/", this::handle);
   }

   private void addArticle(int id, int group, String name, int price, int width, int height, int minDays, int maxDays)
   {
      articles.put(id, new Article(id, group, name, price, width, height, minDays, maxDays));
   }

   /**
    * Adds a customer without addresses (as signing up on the website makes one).
    */
   public void addUser(String login, String password)
   {
      User user = new User();
      user.password = password;
      users.put(login, user);
   }

   /**
    * The data uploaded for the positions of a placed order (empty for an unknown order).
    */
   public List<byte[]> orderData(String orderId)
   {
      return orderData.getOrDefault(orderId, java.util.Collections.emptyList());
   }

   /**
    * The positions of a placed order, each "article id x quantity" with " + article id x quantity" per part (empty for an unknown order).
    */
   public List<String> orderPositions(String orderId)
   {
      return orderPositions.getOrDefault(orderId, java.util.Collections.emptyList());
   }

   public void start()
   {
      server.start();
   }

   public void stop()
   {
      server.stop(0);
   }

   /**
    * The port the server listens on (useful when started with port 0).
    */
   public int getPort()
   {
      return server.getAddress().getPort();
   }

   /**
    * The url to set as the client's system property xtci.server.url.
    */
   public String getUrl()
   {
      return "http://localhost:" + getPort() + "/xtci/";
   }

   public static void main(String[] args) throws IOException
   {
      int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("xtci.stub.port", DEFAULT_PORT);
      XTCIStubServer s = new XTCIStubServer(port);
      s.start();
      System.out.println("XTCI stub server listening on " + s.getUrl());
   }

   private void handle(HttpExchange ex) throws IOException
   {
      try
      {
         String call = ex.getRequestURI().getPath().substring("/xtci/".length());
         Map<String, String> q = query(ex.getRequestURI().getRawQuery());
         Keyaccount ka = keyaccounts.get(intParam(q, "keyaccount"));
         if (ka == null)
         {
            error(ex, 404, 11, "unknown keyaccount " + q.get("keyaccount"));
            return;
         }
         switch (call)
         {
            case "orderingdetails":
               send(ex, "application/xml", orderingDetails(ka).getBytes(StandardCharsets.UTF_8));
               break;
            case "pricelist":
               send(ex, "application/xml", pricelist(ka, q).getBytes(StandardCharsets.UTF_8));
               break;
            case "stores":
               // the stores (with a photo machine on site if asked for printers)
               StringBuilder found = new StringBuilder("<locations>");
               for (String store : stores.values())
               {
                  if (!"true".equals(q.get("printers")) || store.contains("<onsite_printer>"))
                  {
                     found.append(store);
                  }
               }
               send(ex, "application/xml", found.append("</locations>").toString().getBytes(StandardCharsets.UTF_8));
               break;
            case "keyaccounts":
               send(ex, "application/xml", keyaccountList(q).getBytes(StandardCharsets.UTF_8));
               break;
            case "loadbalancing":
               send(ex, "application/xml", ("<value>" + esc(urlOf(ex)) + "</value>").getBytes(StandardCharsets.UTF_8));
               break;
            // the partner's legal texts for the info screen
            case "terms":
            case "privacy_policy":
               send(ex, "text/html", legalText(ka, call).getBytes(StandardCharsets.UTF_8));
               break;
            case "url":
               String url = ka.urls.get(q.get("type"));
               send(ex, "application/xml", ("<value>" + (url == null ? "" : esc(url)) + "</value>").getBytes(StandardCharsets.UTF_8));
               break;
            case "session_create":
               String id = java.util.UUID.randomUUID().toString();
               sessions.put(id, new String[]{String.valueOf(ka.id), null, q.get("push_token")});
               send(ex, "application/xml", sessionInfo(id).getBytes(StandardCharsets.UTF_8));
               break;
            case "session_login":
            case "session_logout":
            case "session_end":
            case "session_push_token":
               String[] session = sessions.get(q.get("session"));
               if (session == null || !session[0].equals(String.valueOf(ka.id)))
               {
                  error(ex, 404, 30, "no such session");
               }
               else if (call.equals("session_login"))
               {
                  String login = q.get("login");
                  if (login == null || users.get(login) == null || !users.get(login).password.equals(q.get("password")))
                  {
                     error(ex, 403, 31, "wrong login or password");
                     return;
                  }
                  session[1] = login;
                  send(ex, "application/xml", sessionInfo(q.get("session")).getBytes(StandardCharsets.UTF_8));
               }
               else if (call.equals("session_logout"))
               {
                  session[1] = null;
                  send(ex, "application/xml", sessionInfo(q.get("session")).getBytes(StandardCharsets.UTF_8));
               }
               else
               {
                  if (call.equals("session_end"))
                  {
                     sessions.remove(q.get("session"));
                  }
                  else
                  {
                     session[2] = q.get("push_token");
                  }
                  send(ex, "application/xml", "<ok/>".getBytes(StandardCharsets.UTF_8));
               }
               break;
            case "coupon_check":
            case "coupon_data":
               int[] coupon = coupons.get(q.get("code"));
               if (coupon == null)
               {
                  error(ex, 404, 66, "unknown coupon code");
                  return;
               }
               String campaign = "<campaign id=\"" + coupon[0] + "\" code=\"" + esc(q.get("code")) + "\" name=\"campaign " + coupon[0] + "\"/>";
               send(ex, "application/xml", (call.equals("coupon_check") ? campaign.replace("<campaign", "<coupon_campaign")
                     : "<coupon value=\"" + coupon[1] + "\" name=\"" + esc(q.get("code")) + "\">" + campaign + "</coupon>").getBytes(StandardCharsets.UTF_8));
               break;
            case "user":
            case "user_address":
            case "user_last_store":
            case "user_delete":
            case "user_ack_payment_data":
            case "user_update":
            case "orderinfo":
               userCall(ex, call, ka, q);
               break;
            case "ordercalculation":
               try
               {
                  send(ex, "application/xml", calculate(ka, ex.getRequestBody().readAllBytes()).getBytes(StandardCharsets.UTF_8));
               }
               catch (Rejected r)
               {
                  error(ex, 400, r.code, r.getMessage(), r.coupon);
               }
               break;
            case "addresslayouts":
               send(ex, "application/zip", addressLayouts(ka));
               break;
            case "order_upload":
            case "order_place":
               String[] orderSession = sessions.get(String.valueOf(q.get("session")));
               if (orderSession == null || !orderSession[0].equals(String.valueOf(ka.id)))
               {
                  error(ex, 404, 30, "no such session");
                  return;
               }
               byte[] data = ex.getRequestBody().readAllBytes();
               if (call.equals("order_upload"))
               {
                  if (data.length == 0)
                  {
                     error(ex, 400, 50, "no order data");
                     return;
                  }
                  String upload = java.util.UUID.randomUUID().toString();
                  uploads.put(upload, q.get("session"));
                  uploadData.put(upload, data);
                  send(ex, "application/xml", ("<value>" + upload + "</value>").getBytes(StandardCharsets.UTF_8));
                  return;
               }
               try
               {
                  send(ex, "application/xml", ("<value>" + place(ka, q, orderSession, data) + "</value>").getBytes(StandardCharsets.UTF_8));
               }
               catch (Rejected r)
               {
                  error(ex, 400, r.code, r.getMessage(), r.coupon);
               }
               break;
            default:
               error(ex, 404, 1, "unknown call " + call);
         }
      }
      catch (NumberFormatException e)
      {
         error(ex, 400, 2, "bad parameter: " + e.getMessage());
      }
   }

   /**
    * A request the server turns down with an error code (and the coupon it is about, if any).
    */
   static final class Rejected extends Exception
   {
      final int code;
      final String coupon;

      Rejected(int code, String message, String coupon)
      {
         super(message);
         this.code = code;
         this.coupon = coupon;
      }
   }

   /**
    * The calls about the user logged in to the session.
    */
   private void userCall(HttpExchange ex, String call, Keyaccount ka, Map<String, String> q) throws IOException
   {
      String[] session = sessions.get(String.valueOf(q.get("session")));
      if (session == null || !session[0].equals(String.valueOf(ka.id)))
      {
         error(ex, 404, 30, "no such session");
         return;
      }
      User user = session[1] == null ? null : users.get(session[1]);
      if (user == null)
      {
         error(ex, 403, 32, "not logged in");
         return;
      }
      String body;
      switch (call)
      {
         case "user":
            body = "<user_response><content><login>" + esc(session[1]) + "</login><accept_newsletter>" + user.newsletter
                  + "</accept_newsletter><accept_survey>" + user.survey + "</accept_survey><advertising_lock>" + user.advertisingLock
                  + "</advertising_lock><reorder_reminder>" + user.reorderReminder + "</reorder_reminder><defaulting_user>"
                  + user.defaulting + "</defaulting_user><acknowledged_payment_data>" + user.acknowledgedPaymentData
                  + "</acknowledged_payment_data><photopacks/></content></user_response>";
            break;
         case "user_address":
            String[] a = "shipping".equals(q.get("type")) ? user.shipping : user.billing;
            body = a == null ? "" : "<address><first_name>" + esc(a[0]) + "</first_name><last_name>" + esc(a[1]) + "</last_name><street>" + esc(a[2])
                  + "</street><zip_code>" + esc(a[3]) + "</zip_code><city>" + esc(a[4]) + "</city><iso_country>" + esc(a[5])
                  + "</iso_country></address>";
            break;
         case "user_last_store":
            body = stores.getOrDefault(user.lastStore, "");
            break;
         case "user_delete":
            users.remove(session[1]);
            session[1] = null;
            body = "<ok/>";
            break;
         case "user_ack_payment_data":
            user.acknowledgedPaymentData = Boolean.parseBoolean(q.get("acknowledged"));
            body = "<ok/>";
            break;
         case "user_update":
            String login = q.getOrDefault("login", session[1]);
            if (!login.contains("@"))
            {
               error(ex, 400, 5, "invalid e-mail address");
               return;
            }
            if (!login.equals(session[1]) && users.putIfAbsent(login, user) != null)
            {
               error(ex, 409, 68, "login already in use");
               return;
            }
            if (!login.equals(session[1]))
            {
               users.remove(session[1]);
               session[1] = login;
            }
            user.password = q.getOrDefault("password", user.password);
            user.newsletter = Boolean.parseBoolean(q.getOrDefault("accept_newsletter", String.valueOf(user.newsletter)));
            user.advertisingLock = Boolean.parseBoolean(q.getOrDefault("advertising_lock", String.valueOf(user.advertisingLock)));
            user.reorderReminder = Boolean.parseBoolean(q.getOrDefault("reorder_reminder", String.valueOf(user.reorderReminder)));
            user.survey = Boolean.parseBoolean(q.getOrDefault("accept_survey", String.valueOf(user.survey)));
            if (q.containsKey("address_type"))
            {
               String[] address = {q.get("first_name"), q.get("last_name"), q.get("street"), q.get("zip_code"), q.get("city"), q.get("iso_country")};
               if ("shipping".equals(q.get("address_type")))
               {
                  user.shipping = address;
               }
               else
               {
                  user.billing = address;
               }
            }
            if (q.containsKey("last_location"))
            {
               int location = Integer.parseInt(q.get("last_location"));
               if (!stores.containsKey(location))
               {
                  error(ex, 404, 41, "no such store");
                  return;
               }
               user.lastStore = location;
            }
            user.loyaltyType = q.getOrDefault("loyalty_type", user.loyaltyType);
            user.loyaltyNumber = q.getOrDefault("loyalty_number", user.loyaltyNumber);
            body = "<ok/>";
            break;
         default: // orderinfo
            List<String> states = user.orders.get(String.valueOf(q.get("order")));
            if (states == null)
            {
               error(ex, 404, 40, "no such order");
               return;
            }
            StringBuilder sb = new StringBuilder("<orderinfolist order_id=\"" + esc(q.get("order")) + "\">");
            for (String state : states)
            {
               sb.append("<orderinfo status=\"").append(esc(state)).append("\"/>");
            }
            body = sb.append("</orderinfolist>").toString();
      }
      send(ex, "application/xml", body.getBytes(StandardCharsets.UTF_8));
   }

   /**
    * Prices the positions of an order family calculation request from the price list: one order
    * per shipping group with its positions (quantity times the price at the article's pieces in the
    * order, parts included), the group's shipping for the delivery type, the coupons (taken off the
    * first order, never below zero) and the shipping times of its slowest article.
    */
   String calculate(Keyaccount ka, byte[] request) throws Rejected
   {
      org.w3c.dom.Element root;
      try
      {
         javax.xml.parsers.DocumentBuilderFactory f = javax.xml.parsers.DocumentBuilderFactory.newInstance();
         root = f.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(request)).getDocumentElement();
      }
      catch (Exception e)
      {
         throw new Rejected(2, "unreadable request: " + e.getMessage(), null);
      }
      org.w3c.dom.NodeList deliveries = root.getElementsByTagName("delivery_type");
      String deliveryId = deliveries.getLength() == 0 ? "" : ((org.w3c.dom.Element) deliveries.item(0)).getAttribute("id");
      int delivery = deliveryId.isEmpty() ? MAIL_ORDER : Integer.parseInt(deliveryId);
      boolean scaled = false;
      org.w3c.dom.NodeList discounts = root.getElementsByTagName("discount_type");
      for (int i = 0; i < discounts.getLength(); i++)
      {
         scaled |= "quantity".equals(discounts.item(i).getTextContent().trim());
      }
      Map<Integer, StringBuilder> positions = new java.util.TreeMap<>();
      Map<Integer, long[]> sums = new java.util.TreeMap<>(); // group -> {products, quantity, parts, min days, max days}
      org.w3c.dom.NodeList list = root.getElementsByTagName("orderposition");
      Map<String, Integer> pieces = new HashMap<>(); // article id -> its pieces in the order
      for (int i = 0; i < list.getLength(); i++)
      {
         org.w3c.dom.Element pos = (org.w3c.dom.Element) list.item(i);
         pieces.merge(pos.getAttribute("art_id"), Integer.parseInt(pos.getAttribute("quantity")), Integer::sum);
      }
      for (int i = 0; i < list.getLength(); i++)
      {
         org.w3c.dom.Element pos = (org.w3c.dom.Element) list.item(i);
         Article a = sellable(ka, pos.getAttribute("art_id"));
         int quantity = Integer.parseInt(pos.getAttribute("quantity"));
         long[] sum = sums.computeIfAbsent(a.group, g -> new long[5]);
         StringBuilder parts = new StringBuilder();
         int unit = unitPrice(a, pieces.get(pos.getAttribute("art_id")), scaled);
         long total = (long) quantity * unit;
         org.w3c.dom.NodeList ps = pos.getElementsByTagName("part");
         for (int j = 0; j < ps.getLength(); j++)
         {
            org.w3c.dom.Element part = (org.w3c.dom.Element) ps.item(j);
            Article pa = sellable(ka, part.getAttribute("art_id"));
            int partQuantity = Integer.parseInt(part.getAttribute("quantity"));
            parts.append("<part art_id=\"").append(pa.id).append("\" quantity=\"").append(quantity * partQuantity).append("\" price=\"")
                 .append(pa.price).append("\"/>");
            total += (long) quantity * partQuantity * pa.price; // a part for each piece of the position
            sum[2]++;
         }
         sum[0] += total;
         sum[1] += quantity;
         sum[2]++;
         sum[3] = Math.max(sum[3], a.minDays);
         sum[4] = Math.max(sum[4], a.maxDays);
         positions.computeIfAbsent(a.group, g -> new StringBuilder())
                  .append("<orderposition pos=\"").append(pos.getAttribute("pos")).append("\" art_id=\"").append(a.id)
                  .append("\" quantity=\"").append(quantity).append("\" price=\"").append(unit).append("\" total_price=\"")
                  .append((long) quantity * unit).append("\"><parts>").append(parts).append("</parts></orderposition>");
      }
      if (positions.isEmpty())
      {
         throw new Rejected(3, "no order positions", null);
      }
      long products = 0;
      long quantity = 0;
      long parts = 0;
      long bill = 0;
      for (Map.Entry<Integer, long[]> e : sums.entrySet())
      {
         products += e.getValue()[0];
         quantity += e.getValue()[1];
         parts += e.getValue()[2];
         bill += e.getValue()[0] + shipping(e.getKey(), delivery);
      }
      long couponTotal = 0;
      StringBuilder couponSums = new StringBuilder();
      org.w3c.dom.NodeList cs = root.getElementsByTagName("coupon_campaign");
      for (int i = 0; i < cs.getLength(); i++)
      {
         String code = ((org.w3c.dom.Element) cs.item(i)).getAttribute("code");
         int[] coupon = coupons.get(code);
         if (coupon == null)
         {
            throw new Rejected(70, "coupon not available", code);
         }
         long value = Math.min(coupon[1], products - couponTotal);
         couponTotal += value;
         couponSums.append("<coupon_sum code=\"").append(esc(code)).append("\" value=\"").append(value).append("\"/>");
      }
      SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
      StringBuilder sb = new StringBuilder("<orderfamilycalculation_response><content>");
      sb.append("<total_parts>").append(parts).append("</total_parts><total_bill_sum>").append(bill - couponTotal)
        .append("</total_bill_sum><total_coupon_sum>").append(couponTotal).append("</total_coupon_sum><total_products_sum>")
        .append(products).append("</total_products_sum><total_products_quantity>").append(quantity).append("</total_products_quantity>");
      boolean first = true;
      for (Map.Entry<Integer, long[]> e : sums.entrySet())
      {
         int group = e.getKey();
         long[] sum = e.getValue();
         long orderBill = sum[0] + shipping(group, delivery) - (first ? couponTotal : 0);
         sb.append("<order><group_id>").append(group).append("</group_id>").append(positions.get(group))
           .append("<transfer id=\"").append(900 + group).append("\" model=\"0\" discount_level=\"0\" discount_type=\"\" price=\"")
           .append(shipping(group, delivery)).append("\"/>").append(first ? couponSums : "").append("<bill_sum>").append(orderBill)
           .append("</bill_sum><shipping_times><shipping_time express=\"0\" min_time=\"")
           .append(day.format(new Date(System.currentTimeMillis() + sum[3] * 86400000L))).append("\" max_time=\"")
           .append(day.format(new Date(System.currentTimeMillis() + sum[4] * 86400000L))).append("\"/></shipping_times></order>");
         first = false;
      }
      return sb.append("<risky_cart>false</risky_cart></content></orderfamilycalculation_response>").toString();
   }

   /**
    * Places the orders of a calculation request: every position needs the data uploaded for it in
    * this session ({@code uploads=pos:id,..}) and the payment method must be permitted; one order
    * per shipping group, recorded with the user logged in to the session. Returns the order ids,
    * comma-separated.
    */
   String place(Keyaccount ka, Map<String, String> q, String[] session, byte[] request) throws Rejected
   {
      String paymethod = q.get("paymethod");
      if (!"3".equals(paymethod) && !"14".equals(paymethod))
      {
         throw new Rejected(51, "payment method " + paymethod + " not permitted", null);
      }
      calculate(ka, request);
      Map<String, String> byPosition = new HashMap<>();
      String list = q.get("uploads");
      if (list != null && !list.isEmpty())
      {
         for (String u : list.split(","))
         {
            int i = u.indexOf(':');
            byPosition.put(u.substring(0, Math.max(i, 0)), u.substring(i + 1));
         }
      }
      Map<Integer, Set<String>> groups = new java.util.TreeMap<>();
      Map<Integer, List<String>> groupPositions = new HashMap<>();
      org.w3c.dom.NodeList positions;
      try
      {
         positions = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
               .parse(new java.io.ByteArrayInputStream(request)).getElementsByTagName("orderposition");
      }
      catch (Exception e)
      {
         throw new Rejected(2, "unreadable request: " + e.getMessage(), null);
      }
      for (int i = 0; i < positions.getLength(); i++)
      {
         org.w3c.dom.Element pos = (org.w3c.dom.Element) positions.item(i);
         String upload = byPosition.get(pos.getAttribute("pos"));
         if (upload == null || !q.get("session").equals(uploads.get(upload)))
         {
            throw new Rejected(50, "no order data for position " + pos.getAttribute("pos"), null);
         }
         int group = sellable(ka, pos.getAttribute("art_id")).group;
         groups.computeIfAbsent(group, g -> new java.util.LinkedHashSet<>()).add(upload);
         StringBuilder position = new StringBuilder(pos.getAttribute("art_id") + " x " + pos.getAttribute("quantity"));
         org.w3c.dom.NodeList parts = pos.getElementsByTagName("part");
         for (int j = 0; j < parts.getLength(); j++)
         {
            org.w3c.dom.Element part = (org.w3c.dom.Element) parts.item(j);
            position.append(" + ").append(part.getAttribute("art_id")).append(" x ").append(part.getAttribute("quantity"));
         }
         groupPositions.computeIfAbsent(group, g -> new ArrayList<>()).add(position.toString());
      }
      User user = session[1] == null ? null : users.get(session[1]);
      StringBuilder ids = new StringBuilder();
      for (Map.Entry<Integer, Set<String>> group : groups.entrySet())
      {
         Set<String> groupUploads = group.getValue();
         // order numbers as the app's order query reads them: six digits, a dash, six digits
         String id = String.format("%06d-%06d", ka.id, nextOrder.incrementAndGet());
         List<byte[]> data = new ArrayList<>();
         for (String upload : groupUploads)
         {
            data.add(uploadData.get(upload));
         }
         orderData.put(id, data);
         orderPositions.put(id, groupPositions.get(group.getKey()));
         if (user != null)
         {
            user.orders.put(id, new ArrayList<>(java.util.Collections.singletonList("received")));
         }
         ids.append(ids.length() == 0 ? "" : ",").append(id);
      }
      return ids.toString();
   }

   private Article sellable(Keyaccount ka, String id) throws Rejected
   {
      Article a = id.isEmpty() ? null : articles.get(Integer.parseInt(id));
      if (a == null || !ka.articles.contains(a.id))
      {
         throw new Rejected(4, "article " + id + " not sold", null);
      }
      return a;
   }

   private static String days(int min, int max)
   {
      return min == max ? String.valueOf(min) : min + "-" + max;
   }

   private String sessionInfo(String id)
   {
      String[] s = sessions.get(id);
      return "<session_info session=\"" + id + "\" logged_in=\"" + (s[1] != null) + "\"" + (s[1] == null ? "" : " login=\"" + esc(s[1]) + "\"") + "/>";
   }

   private static String urlOf(HttpExchange ex)
   {
      return "http://localhost:" + ex.getLocalAddress().getPort() + "/xtci/";
   }

   private static int intParam(Map<String, String> q, String name)
   {
      String v = q.get(name);
      if (v == null)
      {
         throw new NumberFormatException(name + " missing");
      }
      return Integer.parseInt(v);
   }

   String orderingDetails(Keyaccount ka)
   {
      Set<Integer> groups = new java.util.TreeSet<>();
      for (int id : ka.articles)
      {
         groups.add(articles.get(id).group);
      }
      StringBuilder sb = new StringBuilder();
      sb.append("<orderingdetails_response server_timestamp=\"").append(now()).append("\"><content>");
      sb.append("<countries><country id=\"").append(ka.country).append("\" name=\"").append(ka.country).append("\"/></countries>");
      sb.append("<languages><language id=\"").append(ka.language).append("\" name=\"").append(ka.language).append("\"/></languages>");
      sb.append("<currencies><currency id=\"").append(ka.currency).append("\" name=\"").append(ka.currency).append("\"/></currencies>");
      sb.append("<groups>");
      for (int g : groups)
      {
         sb.append("<group id=\"").append(g).append("\" name=\"group ").append(g).append("\"/>");
      }
      sb.append("</groups>");
      sb.append("<delivery_types><delivery_type id=\"1\" name=\"mail order\"/><delivery_type id=\"2\" name=\"store pickup\"/></delivery_types>");
      sb.append("<paymethods><paymethod id=\"3\" name=\"bill\"/><paymethod id=\"14\" name=\"PayPal\"/></paymethods>");
      // orders from the mobile app (input source 0) by mail order (delivery type 1) or store pickup (2) may pay by bill or PayPal
      sb.append("<order_sources><order_source input_source=\"0\" delivery_type=\"1\">")
        .append("<permitted_paymethod>3</permitted_paymethod><permitted_paymethod>14</permitted_paymethod></order_source>")
        .append("<order_source input_source=\"0\" delivery_type=\"2\">")
        .append("<permitted_paymethod>3</permitted_paymethod><permitted_paymethod>14</permitted_paymethod></order_source></order_sources>");
      sb.append("<shipment_methods><shipment_method id=\"1\" name=\"standard delivery\"/></shipment_methods>");
      // this server offers no payment by card or online transfer
      sb.append("<credit_cards/><online_transfer_methods/><service_api_resources>");
      // the photo cloud: the app finds the service's url in its settings
      sb.append("<service_api_resource service_type=\"myphotos\" api_key=\"photoworld-app\" priority=\"1\"/>");
      // the online photo sources: the photo library (type picasa), Dropbox and the cloud drive (type amazon)
      sb.append(service("picasa", "https://photoslibrary.googleapis.com/", "https://accounts.google.com/o/oauth2/v2/auth", 1));
      sb.append(service("dropbox", "https://api.dropboxapi.com/2/", "https://www.dropbox.com/oauth2/authorize", 2));
      sb.append(service("amazon", "https://drive.amazonaws.com/drive/v1/", "https://www.amazon.com/ap/oa", 3));
      sb.append("</service_api_resources>");
      sb.append("</content></orderingdetails_response>");
      return sb.toString();
   }

   /**
    * A service of the ordering details: the app's key and secret with the service, its sign-in
    * page and the app's redirect address after the sign-in.
    */
   static String service(String type, String apiUrl, String loginUrl, int priority)
   {
      return "<service_api_resource service_type=\"" + type + "\" api_url=\"" + apiUrl + "\" api_key=\"app-" + type
            + "\" api_secret=\"secret-" + type + "\" login_url=\"" + loginUrl + "\" priority=\"" + priority
            + "\" special_uri=\"https://localhost/oauth/" + type + "\" allow_order_export=\"false\"/>";
   }

   /**
    * The requested articles that the keyaccount sells (books with their fewest and most pages), the
    * addons linked to them, and a transfer per shipping group among them.
    */
   String pricelist(Keyaccount ka, Map<String, String> q)
   {
      int inputSource = q.containsKey("input_source") ? intParam(q, "input_source") : 0;
      boolean scaled = java.util.Arrays.asList(q.getOrDefault("discount_types", "").split(",")).contains("quantity");
      Set<Integer> requested = new HashSet<>();
      String ids = q.get("articles");
      if (ids != null && !ids.isEmpty())
      {
         for (String s : ids.split(","))
         {
            requested.add(Integer.parseInt(s.trim()));
         }
      }
      List<Article> found = new ArrayList<>();
      Set<Integer> groups = new java.util.TreeSet<>();
      for (Article a : articles.values())
      {
         if (ka.articles.contains(a.id) && requested.contains(a.id) && !addons.containsKey(a.id))
         {
            found.add(a);
            groups.add(a.group);
         }
      }
      StringBuilder sb = new StringBuilder();
      sb.append("<pricelist_response server_timestamp=\"").append(now()).append("\"><content><articles>");
      for (Article a : found)
      {
         sb.append("<article id=\"").append(a.id).append("\" group=\"").append(a.group).append("\" name=\"").append(esc(a.name))
           .append(types.containsKey(a.id) ? "\" type=\"" + types.get(a.id) : "")
           .append("\" editor_name=\"").append(esc(a.name)).append("\" page_step=\"").append(bookPages.containsKey(a.id) ? 2 : 0);
         if (bookPages.containsKey(a.id))
         {
            sb.append("\" min_pages=\"").append(bookPages.get(a.id)[0]).append("\" max_pages=\"").append(bookPages.get(a.id)[1]);
         }
         sb.append("\"><base_prices>");
         for (int d : deliveryTypes(a.group))
         {
            sb.append("<price price=\"").append(a.price).append("\" input_source=\"").append(inputSource)
              .append("\" delivery_type=\"").append(d).append("\" quantity=\"1\" level=\"0\"/>");
         }
         sb.append("</base_prices>");
         if (scaled && steps.containsKey(a.id))
         {
            sb.append("<discount_prices>");
            for (int d : deliveryTypes(a.group))
            {
               for (int i = 0; i < steps.get(a.id).length; i++)
               {
                  int from = steps.get(a.id)[i][0];
                  sb.append("<price price=\"").append(unitPrice(a, from, true)).append("\" input_source=\"").append(inputSource)
                    .append("\" delivery_type=\"").append(d).append("\" quantity=\"").append(from)
                    .append("\" type=\"quantity\" level=\"").append(i + 1).append("\"/>");
               }
            }
            sb.append("</discount_prices>");
         }
         if (a.width > 0)
         {
            sb.append("<size width=\"").append(a.width).append("\" height=\"").append(a.height)
              .append("\" dpmm=\"").append(PRINT_DPMM).append("\"/>");
         }
         sb.append("<shipping_times>");
         for (int d : deliveryTypes(a.group))
         {
            sb.append("<shipping_time delivery_type=\"").append(d).append("\" express=\"0\" days=\"").append(days(a.minDays, a.maxDays))
              .append("\"/>");
         }
         sb.append("</shipping_times></article>");
      }
      sb.append("</articles><addons>");
      for (Map.Entry<Integer, List<Integer>> e : addons.entrySet())
      {
         StringBuilder linked = new StringBuilder();
         for (int id : e.getValue())
         {
            if (ka.articles.contains(id) && requested.contains(id))
            {
               linked.append("<article id=\"").append(id).append("\"/>");
            }
         }
         Article a = articles.get(e.getKey());
         if (linked.length() > 0 && ka.articles.contains(a.id))
         {
            sb.append("<addon id=\"").append(a.id).append("\" name=\"").append(esc(a.name)).append("\" editor_name=\"").append(esc(a.name))
              .append("\"><base_prices>");
            for (int d : deliveryTypes(a.group))
            {
               sb.append("<price price=\"").append(a.price).append("\" input_source=\"").append(inputSource)
                 .append("\" delivery_type=\"").append(d).append("\" quantity=\"0\" level=\"0\"/>");
            }
            sb.append("</base_prices><linked_articles>").append(linked)
              .append("</linked_articles></addon>");
         }
      }
      sb.append("</addons><transfers>");
      for (int g : groups)
      {
         // the transfer costs the group's shipping, as the order calculation charges it (none for prints made on site
         // or picked up at a store)
         sb.append("<transfer id=\"").append(900 + g).append("\" group=\"").append(g).append("\" name=\"upload\" model=\"0\"><base_prices>");
         for (int d : deliveryTypes(g))
         {
            sb.append("<price price=\"").append(shipping(g, d)).append("\" input_source=\"").append(inputSource)
              .append("\" delivery_type=\"").append(d).append("\" quantity=\"1\" level=\"0\"/>");
         }
         sb.append("</base_prices></transfer>");
      }
      sb.append("</transfers></content></pricelist_response>");
      return sb.toString();
   }

   /**
    * The delivery types of a shipping group: mail order, and a store pickup where the group allows it.
    */
   static int[] deliveryTypes(int group)
   {
      return group == GROUP_POSTCARD || group == GROUP_INSTANT_PRINT ? new int[]{MAIL_ORDER} : new int[]{MAIL_ORDER, STORE_PICKUP};
   }

   /**
    * The price of one piece of the article at the quantity: with scaled prices, the price's percent
    * of the highest step that the quantity reaches.
    */
   int unitPrice(Article a, int quantity, boolean scaled)
   {
      int price = a.price;
      for (int[] step : scaled ? steps.getOrDefault(a.id, new int[0][]) : new int[0][])
      {
         if (quantity >= step[0])
         {
            price = a.price * step[1] / 100;
         }
      }
      return price;
   }

   /**
    * The shipping of a shipping group for a delivery type (none for a store pickup).
    */
   int shipping(int group, int deliveryType)
   {
      return deliveryType == STORE_PICKUP ? 0 : shipping.getOrDefault(group, 0);
   }

   /**
    * The keyaccounts below the parent (the parent itself included), filtered by code (the short
    * name contains it, case ignored).
    */
   String keyaccountList(Map<String, String> q)
   {
      int parent = intParam(q, "parent");
      String code = q.get("code");
      StringBuilder sb = new StringBuilder("<keyaccounts_response server_timestamp=\"" + now() + "\"><content>");
      for (Keyaccount k : keyaccounts.values())
      {
         if ((k.id == parent || k.parent == parent) && (code == null || k.name.toLowerCase().contains(code.toLowerCase())))
         {
            sb.append("<keyaccount id=\"").append(k.id).append("\" short_name=\"").append(esc(k.name)).append("\" ad_description=\"")
              .append(esc(k.name)).append("\"/>");
         }
      }
      return sb.append("</content></keyaccounts_response>").toString();
   }

   /**
    * The address layout files of the keyaccount's country: field definitions, country rules and
    * the default layouts.
    */
   byte[] addressLayouts(Keyaccount ka) throws IOException
   {
      Map<String, String> files = new LinkedHashMap<>();
      files.put("field-definitions.xml", "<fields>"
            + "<field name=\"firstname\" required=\"true\" max_length=\"40\"/>"
            + "<field name=\"lastname\" required=\"true\" max_length=\"40\"/>"
            + "<field name=\"street\" required=\"true\" max_length=\"60\"/>"
            + "<field name=\"zip\" required=\"true\" max_length=\"10\"/>"
            + "<field name=\"city\" required=\"true\" max_length=\"40\"/>"
            + "<field name=\"email\" required=\"false\" max_length=\"80\"/>"
            + "</fields>");
      files.put("address-layouts-INT.xml", "<countries><country iso=\"" + ka.country + "\">"
            + "<field name=\"email\" required=\"true\" max_length=\"0\"/></country></countries>");
      files.put("address-layouts-default.xml", "<layouts>"
            + "<layout name=\"billing_private\"><row><field>firstname</field><field>lastname</field></row>"
            + "<row><field>street</field></row><row><field>zip</field><field>city</field></row><row><field>email</field></row></layout>"
            + "<layout name=\"delivery\"><row><field>firstname</field><field>lastname</field></row>"
            + "<row><field>street</field></row><row><field>zip</field><field>city</field></row></layout>"
            + "</layouts>");
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      try (ZipOutputStream zip = new ZipOutputStream(bout))
      {
         for (Map.Entry<String, String> f : files.entrySet())
         {
            zip.putNextEntry(new ZipEntry(f.getKey()));
            zip.write(f.getValue().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
         }
      }
      return bout.toByteArray();
   }

   private static String now()
   {
      return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(new Date());
   }

   private static String esc(String s)
   {
      return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
   }

   private static Map<String, String> query(String raw)
   {
      Map<String, String> q = new HashMap<>();
      if (raw != null)
      {
         for (String p : raw.split("&"))
         {
            int i = p.indexOf('=');
            if (i > 0)
            {
               q.put(URLDecoder.decode(p.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
            }
         }
      }
      return q;
   }

   /**
    * The keyaccount's terms or privacy policy (HTML), naming the partner and its country.
    */
   static String legalText(Keyaccount ka, String call)
   {
      String partner = esc(ka.name);
      if (call.equals("terms"))
      {
         return "<h1>Terms and conditions</h1><p>These terms apply to all orders placed with " + partner + " (" + esc(ka.country)
               + "). Prices are in " + esc(ka.currency) + " and include the tax of the country of delivery.</p>";
      }
      return "<h1>Privacy policy</h1><p>" + partner + " keeps your address and orders only to deliver your products. "
            + "You can ask for your data to be deleted at any time.</p>";
   }

   private static void error(HttpExchange ex, int status, int code, String message) throws IOException
   {
      error(ex, status, code, message, null);
   }

   private static void error(HttpExchange ex, int status, int code, String message, String coupon) throws IOException
   {
      byte[] body = ("<error code=\"" + code + "\" message=\"" + esc(message) + "\"" + (coupon == null ? "" : " coupon=\"" + esc(coupon) + "\"")
            + "/>").getBytes(StandardCharsets.UTF_8);
      ex.getResponseHeaders().set("Content-Type", "application/xml");
      ex.sendResponseHeaders(status, body.length);
      try (OutputStream out = ex.getResponseBody())
      {
         out.write(body);
      }
   }

   private static void send(HttpExchange ex, String type, byte[] body) throws IOException
   {
      ex.getResponseHeaders().set("Content-Type", type);
      ex.sendResponseHeaders(200, body.length);
      try (OutputStream out = ex.getResponseBody())
      {
         out.write(body);
      }
   }
}
