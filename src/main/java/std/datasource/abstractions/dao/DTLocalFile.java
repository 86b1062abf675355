package std.datasource.abstractions.dao;

import java.io.File;

/**
 * DTO field: the local file that holds the content.
 */
public class DTLocalFile extends ImmutableDataTransfer<File> {
    public DTLocalFile(File value) {
        super(value);
    }

    @Override
    public DTLocalFile setValue(File value) {
        return new DTLocalFile(value);
    }
}
