package de.brilaro.cewe.applib.core.modules.setup.legacy;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

import org.slf4j.LoggerFactory;

/**
 * Reads the setup state that earlier app versions stored as a serialized {@link AppSetupData}
 * (file "AppSetupData" of the app's files). The class lived in another package then, so its
 * stored class name is rewritten to the current class.
 */
public class RewritingObjectInputStream extends ObjectInputStream {
    private static final String LEGACY_FILE = AppSetupData.class.getSimpleName();

    public RewritingObjectInputStream(InputStream in) throws IOException {
        super(in);
    }

    @Override
    protected ObjectStreamClass readClassDescriptor() throws IOException, ClassNotFoundException {
        ObjectStreamClass desc = super.readClassDescriptor();
        if (desc.getName().endsWith("." + AppSetupData.class.getSimpleName())) {
            return ObjectStreamClass.lookup(AppSetupData.class);
        }
        return desc;
    }

    private static File getLegacyFile(Context context) {
        return new File(context.getFilesDir(), LEGACY_FILE);
    }

    /**
     * @return the stored setup state, or null if there is none or it cannot be read
     */
    public static AppSetupData loadLegacy(Context context) {
        File file = getLegacyFile(context);
        if (!file.exists()) {
            return null;
        }
        try (InputStream fileIn = new FileInputStream(file);
             ObjectInputStream in = new RewritingObjectInputStream(new BufferedInputStream(fileIn))) {
            Object o = in.readObject();
            return o instanceof AppSetupData ? (AppSetupData) o : null;
        } catch (IOException | ClassNotFoundException | RuntimeException e) {
            LoggerFactory.getLogger(RewritingObjectInputStream.class).warn("cannot read the legacy setup " + file, e);
            return null;
        }
    }

    public static void deleteLegacy(Context context) {
        File file = getLegacyFile(context);
        if (file.exists() && !file.delete()) {
            LoggerFactory.getLogger(RewritingObjectInputStream.class).warn("cannot delete the legacy setup {}", file);
        }
    }
}
