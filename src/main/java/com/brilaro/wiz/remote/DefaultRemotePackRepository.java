/*
 * Keeps pack files, a compressed metadata record and per-pack commit lists on a remote store
 * reached through a PathResourceAdapter. Pack files sit under the packs prefix, metadata in
 * wiz.meta and commits in commits.<packId>.meta, the latter two as gzip-compressed data streams.
 * pullPacks and pushPacks compare the remote listing with the packs in the WizPackContext,
 * transfer only those the other side lacks, and report progress through the context by counting
 * bytes across all transferred packs. Both then return the remote metadata, or null when none
 * exists. Locking is passed on to the adapter only when it supports it.
 */
package com.brilaro.wiz.remote;

import com.brilaro.wiz.Options;
import com.brilaro.wiz.exception.LockException;
import com.brilaro.wiz.exception.PullException;
import com.brilaro.wiz.exception.PushException;
import com.brilaro.wiz.exception.ResourceNotFoundException;
import com.brilaro.wiz.node.FactoryNodes;
import com.brilaro.wiz.node.NodeCommit;
import com.brilaro.wiz.node.NodeWizMeta;

import io.Streams;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.annotation.Nullable;

import std.RefLong;
import std.Result;

public final class DefaultRemotePackRepository implements RemotePackRepository {
    /**
     * First path segment of every pack resource; packs are written as packs/<id>.
     */
    private static final String PACK_PREFIX = "packs";
    private final PathResourceAdapter adapter;

    private DefaultRemotePackRepository(PathResourceAdapter adapter) {
        this.adapter = adapter;
    }

    public static RemotePackRepository createWithPathResources(PathResourceAdapter adapter) {
        return new DefaultRemotePackRepository(adapter);
    }

    /**
     * Matches a pack id against the resource's last path segment, so the directory part plays no
     * role.
     */
    private boolean contains(List<WizPackFile> packs, String name) {
        for (WizPackFile pack : packs) {
            if (pack.getId().equals(name)) {
                return true;
            }
        }
        return false;
    }

    @Nullable
    @Override
    public NodeWizMeta.WizMeta pullPacks(final WizPackContext packContext) throws PullException {
        try {
            List<PathResourceAdapter.Resource> resources = adapter.getResources();
            List<WizPackFile> knownPacks = packContext.getPacks();

            List<PathResourceAdapter.Resource> src = new ArrayList<>();
            RefLong totalLength = new RefLong();
            PathResourceAdapter.Resource meta = null;
            for (PathResourceAdapter.Resource res : resources) {
                // Only the first segment is checked, so any resource under packs counts as a pack;
                // the summed sizes are the denominator for progress.
                if (res.getName(0).equals(PACK_PREFIX)) {
                    if (!contains(knownPacks, res.getName())) {
                        src.add(res);
                        totalLength.add(res.getSize());
                    }
                }

                // Matched by last segment, so a resource named wiz.meta is found at any depth.
                if (res.getName().equals("wiz.meta")) {
                    meta = res;
                }
            }

            if (meta == null) {
                return null;
            }

            packContext.publishProgress(0);

            // Shared by all packs so progress reflects the whole transfer rather than one file.
            final RefLong totalBytesRead = new RefLong();
            for (PathResourceAdapter.Resource res : src) {
                adapter.read(res.getPath(), inputStream -> {

                    Streams.DelegatedInputStream in = new Streams.DelegatedInputStream(inputStream) {
                        // Starts at 0 for each pack's stream while the byte count keeps growing,
                        // so the first read of a later pack publishes again once overall progress
                        // exceeds 1%.
                        float oldProgress = 0;

                        @Override
                        protected long currentPosition() {
                            return totalBytesRead.get();
                        }

                        @Override
                        protected void onBytesRead(int bytesRead) {
                            totalBytesRead.add(bytesRead);
                            long total = totalBytesRead.get();
                            // Progress is a fraction of all pending bytes: with 1000 bytes
                            // pending, reading 15 gives 0.015, which is more than 0.01 above 0 and
                            // is published, while a following read reaching 0.02 is not.
                            float newProgress = total / (float) totalLength.get();
                            if (newProgress - oldProgress > 0.01f) {
                                packContext.publishProgress(newProgress);
                                oldProgress = newProgress;
                            }
                        }
                    };

                    // The counting wrapper, not the raw stream, goes to the context so that its
                    // reads drive progress.
                    packContext.addPack(res.getName(), in);

                    return Result.none();

                });
            }

            // Metadata is read only after every pack has been added.
            NodeWizMeta.WizMeta wizMeta = getWizMeta(packContext);

            packContext.publishProgress(1f);

            return wizMeta;
        } catch (IOException e) {
            throw new PullException(e);
        }
    }

