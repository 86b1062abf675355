package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend;

import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.shoppingcart.Cart;
import de.brilaro.shoppingcart.Order;

import java.io.File;

/**
 * How much an order sends to the order server.
 */
public final class UtilUpload {

    private UtilUpload() {
    }

    /**
     * The size of an upload in megabytes.
     */
    public static class FileSizeUploadInfo {
        public final float totalSize;

        public FileSizeUploadInfo(float totalSize) {
            this.totalSize = totalSize;
        }
    }

    /**
     * Sums the stored data of every ordered project (its folder in the workspace).
     */
    public static FileSizeUploadInfo getFileSizeToUpload(CWWorkspace workspace, Cart cart) {
        long bytes = 0;
        for (Order order : cart.getOrders()) {
            bytes += sizeOf(new File(workspace.getFolder(), order.getContentId()));
        }
        return new FileSizeUploadInfo(bytes / (1024f * 1024f));
    }

    private static long sizeOf(File file) {
        if (file.isFile()) {
            return file.length();
        }
        long sum = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                sum += sizeOf(child);
            }
        }
        return sum;
    }
}
