package com.brilaro.wiz;

import com.brilaro.wiz.fsck.NodeWalker;
import com.brilaro.wiz.node.NodeIndex;
import com.brilaro.wiz.node.RawNode;
import com.brilaro.wiz.pack.OpenPackFileCache;
import com.brilaro.wiz.pack.PackFileReader;
import com.brilaro.wiz.pack.PackFileWriter;
import com.brilaro.wiz.remote.WizPackFile;

import io.Base16;
import io.Files;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import javax.annotation.Nullable;

import std.RefObject;
import std.concurrent.Progress;

/**
 * The Repack starts pack file gc operations.
 */
public abstract class Repack {
   /**
    * Collects all pack files which have a size smaller than packSize-threshold or all which have a size
    * larger than packSize+threshold and rewrites them into larger pack file with about the packSize.
    * @param threshold relative threshold to the packSize
    */
   public static Repack toTargetSize(long packSize, float threshold) {
      return new SimpleSize(packSize, true, threshold);
   }

   /**
    * Collects all pack files and writes them into one.
    */
   public static Repack toSingleFile() {
      return new SingleFile(true, null);
   }

   /**
    * Similar to {@link #toSingleFile()} but leaves the given pack files untouched.
    */
   public static Repack toSingleFile(List<WizPackFile> pub) {
      return new SingleFile(true, pub);
   }

   /**
    * Similar to {@link #toSingleFile()} but appends the content to the largest file.
    * Just appending unknown objects would happen.
    */
   public static Repack toSingleFileAppend() {
      return new SingleFileAppendToLargest(true);
   }

   /**
    * Exports everything into a single pack file (not necessarily in the object directory).
    */
   public static Repack toExternalFile(File file, boolean append) {
      return new SingleFileExternal(append, file);
   }

   /**
    * Removes all pack files which contain no node reachable from the roots.
    */
   public static Repack gcPacks() {
      return new GCPackFiles();
   }

   /**
    * Traverses all reachable nodes and puts them into a single pack file.
    */
   public static Repack gcPackReachable() {
      return new GCPackReachable();
   }

   /**
    * This will actually apply the repack algorithm to the repository. It has the handling of temporary files and
    * other options.
    *
    * @return a list of the written and the deleted pack files.
    */
   public abstract List<File> apply(Options options, File objDir, @Nullable Progress<Float> progress) throws IOException;

   /**
    * Deletes the file and, unless its name starts with a dot, removes its entry from the pack log.
    */
   static void deletePackFile(Options options, File file) throws Files.AccessDeniedException {
      Files.delete(file);
      if (!file.getName().startsWith(".")) {
         options.getPackLogger().removePack(getHash(options, file));
      }
   }

   /**
    * Returns the pack file inside the objDir, using the first two characters of the name as fan out
    * directory and the rest as file name.
    */
   static File getFanoutFile(File objDir, String name) {
      // The name must have at least two characters; "ab12cd" lands in directory "ab" as file
      // "12cd".
      File fanOut = new File(objDir, name.substring(0, 2));
      return new File(fanOut, name.substring(2));
   }

   /**
    * Moves the temporary file to its final destination, named by the entries hash of its {@link NodeIndex},
    * and syncs the directory to disk, if fsync is enabled. If a writer is given, the pack is added to the
    * pack log.
    *
    * @return the final destination file
    */
   static File finish(Options options, File objDir, File tmpFile, @Nullable PackFileWriter packWriter) throws IOException {
      NodeIndex index = NodeIndex.read(options, tmpFile);
      // The destination name comes from the index contents, so identical node sets end up at the
      // same path regardless of which temporary file produced them.
      File dstFile = getFanoutFile(objDir, index.getEntriesHash().toString());
      Files.move(tmpFile, dstFile, Files.MoveOption.MoveOrDiscard);
      if (options.isFsync()) {
         // Syncing the parent directory makes the rename itself durable, not only the file data.
         Files.fsync(dstFile.getParentFile());
      }

      // Without a writer the new pack is moved into place but not added to the pack log.
      if (packWriter != null) {
         options.getPackLogger().addPack(packWriter.getCurrentHash(), packWriter.getSize());
      }
      return dstFile;
   }


