package com.renreria.ink.willformat;

import android.content.Context;

import com.renreria.ink.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Factory class which allows you to generate WillDocument, and allows to share resources between those (recycling).
 */
public class WillDocumentFactory {
    private final static Logger logger = new Logger(WillDocumentFactory.class);

    private ArrayList<WeakReference<WillDocument>> documents;
    private float density;

    /**
     * Working directory given as parameter, in which a subfolder is created
     */
    private File folder;
    /**
     * Static, so numbering runs across every factory in the process. factoryId is bumped each time
     * a working folder is created, not once per factory.
     */
    private static int factoryId = 0;
    private static int docId = 0;


    private File workingFolder;

    /**
     * Instantiates a new Will document factory. It allows you to generate some WillDocuments, that could share resources (and thus limit file access)
     * @param context the Context needed to get the display density
     * @param folderToUse the folder in which the working subfolder is created
     */
    public WillDocumentFactory(Context context, File folderToUse) {
        density = context.getResources().getDisplayMetrics().density;
        this.folder = folderToUse;
        documents = new ArrayList<>();
    }

    /**
     * Instantiates a new Will document factory. It allows you to generate some WillDocuments, that could share resources (and thus limit file access)
     * @param density the display density given to the generated documents
     * @param folderToUse the folder in which the working subfolder is created
     */
    public WillDocumentFactory(float density, File folderToUse) {
        this.density = density;
        this.folder = folderToUse;
        documents = new ArrayList<>();
    }

    /**
     * Ensures that main folder exists
     * @throws WILLFormatException
     */
    private void createMainDirectory() throws WILLFormatException {
        // The given folder must already be a directory; the factory never creates it.
        if (!folder.isDirectory()) {
            throw new WILLFormatException("The provided working folder can't be accessed: " + folder.getAbsolutePath());
        }

        try {
            // Each call makes a fresh factoryN subfolder and replaces workingFolder; newDocument
            // calls this only when no working folder exists yet.
            workingFolder = FileUtils.createSubFolder(folder, "factory" + (factoryId++));
        } catch (IOException e) {
            throw new WILLFormatException("Can't create the main directory.");
        }

        // Existing content under that name is removed so the folder starts empty.
        if (workingFolder.exists()) {
            FileUtils.deleteRecursive(workingFolder);
        }

        workingFolder.mkdirs();
        // The result of mkdirs is ignored; existence is checked instead.
        if (!workingFolder.exists()) {
            throw new WILLFormatException("Couldn't create a working folder for this factory: " + workingFolder.getAbsolutePath());
        }
    }

    /**
     * Generates a new document (and creates folders is needed)
     * @return a new WILL document
     * @throws WILLFormatException if the folder couldn't be accessed or created
     */
    public WillDocument newDocument() throws WILLFormatException {
        if (workingFolder == null || !workingFolder.exists()) {
            createMainDirectory();
        }

        WillDocument doc = new WillDocument();

        File tmp;
        try {
            tmp = FileUtils.createSubFolder(workingFolder, "doc" + (docId++));
            if (!tmp.exists()) {
                throw new WILLFormatException("Couldn't create a working folder for this document (1).");
            }
        } catch (IOException e) {
            throw new WILLFormatException("Couldn't create a working folder for this document (2).");
        }
        doc.setWorkingFolder(tmp);
        doc.factory = this;
        doc.density = density;

        // The list is guarded by its own monitor, the same lock onDocumentRecycled takes.
        synchronized (documents) {
            // A weak reference, so the factory does not keep documents alive. A collected document
            // counts as recycled.
            documents.add(new WeakReference<WillDocument>(doc));
        }
        return doc;
    }

    /**
     * deletes the working folder.
     */
    private void deleteMainDirectory() {
        FileUtils.deleteRecursive(workingFolder);
    }

    /**
     * Deletes workingFolder, the folder shared by the factory's documents, only when every tracked
     * document is collected or recycled. Entries are never removed from the list.
     */
    void onDocumentRecycled(WillDocument document) {
        synchronized (documents) {
            int nb = 0;
            for (WeakReference<WillDocument> w : documents) {
                WillDocument d = w.get();
                if (d == null  || d.isRecycled()) {
                    nb++;
                }
            }
            if (nb == documents.size()) {
                deleteMainDirectory();
            }
        }
    }
}