    @Nullable
    @Override
    public NodeWizMeta.WizMeta pushPacks(WizPackContext packContext) throws PushException {
        try {
            List<PathResourceAdapter.Resource> resources = adapter.getResources();
            List<WizPackFile> availablePacks = packContext.getPacks();

            List<WizPackFile> missing = new ArrayList<>();
            RefLong totalLength = new RefLong();
            for (WizPackFile pack : availablePacks) {
                boolean has = false;
                for (PathResourceAdapter.Resource res : resources) {
                    // The full joined path is compared here, unlike pullPacks, which checks path
                    // segments.
                    if (res.getPath().equals(PACK_PREFIX + "/" + pack.getId())) {
                        has = true;
                        break;
                    }
                }

                if (!has) {
                    missing.add(pack);
                    totalLength.add(pack.getSize());
                }
            }

            final RefLong totalBytesRead = new RefLong();

            for (WizPackFile pack : missing) {
                packContext.getPack(pack.getId(), inputStream -> {


                    Streams.DelegatedInputStream in = new Streams.DelegatedInputStream(inputStream) {
                        float oldProgress = 0;

                        @Override
                        protected long currentPosition() {
                            return totalBytesRead.get();
                        }

                        @Override
                        protected void onBytesRead(int bytesRead) {
                            totalBytesRead.add(bytesRead);
                            long total = totalBytesRead.get();
                            float newProgress = total / (float) totalLength.get();
                            if (newProgress - oldProgress > 0.01f) {
                                packContext.publishProgress(newProgress);
                                oldProgress = newProgress;
                            }
                        }
                    };

                    // The size passed to write is the recorded pack size, known before the copy
                    // starts.
                    adapter.write(PACK_PREFIX + "/" + pack.getId(), pack.getSize(), os -> Streams.transfer(in, os));

                    return Result.none();
                });
            }


            return getWizMeta(packContext);
        } catch (IOException e) {
            throw new PushException("failed to put pack file", e);
        }
    }

    @Override
    public void setWizMeta(WizPackContext packContext, NodeWizMeta.WizMeta meta) throws PushException {
        try {
            // Serialized fully in memory first so the exact compressed size is known before write
            // is called.
            Streams.ByteArrayOutputStream buf = new Streams.ByteArrayOutputStream();
            GZIPOutputStream gzout = new GZIPOutputStream(buf);
            DataOutputStream out = new DataOutputStream(gzout);
            meta.write(out);
            // Closing writes the gzip trailer, so the size read afterwards includes it.
            out.close();
            gzout.close();

            adapter.write("wiz.meta", buf.size(), os -> {
                os.write(buf.getBackingArray(), 0, buf.size());
                return Result.none();
            });
        } catch (IOException e) {
            throw new PushException(e);
        }
    }


    @Nullable
    @Override
    public NodeWizMeta.WizMeta getWizMeta(WizPackContext packContext) throws PullException {
        try {
            return readMeta(packContext.getOptions());
        } catch (IOException e) {
            throw new PullException(e);
        }
    }

    @Override
    public void setCommits(WizPackContext packContext, String packId, List<NodeCommit> commits) throws PushException {
        try {
            FactoryNodes factory = new FactoryNodes(packContext.getOptions());
            Streams.ByteArrayOutputStream buf = new Streams.ByteArrayOutputStream();
            GZIPOutputStream gzout = new GZIPOutputStream(buf);
            DataOutputStream out = new DataOutputStream(gzout);
            // Layout is an int count followed by each commit node, matching what getCommits reads.
            out.writeInt(commits.size());
            for (NodeCommit commit : commits) {
                factory.writeNode(out, commit);
            }
            // Closing the gzip stream finishes the compressed data before buf.size is used.
            out.flush();
            gzout.close();

            adapter.write("commits." + packId + ".meta", buf.size(), os -> {
                os.write(buf.getBackingArray(), 0, buf.size());
                return Result.none();
            });
        } catch (IOException e) {
            throw new PushException(e);
        }
    }

    @Override
    public List<NodeCommit> getCommits(WizPackContext packContext, String packId) throws PullException {
        try {
            return adapter.read("commits." + packId + ".meta", in -> {
                GZIPInputStream zin = new GZIPInputStream(in);
                DataInputStream din = new DataInputStream(zin);
                // A negative count from corrupt data is rejected before the loop.
                int size = din.readInt();
                if (size < 0) {
                    throw new IOException("invalid commit count " + size);
                }

                FactoryNodes factory = new FactoryNodes(packContext.getOptions());
                List<NodeCommit> list = new ArrayList<>();
                for (int i = 0; i < size; i++) {
                    // Each parsed node is cast to NodeCommit, so a different node type raises
                    // ClassCastException.
                    NodeCommit t = (NodeCommit) factory.parse(din);
                    list.add(t);
                }

                return list;
            });
        } catch (IOException e) {
            throw new PullException(e);
        }
    }

    @Override
    public List<WizPackFile> getPacks() throws PullException {
        try {
            List<PathResourceAdapter.Resource> resources = adapter.getResources();
            List<WizPackFile> packs = new ArrayList<>();
            for (PathResourceAdapter.Resource res : resources) {
                // Lists every resource under packs with its size, without consulting any context.
                if (res.getName(0).equals(PACK_PREFIX)) {
                    packs.add(new WizPackFile(res.getName(), res.getSize()));
                }
            }
            return packs;
        } catch (IOException e) {
            throw new PullException(e);
        }
    }

    @Nullable
    private NodeWizMeta.WizMeta readMeta(Options options) throws IOException {
        try {
            return adapter.read("wiz.meta", inputStream -> {
                GZIPInputStream zin = new GZIPInputStream(inputStream);
                return NodeWizMeta.WizMeta.read(options, new DataInputStream(zin));
            });
        } catch (ResourceNotFoundException e) {
            return null;
        }
    }

    @Override
    public void lock(boolean blocking) throws LockException {
        // With an adapter that is not Lockable, lock and unlock do nothing.
        if (adapter instanceof Lockable){
            ((Lockable)adapter).lock(blocking);
        }
    }

    @Override
    public void unlock() throws LockException {
        if (adapter instanceof Lockable){
            ((Lockable)adapter).unlock();
        }
    }

}
