/*
 * Turns catalogue data from an ArticleProvider into display strings and SubProductInfo entries for
 * product screens: lowest prices, paper and cover labels, print sizes and shipping-day ranges.
 * Every method is static and the class keeps no state of its own; each call reads the provider
 * and, for text, the Context resources. Price methods scan Price lists for a minimum and pass the
 * resulting Money to Formatter. Shipping methods derive a from-to day string per article and then
 * fold it over article lists or categories. The SubProductInfo builders combine both to fill one
 * entry per paper or per cover and paper pair, which can then be sorted.
 */
package de.brilaro.cewe.applib.core.ui.model;

import android.content.Context;
import android.support.annotation.Nullable;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.Asterisks;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.edit.PEE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.startscreen.views.viewproduct.SubProductInfo;
import de.brilaro.cewe.applib.core.utils.UtilDelivery;
import de.brilaro.cewe.resources.AddonCategory;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleCover;
import de.brilaro.cewe.resources.ArticlePaper;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.model.Article;
import de.brilaro.cewe.xtci.model.Price;
import de.brilaro.cewe.xtci.model.ShippingTime;
import de.brilaro.core.i18n.Money;
import de.brilaro.core.log.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.slf4j.LoggerFactory;

import std.Callable;
import std.Err;
import std.Result;

// TODO split me up
public class UtilProductInfo
{
	/**
	 Find first lowest price from the given product ids
	 */
	public static String getLowestPrice(List<Integer> articleIds, ArticleProvider articleProvider,
			 Context context)
	{
		// Delegates with overall set to true, so the formatter receives the overall flag as true.
		return getLowestPrice(articleIds, articleProvider, context, true);
	}


	/**
	 Find first lowest price from the given product ids
	 */
	public static String getLowestPrice(List<Integer> articleIds, ArticleProvider articleProvider,
			 Context context, boolean overall)
	{
		// Integer.MAX_VALUE is the sentinel for no price seen yet; any real price replaces it, and
		// if it survives the loop no usable price was found.
		int minPrice = Integer.MAX_VALUE;
		for (Integer articleId : articleIds)
		{
			Article article = null;
			try
			{
				// Ids the provider cannot resolve are logged and skipped, so one missing article
				// does not stop the others from being compared.
				article = articleProvider.getArticleById(articleId);
			} catch (EntityNotFoundException e)
			{
				LoggerFactory.getLogger(UtilProductInfo.class).error(
						"getLowestPrice: could not find the article id: " + articleId);
				continue;
			}
			// Base and discount prices of every found article share one minimum, e.g. base 1299
			// and 999 plus discount 899 gives 899; discount prices are read here whatever overall
			// is, since overall only reaches the formatter.
			for (Price price : article.getBasePrices().getPrices())
			{
				if (price.getPrice() < minPrice)
					minPrice = price.getPrice();
			}
			if (article.getDiscountPrices() != null)
			{
				for (Price price : article.getDiscountPrices()
						.getPrices())
				{
					if (price.getPrice() < minPrice)
						minPrice = price.getPrice();
				}
			}
		}
		// Reached when every id was missing or no article carried any price; callers get an empty
		// string rather than null.
		if (minPrice == Integer.MAX_VALUE)
		{
			LoggerFactory.getLogger(UtilProductInfo.class).error(
					"getLowestPrice: could not find the lowest price for article ids: " + articleIds);
			return "";
		}
		try
		{
			// The minimum becomes Money in the provider's currency; any throwable from this or
			// from the formatter is caught below and also yields an empty string.
			Money articlePrice = Money.moneyOf(articleProvider.getCurrency(), minPrice);
			// The choice goes by how many ids were passed, not how many were found: two ids where
			// one is missing still use formatMoneyOf.
			if (articleIds.size() > 1)
				return Formatter
						.formatMoneyOf(context, articlePrice, Asterisks.LEVEL_ONE, false, overall);
			else
				return Formatter.formatMoney(context, articlePrice, Asterisks.LEVEL_ONE, false, overall);
		} catch (Throwable e)
		{
			LoggerFactory.getLogger(UtilProductInfo.class).warn(
					"failed to retrieve lowest price for " + articleIds, e);
			return "";
		}
	}

	/**
	 Find first lowest price from the given article.
	 */
	public static String getLowestPrice(Article article, ArticleProvider articleProvider,
			 Context context, boolean overall)
	{
		// Delegates with manyPriceanwser false, so an article with several prices gets the
		// LEVEL_ONE asterisk.
		return getLowestPrice(article, articleProvider, context, overall, false);
	}


