package com.brilaro.wiz.root;

import com.brilaro.wiz.Hash;

import io.Base16;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * A named list of tags, kept as a file under refs/lists with one "name hash" line per tag.
 */
public final class TagList {
    private final List<Tag> tags;

    private TagList(List<Tag> tags) {
        this.tags = tags;
    }

    /**
     * @return the list or null if it does not exist or cannot be parsed
     */
    @Nullable
    public static TagList read(File dir, String name) {
        try {
            List<Tag> tags = new ArrayList<>();
            for (String line : Files.readAllLines(new File(dir, name).toPath(), StandardCharsets.UTF_8)) {
                line = line.trim();
                if (line.isEmpty()) {
                    continue;
                }
                int sep = line.lastIndexOf(' ');
                tags.add(new Tag(line.substring(0, sep), new Hash(Base16.decode(line.substring(sep + 1)))));
            }
            return new TagList(tags);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    public List<Tag> getTags() {
        return tags;
    }
}
