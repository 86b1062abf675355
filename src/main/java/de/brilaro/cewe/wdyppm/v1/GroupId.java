package de.brilaro.cewe.wdyppm.v1;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The id of a group (a page or double page) of a project document. Ids are interned: one name
 * gives one instance, so ids may be compared by identity. Each id has a logical page number that
 * orders the groups: Cover 0, DoublePage n n+1, Page n n, Month n n, and four groups per card
 * (Exterior_Front, Interior_Front, Interior_Back, Exterior_Back).
 */
public final class GroupId implements Comparable<GroupId>
{
   private static final Map<String, GroupId> sIds = new LinkedHashMap<>();
   private static final Pattern NUMBERED = Pattern.compile("([A-Za-z_]+?)(\\d+)");
   private static final String DOUBLE_PAGE = "DoublePage";
   private static final String PAGE = "Page";
   private static final String MONTH = "Month";
   private static final String[] CARD_PAGES = {"Exterior_Front", "Interior_Front", "Interior_Back", "Exterior_Back"};

   public static final GroupId Cover = valueOf("Cover");
   public static final GroupId AddressSide = valueOf("AddressSide");
   public static final GroupId TemporaryDoublePage = valueOf("TemporaryDoublePage");
   public static final GroupId Page0 = getPage(0);
   public static final GroupId Page1 = getPage(1);
   public static final GroupId DoublePage0 = getDoublePage(0);
   public static final GroupId DoublePage1 = getDoublePage(1);
   public static final GroupId Exterior_Front0 = getCardGroup(0, true, false);
   public static final GroupId Exterior_Back0 = getCardGroup(0, true, true);
   public static final GroupId Interior_Front0 = getCardGroup(0, false, false);
   public static final GroupId Interior_Back0 = getCardGroup(0, false, true);

   private final String mName;
   private final int mLogicalPageNumber;

   private GroupId(String name, int logicalPageNumber)
   {
      mName = name;
      mLogicalPageNumber = logicalPageNumber;
   }

   /**
    * The id of the name; ids of unknown form get logical page number -1, the temporary double
    * page the largest number.
    */
   public static synchronized GroupId valueOf(String name)
   {
      GroupId id = sIds.get(name);
      if (id == null)
      {
         id = new GroupId(name, logicalPageNumber(name));
         sIds.put(name, id);
      }
      return id;
   }

   public static GroupId fromString(String name)
   {
      return name == null ? null : valueOf(name);
   }

   private static int logicalPageNumber(String name)
   {
      if (name.equals("Cover") || name.equals("AddressSide"))
      {
         return 0;
      }
      if (name.equals("TemporaryDoublePage"))
      {
         return Integer.MAX_VALUE;
      }
      Matcher m = NUMBERED.matcher(name);
      if (m.matches())
      {
         int n = Integer.parseInt(m.group(2));
         switch (m.group(1))
         {
            case DOUBLE_PAGE:
               return n + 1;
            case PAGE:
            case MONTH:
               return n;
            default:
               for (int i = 0; i < CARD_PAGES.length; i++)
               {
                  if (CARD_PAGES[i].equals(m.group(1)))
                  {
                     return n * CARD_PAGES.length + i;
                  }
               }
         }
      }
      return -1;
   }

   public static GroupId getDoublePage(int index)
   {
      return valueOf(DOUBLE_PAGE + index);
   }

   public static GroupId getPage(int index)
   {
      return valueOf(PAGE + index);
   }

   /**
    * The group of a calendar month, 1 (January) to 12.
    */
   public static GroupId getMonth(int month)
   {
      return valueOf(MONTH + month);
   }

   /**
    * One of the four groups of a card: outer or inner side, front or back page.
    */
   public static GroupId getCardGroup(int cardIndex, boolean exterior, boolean back)
   {
      String page = exterior ? (back ? CARD_PAGES[3] : CARD_PAGES[0]) : (back ? CARD_PAGES[2] : CARD_PAGES[1]);
      return valueOf(page + cardIndex);
   }

   public static boolean isDoublePage(GroupId id)
   {
      return id != null && id != TemporaryDoublePage && id.mName.startsWith(DOUBLE_PAGE);
   }

   public static synchronized List<GroupId> values()
   {
      return new ArrayList<>(sIds.values());
   }

   public int getLogicalPageNumber()
   {
      return mLogicalPageNumber;
   }

   public String name()
   {
      return mName;
   }

   @Override
   public String toString()
   {
      return mName;
   }

   /**
    * Orders by logical page number, then by name (sets of ids, such as the render engine's
    * invalidated groups, are sorted).
    */
   @Override
   public int compareTo(GroupId other)
   {
      int byPage = Integer.compare(mLogicalPageNumber, other.mLogicalPageNumber);
      return byPage != 0 ? byPage : mName.compareTo(other.mName);
   }
}