	/**
	 Find first lowest price from the given article.
	 */
	public static String getLowestPrice(Article article, ArticleProvider articleProvider,
			 Context context, boolean overall, boolean manyPriceanwser)
	{
		// Check for different prices
		boolean manyPrices = false;
		// manyPrices decides between formatMoneyOf and formatMoney; it is true when the base list
		// has two or more entries, or, only when overall is set, when the discount list does.
		if (article.getBasePrices().getPrices().size() > 1)
			manyPrices = true;
		if (overall && article.getDiscountPrices() != null
				&& article.getDiscountPrices().getPrices().size() > 1)
		{
			manyPrices = true;
		}

		// The numeric minimum comes from the Money overload below with the same overall flag; its
		// null result (no prices or a currency failure) becomes an empty string.
		Money money = getLowestPrice(article, articleProvider, overall);
		if (money == null)
		{
			return "";
		}

		try
		{
			// Worked case: base prices 999 and 1299 make manyPrices true, so 999 goes through
			// formatMoneyOf with LEVEL_NONE when manyPriceanwser is set and LEVEL_ONE otherwise; a
			// single base price goes through formatMoney with LEVEL_NONE.
			if (manyPrices)
			{
				if (manyPriceanwser)
				{
					return Formatter.formatMoneyOf(context, money, Asterisks.LEVEL_NONE);
				} else
				{
					return Formatter.formatMoneyOf(context, money, Asterisks.LEVEL_ONE);
				}
			} else
				return Formatter.formatMoney(context, money, Asterisks.LEVEL_NONE);
		} catch (Throwable e)
		{
			LoggerFactory.getLogger(UtilProductInfo.class).warn(
					"failed to retrieve lowest price for " + article.getId(), e);
			return "";
		}
	}

	/**
	 * Find first lowest price from the given article.
	 * @param article instance of the queried article
	 * @param articleProvider instance of the ArticleProvider for currency
	 * @param overall if true, discount price is used in computation too
	 * @return null if an error occurs, a Money-instance otherwise.
	 * <b>Careful:</b> this instance can be 0.
	 */
	@Nullable public  static Money getLowestPrice(Article article, ArticleProvider articleProvider, boolean overall)
	{
		// Same sentinel scan as the list overload but for one article, and discount prices join
		// only when overall is true; e.g. base 1500 and discount 1200 give 1200 with overall and
		// 1500 without.
		int minPrice = Integer.MAX_VALUE;
		for (Price price : article.getBasePrices().getPrices())
		{
			if (price.getPrice() < minPrice)
				minPrice = price.getPrice();
		}
		if (overall)
		{
			if (article.getDiscountPrices() != null)
			{
				for (Price price : article.getDiscountPrices()
						.getPrices())
				{
					if (price.getPrice() < minPrice)
						minPrice = price.getPrice();
				}
			}
		}
		// No prices at all: logged and null returned, which callers must check.
		if (minPrice == Integer.MAX_VALUE)
		{
			LoggerFactory.getLogger(UtilProductInfo.class).error(
					"getLowestPrice: could not find the lowest price for article ids: " + article.getId());
			return null;
		}
		try
		{
			// Any throwable from the currency lookup or Money creation is logged and mapped to
			// null as well.
			return Money.moneyOf(articleProvider.getCurrency(), minPrice);
		} catch (Throwable e)
		{
			LoggerFactory.getLogger(UtilProductInfo.class).warn(
					"failed to retrieve lowest price for " + article.getId(), e);
			return null;
		}
	}

	/**
	 Find first lowest price from the given article.
	 */
	public static String getLowestPrice(Article article, ArticleProvider articleProvider,
			 Context context)
	{
		// Convenience form with overall true and manyPriceanwser false.
		return getLowestPrice(article, articleProvider, context, true);
	}

	/**
	 Return the description for the {@link ArticlePaper}
	 */
	public static String getSubtitleForPaperType(ArticlePaper paperType, Context context)
	{
		// Only the five poster paper constants have description resources; every other paper gets
		// a fixed placeholder string instead of an exception.
		if (paperType == ArticlePaper.PPremiumMatt)
			return context.getString(R.string.st_tile_paper_premium_matt_description);
		else if (paperType == ArticlePaper.PPremiumGlossy)
			return context.getString(R.string.st_tile_paper_premium_glossy_description);
		else if (paperType == ArticlePaper.PSilkRaster)
			return context.getString(R.string.st_tile_paper_premium_silk_description);
		else if (paperType == ArticlePaper.PFineArtMatt)
			return context.getString(R.string.st_tile_paper_premium_fine_art_description);
		else if (paperType == ArticlePaper.PPremiumPerlmut)
			return context.getString(R.string.st_tile_paper_premium_pearl_description);
		else
			return "TODO Text for Papertype does not exist";
	}

	/**
	 * Create a title which is used in {@link SubProductInfo}
	 */
	public static String getTitleForPaper(ArticleCategory paperType, Context context)
	{
		// Maps the three print categories to title resources; getSubProductInfos calls it with the
		// paper-and-print keys from getMatchingArticlesWithPaper, and any other category gets the
		// placeholder text.
		if (paperType == ArticleCategory.NormalPrint)
			return context.getString(R.string.as_paper_print);
		else if (paperType == ArticleCategory.GlossyPrint)
			return context.getString(R.string.as_paper_print_glossy);
		else if (paperType == ArticleCategory.FotoPaperPrint)
			return context.getString(R.string.as_paper_photopaper_glossy);
		else
			return "TODO Text for Papertype does not exist";
	}

