/*
 * Defines storage addressed by relative paths: a listing of resources with sizes, plus read and
 * write that hand a stream to a callback and return whatever the callback returns. Resource is an
 * immutable path split into segments and joined with / for lookups.
 */
package com.brilaro.wiz.remote;

import com.brilaro.wiz.exception.LockException;
import com.brilaro.wiz.exception.PermissionException;
import com.brilaro.wiz.exception.ResourceNotFoundException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import std.ExceptionalFunction;
import std.Strings;

public interface PathResourceAdapter {

    List<Resource> getResources() throws IOException, LockException, PermissionException;

    <R> R read(String path, ExceptionalFunction<R, InputStream, IOException> function) throws IOException, ResourceNotFoundException, LockException, PermissionException;

    <R> R write(String path, long size, ExceptionalFunction<R, OutputStream, IOException> function) throws IOException, LockException, PermissionException;

    final class Resource {
        private final String[] path;
        private final long size;
        private final String joinedPath;

        private Resource(String[] path, long size) {
            // A resource needs at least one segment, since getName reads the last one.
            if (path.length == 0) {
                throw new IllegalArgumentException();
            }
            this.path = path;
            this.size = size;
            this.joinedPath = Strings.join(path, '/');
        }

        /**
         * Creates a new resource with the given relative path.
         *
         * @param size
         * @param path
         * @throws IllegalArgumentException
         */
        public static Resource create(long size, String... path) throws IllegalArgumentException {
            // The segments are copied, so later changes to the caller's array do not reach the
            // resource.
            return new Resource(Arrays.copyOf(path, path.length), size);
        }

        /**
         * Splits on / when present and otherwise on backslash, so a path with both keeps
         * backslashes inside segments; packs/abc gives segments packs and abc, with name abc.
         */
        public static Resource parse(String relPath, long size) throws IllegalArgumentException {
            if (relPath.contains("/")) {
                return create(size, Strings.split(relPath, '/'));
            } else {
                return create(size, Strings.split(relPath, '\\'));
            }
        }

        public long getSize() {
            return size;
        }

        /**
         * Returns the relative path in a non operation system specific notation.
         * This is always a /.
         *
         * @return the path
         */
        public String getPath() {
            return joinedPath;
        }

        /**
         * The implementation specific resource name, i.e. not a full path
         */
        public String getName() {
            return path[path.length - 1];
        }

        public int getNameCount() {
            return path.length;
        }

        /**
         * Index 0 is the top-level segment; an out-of-range index throws
         * ArrayIndexOutOfBoundsException.
         */
        public String getName(int i) {
            return path[i];
        }

    }
}
