/*
 * Tests that a WillDocumentFactory keeps one working folder under its root for all its documents.
 * That folder is removed when the last document is recycled, and nothing is created when the root
 * is missing.
 */
package com.renreria.ink.willformat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WillDocumentFactoryTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void documentsGetWorkingFoldersThatGoWhenAllAreRecycled() throws Exception {
        WillDocumentFactory factory = new WillDocumentFactory(2f, tmp.getRoot());
        WillDocument first = factory.newDocument();
        WillDocument second = factory.newDocument();
        // Both documents share the single folder the factory made under the root.
        File[] factoryFolders = tmp.getRoot().listFiles();
        assertEquals(1, factoryFolders.length);

        first.recycle();
        assertTrue(first.isRecycled());
        assertEquals(1, tmp.getRoot().listFiles().length);
        second.recycle();
        // the factory's folder goes once every document is recycled
        assertEquals(0, tmp.getRoot().listFiles().length);

        try {
            // A root that does not exist makes newDocument fail with WILLFormatException, and the
            // folder is not created.
            new WillDocumentFactory(2f, new File(tmp.getRoot(), "missing")).newDocument();
            fail();
        } catch (WILLFormatException expected) {
            assertFalse(new File(tmp.getRoot(), "missing").exists());
        }
    }
}