	/**
	 * Category counterpart used for paper-and-print entries; it reuses the poster description
	 * resources, NormalPrint to matt, GlossyPrint to glossy and FotoPaperPrint to silk.
	 */
	public static String getSubtitleForPaperType(ArticleCategory cat, Context context)
	{
		if (cat == ArticleCategory.NormalPrint)
			return context.getString(R.string.st_tile_paper_premium_matt_description);
		else if (cat == ArticleCategory.GlossyPrint)
			return context.getString(R.string.st_tile_paper_premium_glossy_description);
		else if (cat == ArticleCategory.FotoPaperPrint)
			return context.getString(R.string.st_tile_paper_premium_silk_description);
		else
			return "TODO Text for Papertype does not exist";
	}

	public static String replaceStringForCover(String cover, Context context)
	{
		// Keywords are checked in the order hard, soft, tacked, and only the first one found is
		// replaced (all of its occurrences), so a string holding both hard and soft only gets hard
		// localized; matching is case sensitive and a null cover throws.
		if (cover.contains("hard"))
			return cover.replace("hard", context.getResources().getString(R.string.as_cover_hard));
		else if (cover.contains("soft"))
			return cover.replace("soft", context.getResources().getString(R.string.as_cover_soft));
		else if (cover.contains("tacked"))
			return cover.replace("tacked",
					context.getResources().getString(R.string.as_cover_booklet));
		else
			return cover;
	}

	public static String replaceStringForPaper(String paperAndPrint, Context context)
	{
		// Each branch looks for one paper constant's toString text inside the string and replaces
		// it with a localized label; the first matching branch wins, so reordering the branches
		// changes results for strings that contain more than one constant.
		if (paperAndPrint.contains(ArticlePaper.BookPrintMatt.toString()))
			return paperAndPrint.replace(ArticlePaper.BookPrintMatt.toString(),
					context.getString(R.string.as_paper_print));
		else if (paperAndPrint.contains(ArticlePaper.BookPrintGlossy.toString()))
			return paperAndPrint.replace(ArticlePaper.BookPrintGlossy.toString(),
					context.getString(R.string.as_paper_print_glossy));
		else if (paperAndPrint.contains(ArticlePaper.BookPhotopaperMatt.toString()))
			return paperAndPrint.replace(ArticlePaper.BookPhotopaperMatt.toString(),
					context.getString(R.string.as_paper_photopaper));
		else if (paperAndPrint.contains(ArticlePaper.BookPhotopaperGlossy.toString())
				|| paperAndPrint.equals(ArticlePaper.CalendarPhotopaperGlossy.toString()))
		{
			// Entered when the text contains the book glossy photopaper name or is exactly the
			// calendar glossy photopaper name; both replacements run, so either form ends up with
			// the same label.
			paperAndPrint = paperAndPrint.replace(ArticlePaper.BookPhotopaperGlossy.toString(),
					context.getString(R.string.as_paper_photopaper_glossy));
			return paperAndPrint.replace(ArticlePaper.CalendarPhotopaperGlossy.toString(),
					context.getString(R.string.as_paper_photopaper_glossy));
		} else if (paperAndPrint.contains(ArticlePaper.BookPrintPremiumMatt.toString()))
			return paperAndPrint.replace(ArticlePaper.BookPrintPremiumMatt.toString(),
					context.getString(R.string.as_paper_print_premium));
		else if (paperAndPrint.contains(ArticlePaper.PPremiumMatt.toString()))
			return paperAndPrint.replace(ArticlePaper.PPremiumMatt.toString(),
					context.getString(R.string.pl_product_premium_poster_matte));
		else if (paperAndPrint.contains(ArticlePaper.PPremiumPerlmut.toString()))
			return paperAndPrint.replace(ArticlePaper.PPremiumPerlmut.toString(),
					context.getString(R.string.pl_product_premium_poster_pearl));
		else if (paperAndPrint.contains(ArticlePaper.PPremiumGlossy.toString()))
			return paperAndPrint.replace(ArticlePaper.PPremiumGlossy.toString(),
					context.getString(R.string.pl_product_premium_poster_glossy));
		else if (paperAndPrint.contains(ArticlePaper.PSilkRaster.toString()))
			return paperAndPrint.replace(ArticlePaper.PSilkRaster.toString(),
					context.getString(R.string.pl_product_premium_poster_silk));
		else if (paperAndPrint.contains(ArticlePaper.PFineArtMatt.toString()))
			return paperAndPrint.replace(ArticlePaper.PFineArtMatt.toString(),
					context.getString(R.string.pl_product_premium_poster_fine_art));
		else
			return paperAndPrint;
	}

	/**
	 Return the readable print-size from the given article.
	 */
	public static String getReadablePrintSize(int articleId, ArticleProvider articleProvider)
	{
		try
		{
			// The provider's article name serves as the readable size; a missing article is logged
			// and yields an empty string.
			return articleProvider.getName(articleId);
		} catch (EntityNotFoundException entityNotFoundException)
		{
			Log.e(UtilProductInfo.class, "Article not found : " + articleId);
		}
		return "";
	}

