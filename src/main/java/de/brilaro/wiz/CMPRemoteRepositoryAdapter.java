/*
 * Exposes one remote project, reached through an ISession, as path-addressed storage with locking.
 * getResources, read and write pass their calls on to the session and turn failed session results
 * into IOException subtypes. lock and unlock go through API.projectReferences, and each replaces
 * the cached project with the value returned from acquire or release. Later calls then use that
 * refreshed project. write passes the order id from opsOrderData, which may be null, with every
 * upload.
 */
package de.brilaro.wiz;

import com.brilaro.wiz.exception.LockException;
import com.brilaro.wiz.exception.PermissionException;
import com.brilaro.wiz.exception.PullException;
import com.brilaro.wiz.exception.ResourceNotFoundException;
import com.brilaro.wiz.remote.Lockable;
import com.brilaro.wiz.remote.PathResourceAdapter;

import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.compat.ISession;
import de.brilaro.cewe.cmp2.projects.CMPNewProject;
import de.brilaro.cewe.cmp2.projects.CMPProject;
import de.brilaro.core.collections.Collections;
import de.brilaro.core.lang.RefObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import std.ExceptionalFunction;
import std.Result;
import std.datasource.DSErr;

public class CMPRemoteRepositoryAdapter implements PathResourceAdapter, Lockable {
    private final ISession session;
    /**
     * The field is not final because lock and unlock replace it with the project returned by the
     * reference registry.
     */
    private CMPProject project;
    private CMPNewProject.OpsOrderData opsOrderData;

    CMPRemoteRepositoryAdapter(ISession session, CMPProject project, CMPNewProject.OpsOrderData opsOrderData) {
        this.project = project;
        this.session = session;
        this.opsOrderData = opsOrderData;
    }


    @Override
    public List<Resource> getResources() throws IOException, LockException, PermissionException {
        // Each remote file becomes a Resource built from its title and file size. A failed listing
        // becomes a PullException that names the project id.
        return Collections.map(session.getFiles(project).getOrThrowCause(e -> new PullException("failed to list remote project files " + project.getId(), e)), in -> Resource.parse(in.getTitle(), in.getFilesize()));
    }


    /**
     * ResourceNotFound maps to ResourceNotFoundException. PermissionDenied and
     * AuthenticationDenied both map to PermissionException, and every other error type becomes a
     * plain IOException. The error's text is kept in each case.
     */
    private static IOException asException(DSErr err) {
        switch (err.getType()) {
            case ResourceNotFound:
                return new ResourceNotFoundException(err.toString());
            case PermissionDenied:
            case AuthenticationDenied:
                return new PermissionException(err.toString());
            default:
                return new IOException(err.toString());
        }
    }

    @Override
    public <R> R read(String path, ExceptionalFunction<R, InputStream, IOException> f) throws IOException, ResourceNotFoundException, LockException, PermissionException {
        // The caller's function runs inside the session's stream callback, and its return value is
        // wrapped as a successful Result. Error results are turned into exceptions by asException.
        return session.getFileByName(project, path, in -> Result.ok(f.apply(in))).getOrThrow(CMPRemoteRepositoryAdapter::asException);
    }

    @Override
    public <R> R write(String path, long size, ExceptionalFunction<R, OutputStream, IOException> f) throws IOException, LockException, PermissionException {
        // The session callbacks return nothing, so the caller's result is carried out of the
        // lambda through this holder.
        RefObject<R> returnValueRef = new RefObject<>();
        // Paths starting with "packs" go to session.upload, and every other path goes to
        // session.replace. Both calls get the same size and order id.
        if (path.startsWith("packs")) {
            session.upload(project, path, out -> {
                returnValueRef.set(f.apply(out));
            }, size, opsOrderData != null ? opsOrderData.orderId : null).getOrThrow(CMPRemoteRepositoryAdapter::asException);
        } else {
            session.replace(project, path, out -> {
                returnValueRef.set(f.apply(out));
            }, size, opsOrderData != null ? opsOrderData.orderId : null).getOrThrow(CMPRemoteRepositoryAdapter::asException);
        }
        return returnValueRef.get();
    }

    @Override
    public void lock(boolean force) throws LockException {

        try {
            // Without force, the latest project state is fetched first. It is refused when it
            // carries a lock hint and the session does not report the cached project as locked by
            // this device. With force, that check is skipped and the cached project is locked
            // directly.
            project = API.projectReferences.acquire(project.getId(), () -> {
                CMPProject latestProject = project;
                if (!force) {
                    latestProject = session.getProject(project.getId()).getOrThrowCause(LockException::new);
                    if (latestProject.getLockHint() != null && !session.isLockedBySameDevice(project)) {
                        throw new LockException("locked by " + latestProject.getLockHint());
                    }
                }

                return session.forceLock(latestProject).getOrThrowCause(LockException::new);
            });
        } catch (InterruptedException e) {
            throw new LockException(e);
        }
    }

    @Override
    public void unlock() throws LockException {
        try {
            // The registry hands the project to the callback, the remote lock is deleted, and the
            // same project is returned to be cached.
            project = API.projectReferences.release(project.getId(), p -> {
                session.deleteLock(p).getOrThrowCause(LockException::new);
                return p;
            });
        } catch (InterruptedException e) {
            throw new LockException(e);
        }
    }
}
