/*
 * Keeps the files chosen in a picker, keyed by id and in the order chosen. select marks an id as
 * pending, tells listeners a change is coming, and then reads the object on the add executor. A
 * directory expands to its non-directory children, and each file goes through add, which applies
 * the MIME filter, enforces Single mode and stores a container. deselect runs on the remove
 * executor and removes either the id itself or the selected children of a directory. The selected
 * map and the pending set are guarded by this object's monitor, and every listener call goes
 * through UIProperties.postIfNeeded.
 */
package de.brilaro.android.fileselection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.filepicker.DTOContainer;

import std.None;
import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Executor;
import std.concurrent.Task;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.Id;

/**
 * The file selection of a picker: a file is read from its data source when selected (on the add
 * executor), so listeners get its object; deselecting runs on the remove executor. Listeners
 * hear on the main thread.
 */
public class FileSelection implements IFileSelection {
    private final DataSourcePool mPool;
    private final Executor mAddExec;
    private final Executor mRemoveExec;
    /**
     * Insertion order of the LinkedHashMap is the selection order that getSelection and
     * getSelectedFiles hand out as copies.
     */
    private final Map<Id, DTOContainer> mSelected = new LinkedHashMap<>();
    /**
     * Ids whose select task has not finished; has and isEmpty count them, so a file shows as
     * chosen before its object is read.
     */
    private final Set<Id> mPending = new LinkedHashSet<>();
    /**
     * Copy-on-write, so listeners can register or unregister while a posted callback is iterating.
     */
    private final List<FileSelectionListener> mListeners = new CopyOnWriteArrayList<>();
    /**
     * Read under add's lock, so a change applies from the next file added; switching to Single
     * does not drop files already selected.
     */
    private volatile SelectionType mType = SelectionType.Single;
    /**
     * Null means every file is accepted.
     */
    private volatile DTMimeType.MimeType.Filter mFilter;
    /**
     * Once set, add refuses every file, so select tasks still running after destroy add nothing.
     */
    private volatile boolean mDestroyed;

    public FileSelection(DataSourcePool pool, Executor addExec, Executor removeExec) {
        mPool = pool;
        mAddExec = addExec;
        mRemoveExec = removeExec;
    }

    /**
     * Selecting a directory selects the files in it (not its subdirectories).
     */
    @Override
    public Task<List<DTOContainer>> select(Id id) {
        // The id is marked pending before the task is created, so has(id) is true at once.
        synchronized (this) {
            mPending.add(id);
        }
        UIProperties.postIfNeeded(() -> {
            for (FileSelectionListener l : mListeners) {
                l.onPredictionChanged(this);
            }
        });
        // The finally block clears the pending mark even if selectNow throws. add has already
        // stored the file by then, so has(id) stays true throughout a successful select.
        return Task.create(mAddExec, () -> {
            try {
                return selectNow(id);
            } finally {
                synchronized (this) {
                    mPending.remove(id);
                }
            }
        });
    }

    /**
     * A failed read falls through to add, which keeps the id as a missing container. A directory
     * is listed and each child is added on its own. For example, a directory holding a.jpg, a
     * subdirectory and an entry without DTId adds only a.jpg. If the listing fails, the error is
     * returned and nothing is added.
     */
    private Result<List<DTOContainer>, DSErr> selectNow(Id id) {
        {
            Result<DTO, DSErr> dto = DS.get(mPool, id);
            if (dto.isOk() && isDirectory(dto.get())) {
                Result<List<DTO>, DSErr> children = DS.list(mPool, id);
                if (children.hasErr()) {
                    return Result.err(children.getErr());
                }
                List<DTOContainer> added = new ArrayList<>();
                for (DTO child : children.get()) {
                    if (isDirectory(child) || !child.has(DTId.class)) {
                        continue;
                    }
                    DTOContainer c = add(child.get(DTId.class).get(), Result.ok(child));
                    if (c != null) {
                        added.add(c);
                    }
                }
                return Result.ok(added);
            }
            DTOContainer c = add(id, dto);
            // An empty list means add refused the file (filtered, already selected, or destroyed).
            return Result.ok(c == null ? Collections.<DTOContainer>emptyList() : Collections.singletonList(c));
        }
    }

    private static boolean isDirectory(DTO dto) {
        // An entry without a type counts as Regular, so only an explicit Directory is expanded.
        return dto.get(DTEntryType.class, DTEntryType.EntryType.Regular) == DTEntryType.EntryType.Directory;
    }

