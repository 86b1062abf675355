package std.datasource.implementations;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The children of the file system's root that a user browses on a device: the primary external
 * storage and the other readable volumes beside it.
 */
public class ProviderLocalChildrenSDCard implements VFSUnix.ProviderLocalChildren {

    @Override
    public List<File> getRootChildren() {
        List<File> res = new ArrayList<>();
        File primary = Environment.getExternalStorageDirectory();
        if (primary != null && primary.isDirectory()) {
            res.add(primary);
        }
        File storage = new File("/storage");
        File[] volumes = storage.listFiles();
        if (volumes != null) {
            for (File v : volumes) {
                if (v.isDirectory() && v.canRead() && !v.getName().equals("self") && !v.getName().equals("emulated")) {
                    res.add(v);
                }
            }
        }
        return res;
    }
}