   static Hash getHash(Options options, File packFile) {
      String fanOut = packFile.getParent();
      String name = packFile.getName();
      // Inverse of getFanoutFile: the last two characters of the parent directory plus the file
      // name form the hex hash again, e.g. directory "ab" and file "12cd" decode from "ab12cd".
      // Only names made of hex digits decode.
      return new Hash(Base16.decode(fanOut.substring(fanOut.length() - 2) + name));
   }


   private static final class SimpleSize extends Repack {
      private final boolean removeOld;
      private final long packSize;
      private final float maxThreshold;
      private final float minThreshold;

      SimpleSize(long packSize, boolean removeOld, float threshold) {
         this.removeOld = removeOld;
         this.packSize = packSize;
         // With threshold 0.25 and packSize 100 the accepted band is 75 to 125; only files outside
         // it are repacked, files inside are left alone.
         this.maxThreshold = 1.0F + threshold;
         this.minThreshold = 1.0F - threshold;
      }

      @Override
      public List<File> apply(Options options, File objDir, Progress<Float> progress) throws IOException {
         final List<File> files = Files.listRecursive(objDir);
         final List<File> selected = new ArrayList<File>();
         for (File file : files) {
            if (file.isFile()) {
               if (file.length() < packSize * minThreshold || file.length() > packSize * maxThreshold) {
                  selected.add(file);
               }
            }
         }
         // selected is consumed by remove(0) below, so the full list of old packs is copied first
         // for deletion at the end.
         final List<File> toRemove = new ArrayList<File>(selected);


         final List<File> build = new ArrayList<File>();
         // step over all files
         while (selected.size() > 0) {
            // Temp file and writer live in RefObject holders because the lambda below replaces
            // both when a pack is full, and captured locals must be effectively final.
            final RefObject<File> tmpFile = new RefObject<>(new File(objDir, UUID.randomUUID().toString()));
            try {
               final RefObject<PackFileWriter> writer = new RefObject<PackFileWriter>(PackFileWriter.create(options, tmpFile.get()));
               try {
                  // A new source pack is only opened while the current output is still below the
                  // lower bound; a single large source still spreads over several outputs through
                  // the rollover inside the visitor.
                  while (selected.size() > 0 && writer.get().getSize() < packSize * minThreshold) {
                     final PackFileReader reader = PackFileReader.open(options, selected.remove(0));
                     try {
                        reader.forEach(entry -> {
                           if (entry.isDeleted()) {
                              // there is nothing to do, just skip it
                              return VisitResult.Continue;
                           }
                           // check if written already
                           if (writer.get().getType(entry.getHash()) != null) {
                              return VisitResult.Continue;
                           }

                           // The duplicate check above only sees the current writer, so a node
                           // already flushed into an earlier output pack can be written again
                           // after a rollover. Rollover starts once the output passes the lower
                           // bound, and the finished pack goes into build.
                           if (writer.get().getSize() > packSize * minThreshold) {
                              // write DONE
                              writer.get().close();
                              build.add(finish(options, objDir, tmpFile.get(), writer.get()));

                              // start new
                              tmpFile.set(new File(objDir, UUID.randomUUID().toString()));
                              writer.set(PackFileWriter.create(options, tmpFile.get()));
                           }


                           // the build method has the purpose to preserve as much internal node references
                           // as possible. So we do NOT(!) rebuild nodes, but just copy the underlying byte arrays.
                           writer.get().write(reader.readNode(entry.getHash()));
                           return VisitResult.Continue;
                        });
                     } finally {
                        reader.close();
                     }
                  }


               } finally {
                  writer.get().close();

                  // An empty writer means every remaining node was deleted or already written; no
                  // pack is finished then.
                  if (writer.get().getCount() > 0) {
                     // the exhaustively filled file
                     build.add(finish(options, objDir, tmpFile.get(), writer.get()));
                  }

               }
            } finally {
               // Runs on success and failure alike; after finish the temp path has already been
               // moved away.
               Files.delete(tmpFile.get());
            }
         }

         // Old packs are removed only after all new packs are in place, so each node stays
         // readable somewhere throughout. The returned list mixes new and deleted files.
         if (removeOld) {
            for (File f : toRemove) {
               deletePackFile(options, f);
               build.add(f);
            }
         }

         return build;
      }
   }


   private static final class SingleFileAppendToLargest extends Repack {
      private final boolean removeOld;

      SingleFileAppendToLargest(boolean removeOld) {
         this.removeOld = removeOld;
      }

