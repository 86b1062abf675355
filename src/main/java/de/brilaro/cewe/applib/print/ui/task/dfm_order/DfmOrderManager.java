/*
 * Stores photo machine orders as lines of a file in the app's private files directory. load parses
 * the file into a fresh list, store rewrites the whole file, and add and removeDisposableOrders
 * read the orders, change them and write them back. All file access goes through static
 * synchronized methods that share the class lock, so within one process one read-change-write
 * cannot be interleaved with another.
 */
package de.brilaro.cewe.applib.print.ui.task.dfm_order;

import android.content.Context;

import de.brilaro.cewe.applib.print.ui.task.dfm_order.model.DfmOrder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;

/**
 * The photo machine orders of the app, kept in the file dfm_orders of the app's files, one order a
 * line: code, creation time and end of validity (milliseconds), separated by ';'.
 */
public final class DfmOrderManager {
    static final String FILE_NAME = "dfm_orders";

    private DfmOrderManager() {
    }

    private static File getFile(Context context) {
        return new File(context.getFilesDir(), FILE_NAME);
    }

    static synchronized List<DfmOrder> load(Context context) {
        List<DfmOrder> orders = new ArrayList<>();
        File file = getFile(context);
        // A missing file counts as no orders.
        if (!file.exists()) {
            return orders;
        }
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                // Lines without exactly three fields are skipped; split drops trailing empty
                // fields, so "A;1;" has two fields and is skipped, as is any line whose code
                // itself holds ';'.
                String[] fields = line.split(";");
                if (fields.length == 3) {
                    orders.add(new DfmOrder(fields[0], Long.parseLong(fields[1]), Long.parseLong(fields[2])));
                }
            }
        } catch (IOException | NumberFormatException e) {
            // A bad number stops the reading; the orders parsed before that line are still
            // returned.
            LoggerFactory.getLogger(DfmOrderManager.class).error("cannot read the photo machine orders", e);
        }
        return orders;
    }

    private static synchronized void store(Context context, List<DfmOrder> orders) throws IOException {
        // The stream is opened without append, so afterwards the file holds exactly the given
        // orders.
        try (Writer out = new OutputStreamWriter(new FileOutputStream(getFile(context)), StandardCharsets.UTF_8)) {
            for (DfmOrder order : orders) {
                out.write(order.getCode() + ";" + order.getCreatedAt() + ";" + order.getValidUntil() + "\n");
            }
        }
    }

    /**
     * @return the latest order whose code is still valid, or null
     */
    public static DfmOrder getLastStickyOrder(Context context) {
        long now = System.currentTimeMillis();
        DfmOrder last = null;
        for (DfmOrder order : load(context)) {
            // The comparison is strict, so of orders created at the same time the one earlier in
            // the file wins.
            if (order.isSticky(now) && (last == null || order.getCreatedAt() > last.getCreatedAt())) {
                last = order;
            }
        }
        return last;
    }

    /**
     * Keeps a new order.
     */
    public static synchronized void add(Context context, DfmOrder order) throws IOException {
        // The lock is held across load and store, so two concurrent adds both end up in the file.
        List<DfmOrder> orders = load(context);
        orders.add(order);
        store(context, orders);
    }

    /**
     * Drops the orders whose code is no longer valid.
     */
    public static synchronized void removeDisposableOrders(Context context) {
        long now = System.currentTimeMillis();
        List<DfmOrder> orders = load(context);
        List<DfmOrder> kept = new ArrayList<>();
        for (DfmOrder order : orders) {
            if (order.isSticky(now)) {
                kept.add(order);
            }
        }
        // Nothing was dropped, so the file is not rewritten.
        if (kept.size() == orders.size()) {
            return;
        }
        try {
            store(context, kept);
        } catch (IOException e) {
            LoggerFactory.getLogger(DfmOrderManager.class).error("cannot write the photo machine orders", e);
        }
    }
}