    /**
     * @return the container added, or null (already selected, refused by the filter, destroyed)
     */
    private DTOContainer add(Id id, Result<DTO, DSErr> dto) {
        DTOContainer c;
        if (dto.isOk()) {
            // Read once into a local so that one check uses one filter; a failed read skips the
            // filter and is kept as missing.
            DTMimeType.MimeType.Filter filter = mFilter;
            if (filter != null && !filter.accepts(dto.get())) {
                return null;
            }
            c = DTOContainer.CreateOk(dto.get());
        } else {
            c = DTOContainer.CreateMissing(id, dto.getErr());
        }
        // Filled under the lock and posted afterwards, so listeners are never called while the
        // monitor is held.
        List<DTOContainer> dropped = new ArrayList<>();
        synchronized (this) {
            if (mDestroyed || mSelected.containsKey(id)) {
                return null;
            }
            // In Single mode with A selected, selecting B gives dropped=[A] and a map holding only
            // B.
            if (mType == SelectionType.Single) {
                dropped.addAll(mSelected.values());
                mSelected.clear();
            }
            mSelected.put(id, c);
        }
        // Each listener hears the deselection before the selection, so in Single mode it never
        // sees two files selected.
        UIProperties.postIfNeeded(() -> {
            for (FileSelectionListener l : mListeners) {
                if (!dropped.isEmpty()) {
                    l.onFilesDeselected(this, dropped);
                }
                l.onFilesSelected(this, Collections.singletonList(c));
            }
        });
        return c;
    }

    /**
     * Deselecting a directory deselects the selected files whose parent it is.
     */
    @Override
    public Task<List<DTOContainer>> deselect(Id id) {
        return Task.create(mRemoveExec, () -> {
            List<DTOContainer> removed = new ArrayList<>();
            synchronized (this) {
                // If the id is selected itself, only it is removed. Otherwise every selected file
                // whose parent id equals it is removed; for example, deselecting directory D
                // removes D/a and D/b. Containers without an object never match by parent.
                DTOContainer c = mSelected.remove(id);
                if (c != null) {
                    removed.add(c);
                } else {
                    for (java.util.Iterator<DTOContainer> it = mSelected.values().iterator(); it.hasNext(); ) {
                        DTOContainer s = it.next();
                        if (s.getDto().isPresent() && id.equals(s.getDto().get().get(DTParentId.class, null))) {
                            removed.add(s);
                            it.remove();
                        }
                    }
                }
            }
            // No event is sent when nothing was removed; the task still gives the empty list.
            if (!removed.isEmpty()) {
                UIProperties.postIfNeeded(() -> {
                    for (FileSelectionListener l : mListeners) {
                        l.onFilesDeselected(this, removed);
                    }
                });
            }
            return Result.ok(removed);
        });
    }

    @Override
    public synchronized Set<Id> getSelectedFiles() {
        return new LinkedHashSet<>(mSelected.keySet());
    }

    @Override
    public void deselectAll() {
        List<Id> ids;
        synchronized (this) {
            // The ids are copied before clearing so listeners learn what was removed. A select
            // task already running still adds its file afterwards.
            ids = new ArrayList<>(mSelected.keySet());
            mSelected.clear();
            mPending.clear();
        }
        UIProperties.postIfNeeded(() -> {
            for (FileSelectionListener l : mListeners) {
                l.onAllFilesDeselected(this, ids);
            }
        });
    }

    @Override
    public synchronized boolean has(Id id) {
        // Pending ids count as selected, matching the prediction sent by select.
        return mSelected.containsKey(id) || mPending.contains(id);
    }

    @Override
    public synchronized boolean isEmpty() {
        return mSelected.isEmpty() && mPending.isEmpty();
    }

    @Override
    public synchronized List<DTOContainer> getSelection() {
        return new ArrayList<>(mSelected.values());
    }

    @Override
    public SelectionType getSelectionType() {
        return mType;
    }

    @Override
    public void setSelectionType(SelectionType type) {
        mType = type;
    }

    @Override
    public void setFilterMimeType(DTMimeType.MimeType.Filter filter) {
        mFilter = filter;
    }

    @Override
    public void registerListener(FileSelectionListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void unregisterListener(FileSelectionListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public void destroy() {
        // The flag is set before clearing, so a running add sees it. Callbacks already posted read
        // the cleared listener list and notify nobody.
        mDestroyed = true;
        mListeners.clear();
        synchronized (this) {
            mSelected.clear();
            mPending.clear();
        }
    }
}