      @Override
      public List<File> apply(Options options, File objDir, Progress<Float> progress) throws IOException {
         final List<File> files = Files.listRecursive(objDir);
         final List<File> selected = new ArrayList<File>();
         final List<File> done = new ArrayList<File>();
         File largest = null;
         for (File file : files) {
            if (file.isFile()) {
               selected.add(file);
               if (largest == null || file.length() > largest.length()) {
                  largest = file;
               }
            }
         }

         if (selected.size() <= 1) {
            // there is nothing to do at all
            return Collections.emptyList();
         }
         // The largest pack is the append target and must not be read or deleted as a source.
         selected.remove(largest);
         final List<File> toRemove = new ArrayList<File>(selected);

         final PackFileWriter writer = PackFileWriter.append(options, largest);
         try {
            // step over all files
            while (selected.size() > 0) {
               final PackFileReader reader = PackFileReader.open(options, selected.remove(0));
               try {
                  reader.forEach(entry -> {
                     if (entry.isDeleted()) {
                        // there is nothing to do, just skip it
                        return VisitResult.Continue;
                     }
                     // check if written already
                     if (writer.getType(entry.getHash()) != null) {
                        return VisitResult.Continue;
                     }

                     writer.write(reader.readNode(entry.getHash()));


                     return VisitResult.Continue;
                  });
               } finally {
                  reader.close();
               }
            }
         } finally {
            writer.close();
            // Appending changes the entries hash, so finish renames the largest pack to its new
            // hash. This also runs when copying threw.
            options.getPackLogger().removePack(getHash(options, largest));
            done.add(finish(options, objDir, largest, writer));

         }


         if (removeOld) {
            for (File f : toRemove) {
               deletePackFile(options, f);
               done.add(f);
            }
         }

         return done;
      }
   }


   private static final class SingleFile extends Repack {
      private final boolean removeOld;
      private final List<WizPackFile> ignored;

      SingleFile(boolean removeOld, @Nullable List<WizPackFile> ignoredPublished) {
         this.removeOld = removeOld;
         if (ignoredPublished == null) {
            this.ignored = Collections.emptyList();
         } else {
            this.ignored = new ArrayList<>(ignoredPublished);
         }
      }

      @Override
      public List<File> apply(Options options, File objDir, Progress<Float> progress) throws IOException {
         // translate hashes of pack files to something useful
         Set<File> ignoredSet = new TreeSet<>();
         for (WizPackFile f : ignored) {
            // Published pack ids map to the same fan-out paths that listRecursive returns; the
            // TreeSet compares by path, so only exact matches are excluded.
            ignoredSet.add(getFanoutFile(objDir, f.getId()));
         }

         final List<File> files = Files.listRecursive(objDir);
         final List<File> selected = new ArrayList<File>();
         for (File file : files) {
            if (file.isFile()) {
               if (!ignoredSet.contains(file)) {
                  selected.add(file);
               }
            }
         }

         if (selected.size() <= 1) {
            // there is nothing to do at all
            return Collections.emptyList();
         }

         final List<File> toRemove = new ArrayList<File>(selected);

         final List<File> build = new ArrayList<File>();
         final File tmpFile = new File(objDir, UUID.randomUUID().toString());
         final PackFileWriter writer = PackFileWriter.create(options, tmpFile);
         try {
            // step over all files
            while (selected.size() > 0) {
               final PackFileReader reader = PackFileReader.open(options, selected.remove(0));
               try {
                  reader.forEach(entry -> {
                     if (entry.isDeleted()) {
                        // there is nothing to do, just skip it
                        return VisitResult.Continue;
                     }
                     // check if written already
                     if (writer.getType(entry.getHash()) != null) {
                        return VisitResult.Continue;
                     }

                     writer.write(reader.readNode(entry.getHash()));
                     return VisitResult.Continue;
                  });
               } finally {
                  reader.close();
               }
            }

         } finally {
            try {
               writer.close(); // the build method has the purpose to preserve as much internal node references
               // as possible. So we do NOT(!) rebuild nodes, but just copy the underlying byte arrays.

               // the exhaustively artifact filled file
               if (writer.getCount() > 0) {
                  // The merged pack is moved into place and added to the pack log, while deleting
                  // the old packs below removes their entries.
                  build.add(finish(options, objDir, tmpFile, writer));
               }
            } finally {
               Files.delete(tmpFile);
            }
         }


         if (removeOld) {
            for (File f : toRemove) {
               deletePackFile(options, f);
               build.add(f);
            }
         }

         return build;
      }
   }