	/**
	 Return the size e.g. for posters from the given category.
	 */
	public static String getReadablePrintSize(Context context, ArticleCategory articleCat,
			ArticleProvider articleProvider)
	{
		// Only the P9er to P13er categories have fixed format resources; any other category leaves
		// this switch without returning and goes on to the second one.
		switch (articleCat)
		{
			case P9er:
			{
				return context.getResources().getString(R.string.creative_photos_format_9);
			}
			case P10er:
			{
				return context.getResources().getString(R.string.creative_photos_format_10);
			}
			case P11er:
			{
				return context.getResources().getString(R.string.creative_photos_format_11);
			}
			case P13er:
			{
				return context.getResources().getString(R.string.creative_photos_format_13);
			}
		}
		// C-categories take the name of the first article the provider lists for them; when that
		// list is null or empty, the article is missing, or the category matches neither switch,
		// the result is an empty string.
		switch (articleCat)
		{
			case C9er:
			case C10er:
			case C11er:
			case C13er:
			case C15er:
			case C20er:
				try
				{
					List<Integer> articles = articleProvider.getArticles(articleCat);
					if (articles != null && articles.size() > 0)
						return articleProvider.getName(articles.get(0));
				} catch (EntityNotFoundException entityNotFoundException)
				{
					Log.e(UtilProductInfo.class,
							"Article not found for category: " + articleCat);
				}
		}
		return "";
	}

	/**
	 Get the price of the article
	 */
	public static String getPrice(int articleId, boolean withPriceStar, Context context,
			ArticleProvider articleProvider, boolean withTax)
	{
		// addonId -1 is the no-addon marker for the full overload; the base price is included and
		// LEVEL_ONE asterisks are used.
		return getPrice(articleId, -1, withPriceStar, false, context, articleProvider,
				Asterisks.LEVEL_ONE, withTax);
	}

	/**
	 Get the price of addon if exists
	 */
	public static String getPrice(int articleId, int addonId, boolean withPriceStar,
			boolean noBasePrice, Context context, ArticleProvider articleProvider,
			Asterisks level, boolean withTax)
	{
		try
		{
			// base stays null when noBasePrice is set, so without an addon the value handed to the
			// formatter is then null as well.
			Money base = null;
			if (!noBasePrice)
			{
				base = articleProvider.getArticleBasePrice(articleId);
			}

			Money addOnPrice = null;
			if (addonId != -1)
			{
				// The addon price is requested with the literal arguments 1 and 1 and the delivery
				// type that UtilDelivery picks for the article; when a base price exists the two
				// are summed, e.g. base 1999 plus addon 500 gives 2499.
				addOnPrice = articleProvider.getAddonPrice(articleId, 1, addonId, 1,
						UtilDelivery.getMailOrderOrFirstAvailableDeliveryType(articleProvider,
								articleId));
				if (!noBasePrice && base != null)
					addOnPrice = base.add(addOnPrice);
			} else
				addOnPrice = base;

			// withTax only reaches formatMoneyOf; the formatMoney path does not take it.
			if (withPriceStar)
			{
				return Formatter
						.formatMoneyOf(context, addOnPrice, level, noBasePrice, withTax);
			} else
			{
				return Formatter.formatMoney(context, addOnPrice, level, noBasePrice);
			}
		} catch (EntityNotFoundException e)
		{
			// Unlike the lowest-price methods, a missing article here returns null, not an empty
			// string.
			LoggerFactory.getLogger(UtilProductInfo.class).warn(
					"failed to retrieve price for {}", articleId);
		}
		return null;
	}

	@Nullable public static String getShortestShippingTime(Article article, DeliveryType deliveryType)
	{
		// Takes the from-to string and keeps the part before the dash, e.g. 2-4 gives 2; a plain 3
		// is returned unchanged and null stays null.
		String dayTime = getFromToShippingTime(article, deliveryType);

		if (dayTime != null && dayTime.contains("-"))
		{
			dayTime = dayTime.substring(0, dayTime.indexOf('-'));
		}
		return dayTime;
	}

	@Nullable public static String getShortestShippingTime(List<Integer> articleIds,
			ArticleProvider articleProvider, DeliveryType deliveryType)
	{
		String time = null;
		try
		{
			// The first article seeds time; the loop then visits every id, including the first
			// again, and keeps the numerically smallest non-null day value.
			if (articleIds.size() > 0)
			{
				time = getShortestShippingTime(articleProvider.getArticleById(articleIds.get(0)),
						deliveryType);
			}
			for (Integer articleId : articleIds)
			{
				String newTime = getShortestShippingTime(articleProvider.getArticleById(articleId),
						deliveryType);
				// Days are compared as integers, not strings, so 9 beats 10; a null time is always
				// replaced, even by a null newTime.
				if (time == null
						|| (newTime != null && Integer.valueOf(newTime) < Integer.valueOf(time)))
				{
					time = newTime;
				}
			}
		} catch (EntityNotFoundException e)
		{
			// A missing article ends the scan early, and the minimum found so far, possibly null,
			// is returned.
			e.printStackTrace();
		}
		return time;
	}

