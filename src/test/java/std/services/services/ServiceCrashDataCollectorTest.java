/*
 * Checks that the crash data collector, asked to import a file with deletion, copies it byte for
 * byte into the report directory and deletes the original. When the report can't be written, the
 * original must be kept.
 */
package std.services.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ServiceCrashDataCollectorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void importWithDeleteRemovesTheOriginalOnlyOnceItIsInTheReport() throws Exception {
        byte[] data = "exported project".getBytes(StandardCharsets.UTF_8);
        File original = tmp.newFile("projects0.zip");
        Files.write(original.toPath(), data);
        ServiceCrashHandler handler = new ServiceCrashHandler();
        try {
            // importFile is called with true, the flag this test expects to make the collector
            // remove the original once it has been copied.
            ServiceCrashDataCollector.DataCollector projects = c -> c.importFile("projects0.zip", original, true);
            File report = new ServiceCrashDataCollector(tmp.newFolder("crashes"), handler, projects)
                    .collect(Thread.currentThread(), new RuntimeException("crash"));
            // collect returns the report directory, and the imported file appears in it under the
            // name given to importFile.
            assertArrayEquals(data, Files.readAllBytes(new File(report, "projects0.zip").toPath()));
            assertFalse(original.exists());

            // a file stands where the crash directory should be: no report file can be opened
            Files.write(original.toPath(), data);
            // The original has just been rewritten, and this collect call must leave it in place.
            new ServiceCrashDataCollector(tmp.newFile("crashes-file"), handler, projects)
                    .collect(Thread.currentThread(), new RuntimeException("crash"));
            assertTrue(original.isFile());
        } finally {
            // The handler is destroyed in finally, so it is released even when an assertion fails.
            handler.destroy();
        }
    }
}