   private static final class SingleFileExternal extends Repack {
      private final boolean append;
      private final File dest;

      SingleFileExternal(boolean append, File dest) {
         this.append = append;
         this.dest = dest;
      }

      @Override
      public List<File> apply(Options options, File objDir, Progress<Float> progress) throws IOException {
         final List<File> files = Files.listRecursive(objDir);
         final List<File> selected = new ArrayList<File>();
         for (File file : files) {
            if (file.isFile()) {
               selected.add(file);
            }
         }

         final PackFileWriter writer;
         // Without append, or if dest does not exist yet, the destination is created fresh.
         if (append && dest.isFile()) {
            writer = PackFileWriter.append(options, dest);
         } else {
            writer = PackFileWriter.create(options, dest);
         }
         try {

            // step over all files
            while (selected.size() > 0) {
               final PackFileReader reader = PackFileReader.open(options, selected.remove(0));
               try {
                  reader.forEach(entry -> {
                     if (entry.isDeleted()) {
                        // there is nothing to do, just skip it
                        return VisitResult.Continue;
                     }
                     // check if written already
                     if (writer.getType(entry.getHash()) != null) {
                        return VisitResult.Continue;
                     }
                     writer.write(reader.readNode(entry.getHash()));
                     return VisitResult.Continue;
                  });
               } finally {
                  reader.close();
               }
            }
         } finally {
            writer.close();

         }
         // Nothing in objDir is renamed, logged or deleted, so the result is always empty.
         return Collections.emptyList();
      }
   }


   private static final class GCPackFiles extends Repack {

      @Override
      public List<File> apply(Options options, File objDir, @Nullable Progress<Float> progress) throws IOException {
         // The walker works on the repository directory, the parent of objDir.
         final NodeWalker walker = new NodeWalker(options, objDir.getParentFile());
         final Set<File> reachable = new TreeSet<>();
         walker.trace(walker.getRoots(), node -> {
            // A pack is kept if it holds at least one reachable node.
            reachable.add(node.getPackFile());
            return true;
         }, progress);
         final List<File> selected = new ArrayList<>();
         for (File f : walker.getPackFiles()) {

            // check if it is reachable or not. If not, add to delete list
            if(!reachable.contains(f)){
               selected.add(f);
            }
         }
         for (File toGC : selected) {
            deletePackFile(options, toGC);
         }
         // The returned list holds only the deleted packs.
         return selected;
      }
   }

   private static final class GCPackReachable extends Repack {

      @Override
      public List<File> apply(Options options, File objDir, @Nullable Progress<Float> progress) throws IOException {
         final List<File> selected = new ArrayList<File>();

         // collect the selected pack files, which we remove afterwards
         {
            // The list is taken before the temporary output exists, so the new pack is never among
            // the deleted files.
            final List<File> files = Files.listRecursive(objDir);
            for (File file : files) {
               if (file.isFile()) {
                  selected.add(file);
               }
            }
         }


         final File tmpFile = new File(objDir, UUID.randomUUID().toString());
         final OpenPackFileCache packFileCache = new OpenPackFileCache(objDir.getParentFile(), options);
         final PackFileWriter writer = PackFileWriter.create(options, tmpFile);
         File finalFile;
         try {
            // One RawNode serves as the buffer for every copied node; each read overwrites it, so
            // it is written out before the next read.
            final RawNode node = new RawNode();
            final NodeWalker walker = new NodeWalker(options, objDir.getParentFile());

            walker.trace(walker.getRoots(), n -> {
               // check if node has been written yet
               if (writer.getType(n.getHash()) == null) {
                  // copy a single node from an old node to the new one
                  packFileCache.readFromPackFile(n.getPackFile(), n.getHash(), node);
                  writer.writeRaw(node);
               }
               return true;
            }, progress);
         } finally {
            writer.close();
         }
         // finish runs only when tracing completed without an exception.
         finalFile = finish(options, objDir, tmpFile, writer);

         // Every pack that existed before the run is deleted, whether or not it held a reachable
         // node; the reachable ones were copied into the new pack first.
         for (File f : selected) {
            deletePackFile(options, f);
         }
         // The result lists the deleted packs followed by the new one.
         selected.add(finalFile);
         return selected;
      }
   }


}
