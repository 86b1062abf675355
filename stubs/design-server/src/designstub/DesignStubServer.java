// Stand-in for the design element server (which can't be had here): a small local HTTP server on localhost with its own design categories and card designs, answering the app's design element calls.
package designstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Answers, under /dlp/api/ (JSON unless said otherwise):
 * <ul>
 * <li>GET categories?product=&lt;product type&gt;&amp;...: the categories that hold designs for the product, as
 * [{"id": .., "priceClasses": []}];</li>
 * <li>GET categories/&lt;category&gt;?product=..: the design elements of the category for the product;</li>
 * <li>GET designElements/&lt;id&gt;: one design element;</li>
 * <li>GET designElements/&lt;id&gt;/design.ppm: the design's card document (XML), its areas laid out for the
 * product's page size: a photo and the greeting on the front, a message inside.</li>
 * </ul>
 * Unknown entries answer 404. Start: {@code java designstub.DesignStubServer [port]} (default 8766); the app
 * finds it through the system property dlp.server.url=http://localhost:&lt;port&gt;/dlp/api/.
 */
public class DesignStubServer
{
   public static final int DEFAULT_PORT = 8766;

   /**
    * A card design: id, category, product type, name, greeting on the front, message inside and colour.
    */
   static final class Design
   {
      final int id;
      final String category;
      final String product;
      final String name;
      final String greeting;
      final String message;
      final String color;

      Design(int id, String category, String product, String name, String greeting, String message, String color)
      {
         this.id = id;
         this.category = category;
         this.product = product;
         this.name = name;
         this.greeting = greeting;
         this.message = message;
         this.color = color;
      }
   }

   /** page width, height and bleed of a card side per product type, in tenths of a millimetre */
   private final Map<String, int[]> pages = new LinkedHashMap<>();
   private final Map<Integer, Design> designs = new LinkedHashMap<>();
   private final HttpServer server;

   public DesignStubServer(int port) throws IOException
   {
      pages.put("GREETINGCARD_FOLDED", new int[]{1480, 2100, 20});
      pages.put("GREETINGCARD_SQUARE", new int[]{1450, 1450, 20});
      add(new Design(501, "Birthday", "GREETINGCARD_FOLDED", "Balloons", "Happy birthday!", "All the best for your new year", "#C02020"));
      add(new Design(502, "Birthday", "GREETINGCARD_FOLDED", "Candles", "Many happy returns", "Have a wonderful day", "#2040C0"));
      add(new Design(503, "Thanks", "GREETINGCARD_FOLDED", "Flowers", "Thank you", "It meant a lot to us", "#208040"));
      add(new Design(511, "Birthday", "GREETINGCARD_SQUARE", "Confetti", "Happy birthday!", "Enjoy your day", "#C08020"));
      server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
      server.createContext("/dlp/api/", this::handle);
   }

   private void add(Design design)
   {
      designs.put(design.id, design);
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
    * The url to set as the client's system property dlp.server.url.
    */
   public String getUrl()
   {
      return "http://localhost:" + server.getAddress().getPort() + "/dlp/api/";
   }

   public static void main(String[] args) throws IOException
   {
      DesignStubServer s = new DesignStubServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
      s.start();
      System.out.println("design stub server listening on " + s.getUrl());
   }

   private void handle(HttpExchange ex) throws IOException
   {
      String[] path = ex.getRequestURI().getPath().substring("/dlp/api/".length()).split("/");
      String product = query(ex.getRequestURI().getRawQuery()).get("product");
      if (path[0].equals("categories") && path.length == 1)
      {
         Set<String> categories = new LinkedHashSet<>();
         for (Design d : designs.values())
         {
            if (d.product.equals(product))
            {
               categories.add("{\"id\":\"" + d.category + "\",\"priceClasses\":[]}");
            }
         }
         send(ex, "application/json", "[" + String.join(",", categories) + "]");
      }
      else if (path[0].equals("categories") && path.length == 2)
      {
         List<String> elements = new ArrayList<>();
         for (Design d : designs.values())
         {
            if (d.product.equals(product) && d.category.equals(path[1]))
            {
               elements.add(json(d));
            }
         }
         send(ex, "application/json", "[" + String.join(",", elements) + "]");
      }
      else if (path[0].equals("designElements") && path.length >= 2 && designs.containsKey(id(path[1])))
      {
         Design d = designs.get(id(path[1]));
         if (path.length == 2)
         {
            send(ex, "application/json", json(d));
         }
         else
         {
            send(ex, "application/xml", document(d));
         }
      }
      else
      {
         ex.sendResponseHeaders(404, -1);
         ex.close();
      }
   }

   private static int id(String segment)
   {
      try
      {
         return Integer.parseInt(segment);
      }
      catch (NumberFormatException e)
      {
         return -1;
      }
   }

   private static String json(Design d)
   {
      return "{\"designElementId\":" + d.id + ",\"name\":\"" + d.name + "\",\"category\":\"" + d.category
            + "\",\"productionId\":\"GC-" + d.id + "\",\"score\":10,\"customScore\":0,\"orientations\":1,\"lastChanged\":1767225600000}";
   }

   /**
    * The design's card document: on the outside front a photo above the greeting, inside (back) the message;
    * every side takes new photos and texts.
    */
   private String document(Design d)
   {
      int[] page = pages.get(d.product);
      int margin = page[2] + 100;
      int width = page[0] - 200;
      int photo = page[1] * 3 / 5;
      StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><document version=\"1\"><editorSettings/>");
      sb.append("<group id=\"Exterior_Front0\"><subgroup id=\"USER\">")
        .append(area("photo", "Image", margin, margin, width, photo, "<image matrix=\"1 0 0 0 1 0 0 0 1\"/>"))
        .append(area("greeting", "Html", margin, margin + photo + 50, width, page[1] / 5, text(d.greeting, 24, d.color)))
        .append("</subgroup></group><group id=\"Interior_Back0\"><subgroup id=\"USER\">")
        .append(area("message", "Html", margin, page[1] / 3, width, page[1] / 4, text(d.message, 16, d.color)))
        .append("</subgroup></group>");
      for (String side : new String[]{"Exterior_Front0", "Interior_Front0", "Interior_Back0", "Exterior_Back0"})
      {
         sb.append("<side group=\"").append(side).append("\" newImages=\"true\" newText=\"true\"/>");
      }
      return sb.append("</document>").toString();
   }

   private static String area(String id, String type, int left, int top, int width, int height, String content)
   {
      return "<area id=\"" + id + "\" type=\"" + type + "\" left=\"" + left + "\" top=\"" + top + "\" width=\"" + width
            + "\" height=\"" + height + "\" rotation=\"0\" z=\"0\">" + content + "</area>";
   }

   private static String text(String text, int points, String color)
   {
      return "<html background=\"0\" matrix=\"1 0 0 0 1 0 0 0 1\"><![CDATA[<html><body><p align=\"center\"><span style=\"font-size:"
            + points + "pt;color:" + color + ";\">" + text + "</span></p></body></html>]]></html>";
   }

   private static Map<String, String> query(String raw)
   {
      Map<String, String> q = new LinkedHashMap<>();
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

   private static void send(HttpExchange ex, String type, String body) throws IOException
   {
      byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
      ex.getResponseHeaders().set("Content-Type", type);
      ex.sendResponseHeaders(200, bytes.length);
      try (OutputStream out = ex.getResponseBody())
      {
         out.write(bytes);
      }
   }
}
