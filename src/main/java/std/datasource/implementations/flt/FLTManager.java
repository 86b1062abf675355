package std.datasource.implementations.flt;

import java.io.File;
import java.io.IOException;
import java.util.List;

import std.Features;
import std.FeaturesLang;
import std.Lang;
import std.Result;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.Path;

/**
 * Base for the lock and log managers. Subclasses set wdyFileStr, rootPath and mTransactionsRoots.
 * Their files live in a "tmp" folder directly under a transaction root.
 */
public abstract class FLTManager {

    /**
     * tmp folder string
     */
    protected static final String TMP_FOLDER_STRING = "tmp";

    static {
        /*
            set log settings for this class
         */
        Features.setActive(FeaturesLang.LogPrintCallOrigin, true);
    }


    /**
     * the file that should be used for this WDY Manager<br>
     * must be specified by every subclass!
     * should be part of the TMP folder
     */
    protected String wdyFileStr = "";



    protected Path rootPath;
    protected List<Path> mTransactionsRoots;


    /**
     * generates a file instance of the wdyFile
     * @param rootPath
     * @return
     */
    protected File getWdyFile(Path rootPath) {
        /*
            generate File
         */
        File tmp = new File(rootPath.join(File.separator), TMP_FOLDER_STRING + File.separator + wdyFileStr);
        // Resolves to <root>/tmp/<wdyFileStr>, with the root segments joined by the platform
        // separator. Nothing is created here.
        return tmp;
    }

    /**
     * checks if the wdyfile exists
     * @param rootPath
     * @return
     */
    protected boolean existsWdyFile(Path rootPath) {
        File tmp = getWdyFile(rootPath);
        // getWdyFile always returns a new File, so only existence decides the result.
        return (tmp != null && tmp.exists());
    }


    /**
     * takes a look at the corresponding directory and creates the tmp folder,
     * the wdylog file and the wdylock file if not existing
     * @param rootStr
     */
    public static Result<Boolean, DSErr> createAndOrCheckWdyFiles(Path rootStr) {
        // The log file is handled first. The lock file is only attempted when that succeeded, and
        // the first error is returned unchanged.
        Result<Boolean, DSErr> tmp = createAndOrCheckWdyFile(rootStr, TransactionManager.WDY_LOG_FILE);
        if (tmp.hasErr()) {
            return tmp;
        } else {
            Result<Boolean, DSErr> res = createAndOrCheckWdyFile(rootStr, FileLockManager.WDY_LOCK_FILE);
            if (res.hasErr()) {
                return res;
            }
            return Result.ok(true);
        }
    }

    /**
     * checks if file exists and if no creates
     * @param rootStr
     * @param wdyFileStr
     * @return
     */
    protected static Result<Boolean, DSErr> createAndOrCheckWdyFile(Path rootStr, String wdyFileStr) {
        File tmp = new File(rootStr.join(File.separator), TMP_FOLDER_STRING);
        /*
            check if rootStr exists and if it's a file
         */
        if (!tmp.exists()) {
            /*
                if not possible to create structure => init failed
             */
            boolean failed = !tmp.mkdirs();
            /*
                TODO: discuss if I should keep this
             */
            if (!tmp.isDirectory()) {
                // A path that exists but is not a directory is reported before a failed mkdirs.
                // Both end as PermissionDenied.
                return Result.err(new DSErr(DSErr.DSErrType.PermissionDenied, "not a directory " + tmp));
            }
            /*
                could also not create the structure
                TODO: discuss if I should keep this
             */
            if (failed) {
                return Result.err(new DSErr(DSErr.DSErrType.PermissionDenied, "could not create root structure " + tmp));
            }
            Lang.println("successfully created temp folder: {}", tmp.getAbsolutePath().toString());
        }
        /*
            check if wdyfile exists
         */
        try {
            File tmp2 = new File(tmp, wdyFileStr);
            if (!tmp2.exists()) {
                // false means the file appeared after the exists check. It is still turned into an
                // error below.
                if (!tmp2.createNewFile()) {
                    throw new IOException("could not create wdyFile:" + wdyFileStr);
                } else {
                    Lang.println("successfully created new FLTManager file: {}", tmp2.getAbsolutePath().toString());
                }
            }
        } catch (IOException e) {
            return Result.err(new DSErr(DSErr.DSErrType.PermissionDenied, "could not create root structure " + tmp, e));
        }
        return Result.ok(true);
    }


    /**
     * Returns the single transaction root that path starts with, or null when none does, including
     * for an empty list. Two matching roots are nested roots and throw.
     */
    protected static Path getNextTransactionRoot(Path path, List<Path> mTransactionsRoots) throws RootNotUniqueException {
        Path tmp = null;
        /*
            got iterate through all transaction roots (which are the ancestors of path)
         */
        for (Path x : mTransactionsRoots) {
            /*
                if we find that path starts with a certain transactionroot we take this one
             */
            if (path.startsWith(x) && x != null) {
                /*
                    if we've found an ancestor transactionroot before
                 */
                if (tmp != null) {
                    /*
                        then the transactonroots are not unique, because two roots are ancestors of the same path
                     */
                    throw new RootNotUniqueException();
                } else {
                    tmp = x;
                }
            }
        }
        return tmp;
    }


    public static class RootNotUniqueException extends Exception {
    }




}