	/**
	 * Mirrors the shortest scan: it seeds with the first article and keeps the numerically largest
	 * day value, e.g. ids with 2-4 and 3-6 give 6.
	 */
	@Nullable public static String getLongestShippingTime(List<Integer> articleIds,
			ArticleProvider articleProvider, DeliveryType deliveryType)
	{
		String time = null;
		try
		{
			if (articleIds.size() > 0)
			{
				time = getLongestShippingTime(articleProvider.getArticleById(articleIds.get(0)),
						deliveryType);
			}
			for (Integer articleId : articleIds)
			{
				String newTime = getLongestShippingTime(articleProvider.getArticleById(articleId),
						deliveryType);
				if (time == null
						|| (newTime != null && Integer.valueOf(newTime) > Integer.valueOf(time)))
				{
					time = newTime;
				}
			}
		} catch (EntityNotFoundException e)
		{
			// As above, a lookup failure returns whatever maximum had been found up to that point.
			e.printStackTrace();
		}
		return time;
	}

	@Nullable public static String getLongestShippingTime(Article article, DeliveryType deliveryType)
	{
		String dayTime = getFromToShippingTime(article, deliveryType);

		if (dayTime != null && dayTime.contains("-"))
		{
			// Keeps the part after the dash, e.g. 2-4 gives 4.
			dayTime = dayTime.substring(dayTime.indexOf('-') + 1, dayTime.length());
		}

		return dayTime;
	}

	@Nullable public static String getFromToShippingTime(Article article, DeliveryType deliveryType)
	{
		// Without shipping data the result is null; if several non-express entries match the
		// requested delivery type, the last one in the list wins.
		String dayTime = null;
		if (article != null && article.getShippingTimes() != null
				&& article.getShippingTimes().getShippingTimes() != null)
		{
			for (ShippingTime time : article.getShippingTimes().getShippingTimes())
			{
				// deliveryType is dereferenced for each shipping entry, so it must not be null
				// once the article has shipping times.
				if (time.getDeliveryType() == deliveryType.getId() && time.getExpress() == 0)
				{
					dayTime = time.getDays();
				}
			}
		}
		// A range with equal ends collapses to one value, e.g. 3-3 becomes 3, while 2-4 stays as
		// it is.
		if (dayTime != null && dayTime.contains("-"))
		{
			if (dayTime.substring(0, dayTime.indexOf('-')).equals(
					dayTime.substring(dayTime.indexOf('-') + 1, dayTime.length())))
			{
				dayTime = dayTime.substring(0, dayTime.indexOf('-'));
			}
		}
		return dayTime;
	}

	public static String getLongestAndShortestShippingTime(ArticleCategory articleCategory,
			ArticleProvider articleProvider, DeliveryType deliveryType)
	{
		// Both ends are computed over all articles of the category; if one side is null the other
		// is returned alone, and null only when both are.
		String longestDeliveryTime = getLongestShippingTimeForCategory(articleCategory,
				articleProvider, deliveryType);
		String shortestDeliveryTime = getShortestShippingTimeForCategory(articleCategory,
				articleProvider, deliveryType);

		if (longestDeliveryTime == null && shortestDeliveryTime == null)
			return null;

		if (longestDeliveryTime == null)
			return shortestDeliveryTime;
		if (shortestDeliveryTime == null)
			return longestDeliveryTime;

		// Equal ends give one number, different ends give shortest-longest, e.g. 2 and 5 give 2-5.
		if (shortestDeliveryTime.equals(longestDeliveryTime))
		{
			return shortestDeliveryTime;
		} else
		{
			return shortestDeliveryTime + "-" + longestDeliveryTime;
		}
	}

	public static String getLongestAndShortestShippingTime(Integer articleId,
			ArticleProvider articleProvider, DeliveryType deliveryType)
	{
		// Wraps the single id in a list so the list overload does the work.
		ArrayList<Integer> articles = new ArrayList<Integer>();
		articles.add(articleId);
		return getLongestAndShortestShippingTime(articles, articleProvider, deliveryType);
	}

	public static String getLongestAndShortestShippingTime(List<Integer> articleIds,
			ArticleProvider articleProvider, DeliveryType deliveryType)
	{
		// Same combination as the category overload, but over an explicit id list.
		String longestDeliveryTime = getLongestShippingTime(articleIds, articleProvider,
				deliveryType);
		String shortestDeliveryTime = getShortestShippingTime(articleIds, articleProvider,
				deliveryType);

		if (longestDeliveryTime == null && shortestDeliveryTime == null)
			return null;

		if (longestDeliveryTime == null)
			return shortestDeliveryTime;
		if (shortestDeliveryTime == null)
			return longestDeliveryTime;

		if (shortestDeliveryTime.equals(longestDeliveryTime))
		{
			return shortestDeliveryTime;
		} else
		{
			return shortestDeliveryTime + "-" + longestDeliveryTime;
		}
	}

