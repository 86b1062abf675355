package de.brilaro.cewe.applib.core.ui.task.fulfillment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.slf4j.LoggerFactory;

/**
 * A file that records the orders of a purchase that has not been confirmed yet, and in which state
 * ("unfinished" while the purchase runs, "unconfirmed" when it ended without confirmation), so an
 * interrupted purchase leaves a trace. The first line holds the state, each further line an
 * order id.
 */
public final class UnconfirmedOrdersToken {
    private static final String FILE_NAME = "unconfirmed_orders";
    private static volatile File sDataDirectory;

    private UnconfirmedOrdersToken() {
    }

    public static void setDataDirectory(File directory) {
        sDataDirectory = directory;
    }

    private static File getFile() {
        File dir = sDataDirectory;
        if (dir == null) {
            throw new IllegalStateException("no data directory set");
        }
        return new File(dir, FILE_NAME);
    }

    public static synchronized void putUnconfirmed(String state, List<String> orderIds) {
        try (Writer out = new OutputStreamWriter(new FileOutputStream(getFile()), StandardCharsets.UTF_8)) {
            out.write(state);
            out.write('\n');
            for (String id : orderIds) {
                out.write(id);
                out.write('\n');
            }
        } catch (IOException e) {
            LoggerFactory.getLogger(UnconfirmedOrdersToken.class).error("cannot write the unconfirmed orders", e);
        }
    }

    public static synchronized void removeUnconfirmed() {
        File file = getFile();
        if (file.exists() && !file.delete()) {
            LoggerFactory.getLogger(UnconfirmedOrdersToken.class).error("cannot remove {}", file);
        }
    }
}
