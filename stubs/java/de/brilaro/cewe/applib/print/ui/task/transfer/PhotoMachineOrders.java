// Stand-in for the store photo machines' order server: keeps the order's files in the app and hands out a code.
package de.brilaro.cewe.applib.print.ui.task.transfer;

import android.content.Context;

import de.brilaro.cewe.applib.print.ui.task.dfm_order.model.DfmOrder;
import de.brilaro.cewe.xtci.model.StoreLocation;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.List;

public final class PhotoMachineOrders {
    private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final long VALIDITY_MS = 24L * 60 * 60 * 1000;

    private PhotoMachineOrders() {
    }

    /**
     * Places an order of the given print files for the store's photo machines.
     *
     * @return the order with the code to enter at the machine
     */
    public static DfmOrder placeOrder(Context context, StoreLocation location, List<File> files) throws IOException {
        SecureRandom random = new SecureRandom();
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            code.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
        }
        File dir = new File(new File(context.getFilesDir(), "photo_machine_orders"), code.toString());
        if (!dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        for (File f : files) {
            if (!f.renameTo(new File(dir, f.getName()))) {
                throw new IOException("cannot move " + f + " to " + dir);
            }
        }
        long now = System.currentTimeMillis();
        return new DfmOrder(code.toString(), now, now + VALIDITY_MS);
    }
}