	/**
	 Return the shortest needed delivery time(day) from category.
	 */
	public static String getShortestShippingTimeForCategory(ArticleCategory articleCat,
			ArticleProvider articleProvider, DeliveryType deliveryType)
	{
		// The category's article ids are fetched here and handed to the list scan, which seeds
		// from the first id.
		List<Integer> articles = articleProvider.getArticles(articleCat);
		return getShortestShippingTime(articles, articleProvider, deliveryType);
	}

	/**
	 Return the longest needed delivery time(day) from category.
	 */
	public static String getLongestShippingTimeForCategory(ArticleCategory articleCat,
			ArticleProvider articleProvider, DeliveryType deliveryType)
	{
		// Category counterpart of the shortest lookup, feeding the list scan that keeps the
		// largest value.
		List<Integer> articles = articleProvider.getArticles(articleCat);
		return getLongestShippingTime(articles, articleProvider, deliveryType);
	}

	/**
	 Get all matching articles from papers which are included in the given categories.
	 */
	public static TreeMap<ArticleCategory, List<Article>> getMatchingArticlesWithPaper(
			ArticleProvider provider, ArticleCategory... categories)
	{
		// A null varargs array is rejected; an empty one is passed on to the provider.
		if (categories == null)
			throw new IllegalArgumentException();
		List<Integer> articles = provider.getArticlesByCategories(categories);

		// Keys are ArticleCategory enum constants, so the TreeMap yields its entries in the enum's
		// declaration order rather than in lookup order.
		TreeMap<ArticleCategory, List<Article>> macthingWithPapers = new TreeMap<ArticleCategory, List<Article>>();
		for (Integer articleId : articles)
		{
			try
			{
				// search paper-category
				ArticleCategory paperCat = null;
				// Only the first of the article's categories that counts as paper-and-print is
				// used; articles without one are left out of the map.
				for (ArticleCategory cat : provider.getArticleCategories(articleId))
				{
					if (ArticleCategory.isPaperAndPrintCategory(cat))
					{
						paperCat = cat;
						break;
					}
				}

				// add to map
				if (paperCat != null)
				{
					// A list is created on first use of a key, and each full Article is then
					// appended to it.
					List<Article> paperArticles = macthingWithPapers.get(paperCat);
					if (paperArticles == null)
					{
						paperArticles = new ArrayList<Article>();
						macthingWithPapers.put(paperCat, paperArticles);
					}
					paperArticles.add(provider.getArticleById(articleId));
				}

			} catch (EntityNotFoundException e)
			{
				// A missing article or category lookup aborts the whole grouping as an unchecked
				// exception.
				throw new RuntimeException(e);
			}
		}

		return macthingWithPapers;
	}

	public static List<SubProductInfo> getSubProductInfos(ArticleProvider provider,
			Context context, boolean addPriceStar, boolean singleCoverPaper,
			boolean addPriceToDescription, boolean addDeliveryToDescription,
			boolean addPapertypeToDescription, ArticleCategory... articleCategories)
	{
		List<SubProductInfo> result = new ArrayList<SubProductInfo>();

		// Get all articles from the different categories which match with different papers
		TreeMap<ArticleCategory, List<Article>> paperList = getMatchingArticlesWithPaper(provider,
				articleCategories);

		// Attach price to it
		for (Map.Entry<ArticleCategory, List<Article>> macthingEntry : paperList.entrySet())
		{
			// One entry is built per paper-and-print category found among the given categories.
			SubProductInfo info = new SubProductInfo();

			Article minimumPriceArticle = null;
			int minimumPrice = Integer.MAX_VALUE;
			// The article holding the smallest base price across the group is chosen, e.g. 1099 in
			// one article and 899 in another picks the second; discount prices are not considered
			// here.
			for (Article article : macthingEntry.getValue())
			{
				for (Price price : article.getBasePrices().getPrices())
				{
					if (price.getPrice() < minimumPrice)
					{
						minimumPrice = price.getPrice();
						minimumPriceArticle = article;
					}
				}
			}
			// Add Delivery to product
			if (addDeliveryToDescription && minimumPriceArticle.getShippingTimes() != null)
			{
				// Delivery days are the cheapest article's shortest shipping value for the
				// delivery type UtilDelivery picks for it.
				String otherDeliveryTime = getShortestShippingTime(minimumPriceArticle,
						UtilDelivery.getMailOrderOrFirstAvailableDeliveryType(provider,
								minimumPriceArticle.getId()));
				info.setDeliveryInDays(otherDeliveryTime);
			}

			// Title and optional subtitle come from the category key; the price text, when
			// requested, is the cheapest article's base price with the price star and without tax.
			info.setTitle(getTitleForPaper(macthingEntry.getKey(), context));
			info.setPaperAndPrintCategory(macthingEntry.getKey());

			// Add paper to subtitle
			if (addPapertypeToDescription)
				info.setSubTitle(getSubtitleForPaperType(macthingEntry.getKey(), context));

			if (addPriceToDescription)
				info.setPrice(getPrice(minimumPriceArticle.getId(), true, context,
						provider, false));
			result.add(info);
		}

		return result;
	}

