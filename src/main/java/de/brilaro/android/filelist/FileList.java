package de.brilaro.android.filelist;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.sourcemanager.SM;

import std.None;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;

/**
 * An ordered list of files (their objects) to show in a file list view. The files are given as
 * objects or as ids, which {@link #setFiles} reads from the data source pool of the source manager
 * in the background; ids that cannot be read are left out. Listeners hear (on the main thread)
 * each time the list changed.
 *
 * @param <T> the kind of the objects (usually {@link DTO})
 */
public class FileList<T extends DTO> {

    /**
     * Hears when the files of the list changed.
     */
    public interface OnChangedListener {
        void onChanged();
    }

    private volatile List<T> mFiles = Collections.emptyList();
    private final List<OnChangedListener> mListeners = new CopyOnWriteArrayList<>();

    public FileList() {
    }

    public FileList(List<? extends T> files) {
        mFiles = Collections.unmodifiableList(new ArrayList<>(files));
    }

    /**
     * Replaces the files by the objects of the ids, read in the background.
     *
     * @return ends when the list holds them; fails if no id could be read while some were given
     */
    @SuppressWarnings("unchecked")
    public Task<None> setFiles(Collection<Id> ids) {
        final List<Id> copy = new ArrayList<>(ids);
        return Task.create(Exec.inLimitedBackground(), () -> {
            List<T> read = new ArrayList<>(copy.size());
            DSErr last = null;
            for (Id id : copy) {
                Result<DTO, DSErr> dto = DS.get(SM.getDSP(), id);
                if (dto.isOk()) {
                    read.add((T) dto.get());
                } else {
                    last = dto.getErr();
                }
            }
            if (read.isEmpty() && last != null) {
                return Result.err(last);
            }
            mFiles = Collections.unmodifiableList(read);
            notifyChanged();
            return Result.none();
        });
    }

    private void notifyChanged() {
        UIProperties.postIfNeeded(() -> {
            for (OnChangedListener l : mListeners) {
                l.onChanged();
            }
        });
    }

    public void registerListener(OnChangedListener listener) {
        mListeners.add(listener);
    }

    public void unregisterListener(OnChangedListener listener) {
        mListeners.remove(listener);
    }

    /**
     * @return the files (a list that does not change)
     */
    public List<T> getFiles() {
        return mFiles;
    }

    public int size() {
        return mFiles.size();
    }

    /**
     * @return the number of files (same as {@link #size()})
     */
    public int getCount() {
        return mFiles.size();
    }

    public T get(int position) {
        return mFiles.get(position);
    }

    /**
     * @return the position of the file with the id, or -1
     */
    public int indexOf(Id id) {
        List<T> files = mFiles;
        for (int i = 0; i < files.size(); i++) {
            Result<Id, DSErr> r = files.get(i).get(DTId.class);
            if (r.isOk() && r.get().equals(id)) {
                return i;
            }
        }
        return -1;
    }
}
