package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products;

import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Orders the products of a start screen page by the season: each season has a list of product
 * names (a string array resource); products not in the list follow in their own order.
 */
public class ProductSorter<T extends Enum<T>> {

    /**
     * @return true from April to September
     */
    static boolean isSummer(Calendar now) {
        int month = now.get(Calendar.MONTH);
        return month >= Calendar.APRIL && month <= Calendar.SEPTEMBER;
    }

    public T[] getSortedProducts(ViewContext ctx, int summerOrderRes, int winterOrderRes, T[] products) {
        String[] order = ctx.getContext().getResources().getStringArray(isSummer(Calendar.getInstance()) ? summerOrderRes : winterOrderRes);
        return sort(order, products);
    }

    static <T extends Enum<T>> T[] sort(String[] order, T[] products) {
        List<T> rest = new ArrayList<>(Arrays.asList(products));
        List<T> sorted = new ArrayList<>();
        for (String name : order) {
            for (T product : products) {
                if (product.name().equals(name) && rest.remove(product)) {
                    sorted.add(product);
                }
            }
        }
        sorted.addAll(rest);
        return sorted.toArray(Arrays.copyOf(products, 0));
    }
}