	// Returns either all combinations from Cover and Paper, or one entry per paper with its cheapest article
	public static List<SubProductInfo> getSubProductInfos(ArticleProvider provider,
			Context context, ArticleCategory articleCategory, boolean addPriceStar,
			boolean singleCoverPaper, boolean addPriceToDescription,
			boolean addDeliveryToDescription, boolean addPapertypeToDescription)
	{

		// Entries are added as they are built; an EntityNotFoundException stops the loops, and the
		// entries built so far are returned.
		List<SubProductInfo> result = new ArrayList<SubProductInfo>();

		try
		{
			// When both flags are set there is one entry per cover and paper pair the category
			// offers, titled cover, en dash, paper name.
			if (addPriceStar && singleCoverPaper)
			{
				for (ArticleCover cover : provider.getCovers(articleCategory).keySet())
				{
					for (ArticlePaper paper : provider.getPapers(articleCategory, cover).keySet())
					{
						Article article = provider.getArticle(articleCategory, cover, paper);
						SubProductInfo info = new SubProductInfo();
						info.setTitle(article.getCover() + " \u2013 " + paper.name());
						info.setMaxPages(article.getMaxPages());

						if (addPriceToDescription)
							info.setPrice(getPrice(article.getId(), true, context,
									provider, false));
						if (addPapertypeToDescription)
							info.setSubTitle(getSubtitleForPaperType(paper, context));
						// In this branch the delivery days are set whenever the article has
						// shipping times, independent of addDeliveryToDescription.
						if (article.getShippingTimes() != null)
						{
							String otherDeliveryTime = getShortestShippingTime(article,
									UtilDelivery.getMailOrderOrFirstAvailableDeliveryType(provider,
											article.getId()));
							info.setDeliveryInDays(otherDeliveryTime);
						}
						info.setCover(cover);
						info.setPaper(paper);

						result.add(info);
						Log.d(UtilProductInfo.class,
								"SubProduct" + "-Cover: " + article.getCover() + ", Paper: "
										+ paper.name() + ", MaxPages: " + article.getMaxPages());
					}
				}
			} else
			{
				// Otherwise there is one entry per paper of the category, built from whichever of
				// its articles has the lowest base price.
				for (Map.Entry<ArticlePaper, List<Integer>> papers : provider.getPapers(articleCategory)
						.entrySet())
				{
					SubProductInfo info = new SubProductInfo();

					Article minimumPriceArticle = null;
					int minimumPrice = Integer.MAX_VALUE;
					for (Integer articleId : papers.getValue())
					{
						Article article = provider.getArticleById(articleId);
						for (Price price : article.getBasePrices().getPrices())
						{
							if (price.getPrice() < minimumPrice)
							{
								minimumPrice = price.getPrice();
								minimumPriceArticle = article;
							}
						}
					}
					// Add Delivery to product
					if (addDeliveryToDescription && minimumPriceArticle.getShippingTimes() != null)
					{
						String otherDeliveryTime = getShortestShippingTime(minimumPriceArticle,
								UtilDelivery.getMailOrderOrFirstAvailableDeliveryType(provider,
										minimumPriceArticle.getId()));
						info.setDeliveryInDays(otherDeliveryTime);
					}

					// The title is the enum constant name, which getSortedSubProductInfos later
					// matches against its paper order.
					info.setTitle(papers.getKey().name());
					info.setPaper(papers.getKey());

					// Add paper to subtitle
					if (addPapertypeToDescription)
						info.setSubTitle(getSubtitleForPaperType(papers.getKey(), context));

					if (addPriceToDescription)
						info.setPrice(getPrice(minimumPriceArticle.getId(), true, context,
								provider, false));
					result.add(info);
				}
			}
		} catch (EntityNotFoundException e)
		{
			Log.d(UtilProductInfo.class,
					"Could not get SubProductInfo for category: " + articleCategory);
		}
		return result;
	}

    public static Callable<Result<List<SubProductInfo>, ? extends Err<?>>> getSubProductInfo(final ArticleProvider articleProvider,
																	   final Context context,
																	   final ArticleCategory articleCategory,
																	   final boolean addPriceStar,
																	   final boolean singleCoverAndPaper,
																	   final boolean addPriceToDescription,
																	   final boolean addDeliveryToDescription,
																	   final boolean addPapertypeToDescription) {
		// Nothing is loaded until the Callable is called; the lambda then builds the list and
		// always wraps it in Result.ok, so exceptions not caught inside the builders escape the
		// call instead of becoming an error result.
		return () -> Result.ok(getSubProductInfoInternal(articleProvider, context, articleCategory, addPriceStar,
				singleCoverAndPaper, addPriceToDescription, addDeliveryToDescription, addPapertypeToDescription));
	}

