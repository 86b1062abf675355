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
 * session_create/login/end/push_token, coupon_check, coupon_data.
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
    * An article of the catalogue: id, shipping group, name, price in cent (mail order, mobile app).
    */
   static final class Article
   {
      final int id;
      final int group;
      final String name;
      final int price;

      Article(int id, int group, String name, int price)
      {
         this.id = id;
         this.group = group;
         this.name = name;
         this.price = price;
      }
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

   private final Map<Integer, Article> articles = new LinkedHashMap<>();
   private final Map<Integer, Keyaccount> keyaccounts = new LinkedHashMap<>();
   /**
    * Users: login -> password.
    */
   private final Map<String, String> users = new HashMap<>();
   /**
    * Coupon codes: code -> {campaign id, value in cent}.
    */
   private final Map<String, int[]> coupons = new HashMap<>();
   /**
    * Open sessions: id -> keyaccount, login (null until logged in), push token.
    */
   private final Map<String, String[]> sessions = new java.util.concurrent.ConcurrentHashMap<>();
   private final HttpServer server;

   public XTCIStubServer(int port) throws IOException
   {
      addArticle(1001, GROUP_PHOTOBOOK, "Photo book A4 portrait, hardcover", 2995);
      addArticle(1002, GROUP_PHOTOBOOK, "Photo book A4 landscape, softcover", 1995);
      addArticle(1003, GROUP_PHOTOBOOK, "Photo book 30x30, hardcover", 3995);
      addArticle(2001, GROUP_PHOTOBOOK, "Photo print 10x15, glossy", 19);
      addArticle(2002, GROUP_PHOTOBOOK, "Photo print 13x18, matt", 39);
      addArticle(2003, GROUP_PHOTOBOOK, "Photo print 10x10, glossy", 19);
      addArticle(2101, GROUP_PHOTOBOOK, "Creative print 10x15", 49);
      addArticle(3001, GROUP_PHOTOBOOK, "Canvas 30x20", 2495);
      addArticle(3002, GROUP_PHOTOBOOK, "Acrylic glass 60x40", 6995);
      addArticle(3101, GROUP_PHOTOBOOK, "Poster 50x70", 1295);
      addArticle(4001, GROUP_PHOTOBOOK, "Folded greeting card", 199);
      addArticle(4002, GROUP_PHOTOBOOK, "Square greeting card", 229);
      addArticle(5001, GROUP_POSTCARD, "Postcard A6", 149);
      addArticle(5002, GROUP_POSTCARD, "Square postcard", 169);
      addArticle(6001, GROUP_PHOTOBOOK, "Wall calendar A4", 1995);
      addArticle(6002, GROUP_PHOTOBOOK, "Desk calendar", 1495);
      addArticle(9400, GROUP_PHOTOBOOK, "Gift voucher", 1000);

      Set<Integer> all = new HashSet<>(articles.keySet());
      Set<Integer> noPostcards = new HashSet<>(all);
      noPostcards.remove(5001);
      noPostcards.remove(5002);
      Map<String, String> urls = new HashMap<>();
      urls.put("more", "http://localhost/more");
      keyaccounts.put(1000, new Keyaccount(1000, 0, "Fotowelt DE", "DE", "de", "EUR", all, urls));
      keyaccounts.put(1001, new Keyaccount(1001, 1000, "Fotoshop Berlin", "DE", "de", "EUR", noPostcards, new HashMap<>()));
      keyaccounts.put(1002, new Keyaccount(1002, 0, "Photo FR", "FR", "fr", "EUR", all, new HashMap<>()));
      keyaccounts.put(1003, new Keyaccount(1003, 1002, "Leclerc Photo", "FR", "fr", "EUR", all, urls));

      users.put("demo@example.org", "demo");
      coupons.put("free", new int[]{1, 500});

      server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
      server.createContext("/xtci/", this::handle);
   }

   private void addArticle(int id, int group, String name, int price)
   {
      articles.put(id, new Article(id, group, name, price));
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
            case "keyaccounts":
               send(ex, "application/xml", keyaccountList(q).getBytes(StandardCharsets.UTF_8));
               break;
            case "loadbalancing":
               send(ex, "application/xml", ("<value>" + esc(urlOf(ex)) + "</value>").getBytes(StandardCharsets.UTF_8));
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
                  if (login == null || !String.valueOf(users.get(login)).equals(q.get("password")))
                  {
                     error(ex, 403, 31, "wrong login or password");
                     return;
                  }
                  session[1] = login;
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
            case "addresslayouts":
               send(ex, "application/zip", addressLayouts(ka));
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
      sb.append("<delivery_types><delivery_type id=\"1\" name=\"mail order\"/></delivery_types>");
      sb.append("<paymethods><paymethod id=\"0\" name=\"bill\"/><paymethod id=\"4\" name=\"PayPal\"/></paymethods>");
      sb.append("<shipment_methods><shipment_method id=\"1\" name=\"standard delivery\"/></shipment_methods>");
      // this server offers no payment by card or online transfer and no further services
      sb.append("<credit_cards/><online_transfer_methods/><service_api_resources/>");
      sb.append("</content></orderingdetails_response>");
      return sb.toString();
   }

   /**
    * The requested articles that the keyaccount sells, with a transfer per shipping group among
    * them.
    */
   String pricelist(Keyaccount ka, Map<String, String> q)
   {
      int inputSource = q.containsKey("input_source") ? intParam(q, "input_source") : 0;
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
         if (ka.articles.contains(a.id) && requested.contains(a.id))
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
           .append("\" editor_name=\"").append(esc(a.name)).append("\" page_step=\"").append(a.group == GROUP_PHOTOBOOK && a.id < 2000 ? 2 : 0)
           .append("\"><base_prices><price price=\"").append(a.price).append("\" input_source=\"").append(inputSource)
           .append("\" delivery_type=\"1\" quantity=\"1\" level=\"0\"/></base_prices></article>");
      }
      sb.append("</articles><transfers>");
      for (int g : groups)
      {
         sb.append("<transfer id=\"").append(900 + g).append("\" group=\"").append(g).append("\" name=\"upload\"/>");
      }
      sb.append("</transfers></content></pricelist_response>");
      return sb.toString();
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

   private static void error(HttpExchange ex, int status, int code, String message) throws IOException
   {
      byte[] body = ("<error code=\"" + code + "\" message=\"" + esc(message) + "\"/>").getBytes(StandardCharsets.UTF_8);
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
