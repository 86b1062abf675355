package de.brilaro.cewe.applib.core.utils.googlePhotosMigration;

import android.content.Context;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.wdyppm.v1.ProjectResourceAccess;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.log.Log;
import de.brilaro.ds.picasa.DataSourcePicasa;
import de.brilaro.googlephotosmigration.PicasaPath;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.Id;

/**
 * Prepares the move of project photos from the retired online albums service ("picasa") to
 * Google Photos: it finds the album photos that the user's projects refer to and keeps their
 * metadata (album, title, capture time), by which the Google Photos copy is found later. Its state
 * is kept in the folder "googlePhotosMigration" of the app's files.
 */
public class GooglePhotosMigration {
    private static final String FOLDER        = "googlePhotosMigration";
    private static final String REQUIRED_FILE = "required.txt";
    private static final String PATHS_FILE    = "picasaPaths.json";

    private final Context        mContext;
    private final DataSourcePool mPool;
    private final boolean        mCollect;
    private final File           mFolder;
    private final Mapper         mMapper;

    /**
     * @param collect true: {@link #loadRequiredPicasaFiles()} searches the projects when they have
     *                not been searched yet; false: it only reports what is known
     */
    public GooglePhotosMigration(Context context, DataSourcePool pool, boolean collect) {
        mContext = context;
        mPool = pool;
        mCollect = collect;
        mFolder = new File(context.getFilesDir(), FOLDER);
        mMapper = new Mapper(new File(mFolder, PATHS_FILE));
    }

    public Mapper getMapper() {
        return mMapper;
    }

    /**
     * The album photos that the projects refer to, or null when the projects have not been
     * searched yet (and this migration does not collect).
     */
    public Set<Id> loadRequiredPicasaFiles() throws InterruptedException {
        File file = new File(mFolder, REQUIRED_FILE);
        if (file.exists()) {
            try {
                return readIds(file);
            } catch (IOException e) {
                Log.e(getClass(), "cannot read " + file, e);
            }
        }
        if (!mCollect) {
            return null;
        }
        Set<Id> ids = collectRequiredPicasaFiles(AbsApplicationCewe.getWorkspace(mContext));
        try {
            writeIds(file, ids);
        } catch (IOException e) {
            Log.e(getClass(), "cannot write " + file, e);
        }
        return ids;
    }

    /**
     * The number of required album photos whose metadata is not known yet (0 while the projects
     * have not been searched).
     */
    public int getMissingMetadataCount() throws InterruptedException {
        return getMissingMetadata().size();
    }

    private List<Id> getMissingMetadata() throws InterruptedException {
        List<Id> missing = new ArrayList<>();
        Set<Id> required = loadRequiredPicasaFiles();
        if (required != null) {
            Map<String, PicasaPath> known = mMapper.getPicasaPaths();
            for (Id id : required) {
                if (!known.containsKey(id.toJson())) {
                    missing.add(id);
                }
            }
        }
        return missing;
    }

    /**
     * Fetches the metadata of the required album photos that are missing and stores it.
     */
    public void collectMissingMetadata() throws InterruptedException {
        List<Id> missing = getMissingMetadata();
        if (missing.isEmpty() && mMapper.hasPicasaPaths()) {
            return;
        }
        try {
            mMapper.add(PicasaPath.getPicasaFiles(mPool, missing));
        } catch (Exception e) {
            Interrupt.rethrow(e);
            Log.e(getClass(), "cannot collect the album metadata", e);
        }
    }

    private static Set<Id> collectRequiredPicasaFiles(CWWorkspace workspace) throws InterruptedException {
        Set<Id> ids = new TreeSet<>();
        File[] folders = workspace.getFolder().listFiles();
        if (folders == null) {
            return ids;
        }
        for (File folder : folders) {
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            if (!folder.isDirectory()) {
                continue;
            }
            Result<CWProject, DSErr> project = workspace.load(folder.getName());
            if (project.hasErr()) {
                continue;
            }
            Object model = project.get().getModel().getOrNull();
            if (model instanceof ProjectResourceAccess) {
                for (ProjectResourceAccess.ResourceHolder holder : ((ProjectResourceAccess) model).getResources()) {
                    Id id = holder.getId();
                    if (id != null && DataSourcePicasa.ID.equals(id.getDataSourceId())) {
                        ids.add(id);
                    }
                }
            }
        }
        return ids;
    }

    private static Set<Id> readIds(File file) throws IOException {
        Set<Id> ids = new TreeSet<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                Id id = Id.parse(line).getOrNull();
                if (id != null) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }

    private static void writeIds(File file, Set<Id> ids) throws IOException {
        file.getParentFile().mkdirs();
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            for (Id id : ids) {
                out.write(id.toJson());
                out.write('\n');
            }
        }
    }

    /**
     * The known metadata of album photos, by the photo's id.
     */
    public static class Mapper {
        private final File               mFile;
        private Map<String, PicasaPath>  mPaths;

        Mapper(File file) {
            mFile = file;
        }

        /**
         * True once metadata has been collected (and stored) at least once.
         */
        public boolean hasPicasaPaths() {
            return mFile.exists();
        }

        public synchronized Map<String, PicasaPath> getPicasaPaths() {
            if (mPaths == null) {
                mPaths = new TreeMap<>();
                if (mFile.exists()) {
                    try (InputStream in = new FileInputStream(mFile)) {
                        mPaths.putAll(PicasaPath.readPicasaPaths(in));
                    } catch (IOException e) {
                        Log.e(GooglePhotosMigration.class, "cannot read " + mFile, e);
                    }
                }
            }
            return mPaths;
        }

        synchronized void add(List<PicasaPath> paths) throws IOException {
            // Reading the file back keys the entries by photo id, a later entry replacing an
            // earlier one.
            List<PicasaPath> all = new ArrayList<>(getPicasaPaths().values());
            all.addAll(paths);
            mFile.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(mFile)) {
                PicasaPath.writePicasaPaths(out, all);
            }
            mPaths = null;
        }
    }
}