	private static List<SubProductInfo> getSubProductInfoInternal(ArticleProvider articleProvider, Context context,
																  ArticleCategory articleCategory, boolean addPriceStar,
																  boolean singleCoverAndPaper,
																  boolean addPriceToDescription,
																  boolean addDeliveryToDescription,
																  boolean addPapertypeToDescription) {
		// Forwards the flags unchanged to the single-category getSubProductInfos.
		return getSubProductInfos(articleProvider, context, articleCategory,
				addPriceStar, singleCoverAndPaper, addPriceToDescription, addDeliveryToDescription,
				addPapertypeToDescription);
	}

    /**
     * This method checks the minPages of a {@link ArticleCategory} and returns it
     */
    public static int getMinimumPages(ArticleProvider articleProvider, ArticleCategory articleCategory)
    {
        try
        {
            // Minimum pages are read from the first listed article only; -1 signals an empty
            // category or a missing article.
            List<Integer> articles = articleProvider.getArticles(articleCategory);
            if (articles.size() > 0)
                return articleProvider.getArticleById(articles.get(0)).getMinPages();
        } catch (EntityNotFoundException e)
        {
            Log.d(UtilProductInfo.class, "Could not get SubProductInfo for category: " + articleCategory);
        }
        return -1;
    }

	// Get video support from several articleIds
	public static boolean getVideoSupport(ArticleProvider articleProvider,
			int... articleId)
	{
		try
		{
			int amountVideoFiles = 0;
			// The first id is read directly, so at least one id must be passed; the video storage
			// addon categories of the remaining ids are added into the same set.
			Set<AddonCategory> addonCats = articleProvider.getAddonCategories(articleId[0],
					PEE_Cewe.ADDONS_VIDEO_STORAGE);
			if (articleId.length > 1)
			{
				for (int i = 1; i < articleId.length; i++)
				{
					addonCats.addAll(articleProvider.getAddonCategories(articleId[i],
							PEE_Cewe.ADDONS_VIDEO_STORAGE));
				}
			}
			// Support means at least one distinct video addon category across all ids; a lookup
			// failure counts as no support.
			amountVideoFiles = addonCats.size();

			if (amountVideoFiles > 0)
			{
				// Video support is on
				return true;
			} else
			{
				return false;
			}
		} catch (EntityNotFoundException e)
		{
			Log.d(UtilProductInfo.class, "Video-Addons not found" + e.getStackTrace());
		}
		return false;
	}

	public static List<SubProductInfo> getSortedSubProductInfos(final ArticleProvider provider,
			final Context context, final ArticleCategory articleCategories, boolean addPriceStar,
			boolean singleCoverAndPaper, boolean addPriceToDescription,
			boolean addDeliveryToDescription, boolean addPapertypeToDescription)
	{
		// The unsorted list is built first and then sorted in place.
		List<SubProductInfo> subProductInfos = getSubProductInfos(provider, context, articleCategories, addPriceStar, singleCoverAndPaper, addPriceToDescription, addDeliveryToDescription, addPapertypeToDescription);
		Collections.sort(subProductInfos, new Comparator<SubProductInfo>() {
			// Fixed display order of poster papers; a title's rank is the index of the first name
			// it contains, or -1 when none matches, so unmatched titles sort before all ranked
			// ones.
			ArticlePaper[] paperOrder = new ArticlePaper[] { ArticlePaper.PPremiumGlossy, ArticlePaper.PPremiumMatt,
					ArticlePaper.PPremiumPerlmut, ArticlePaper.PSilkRaster, ArticlePaper.PFineArtMatt };
			
			@Override
			public int compare(SubProductInfo lhs, SubProductInfo rhs) {
				int lhsPaperOrderValue = -1;
				int rhsPaperOrderValue = -1;
				for(int i = 0; i < paperOrder.length; i++){
					if(lhs.getTitle().contains(paperOrder[i].name())){
						lhsPaperOrderValue = i;
						break;
					}
				}
				for(int i = 0; i < paperOrder.length; i++){
					if(rhs.getTitle().contains(paperOrder[i].name())){
						rhsPaperOrderValue = i;
						break;
					}
				}
				
				// Paper rank decides first, e.g. PPremiumGlossy (0) comes before PPremiumMatt (1).
				int paperOrderDifference = lhsPaperOrderValue - rhsPaperOrderValue;
				if(paperOrderDifference != 0){
					return paperOrderDifference;
				}
				// Entries without a price go after priced ones, and two unpriced entries compare
				// as equal.
				if(lhs.getPrice() == null || rhs.getPrice() == null){
					return lhs.getPrice() == null ? (rhs.getPrice() == null ? 0 : 1) : -1;
				}
				// Prices are compared by their digits alone, e.g. a formatted 12,99 becomes 1299
				// and 9,50 becomes 950, so 9,50 sorts first.
				int lhsPrice = Integer.parseInt(lhs.getPrice().replaceAll("[\\D]", ""));
				int rhsPrice = Integer.parseInt(rhs.getPrice().replaceAll("[\\D]", ""));
				if(lhsPrice < rhsPrice){
					return -1;
				} else {
					return lhsPrice == rhsPrice ? 0 : 1;
				}
			}
		});
		return subProductInfos;
	}

}
