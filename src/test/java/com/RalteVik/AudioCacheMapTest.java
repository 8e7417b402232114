/*
 * Unit tests for AudioCacheMap. With capacity two, the least recently touched entry is evicted,
 * its file is deleted and it is reported to the listener. merge adds only the keys the map lacks.
 */
package com.RalteVik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AudioCacheMapTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void leastRecentlyUsedEntryIsDroppedWithItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(2,
                (uri, path, isDeleted) -> deleted.add(uri + " " + path + " " + isDeleted));
        File first = folder.newFile("1.mp3");
        File second = folder.newFile("2.mp3");
        map.setFilePath("u1", first.getPath());
        map.setCached("u1", true);
        map.setFilePath("u2", second.getPath());
        map.setCached("u2", true);
        // Reading u1 makes it recently used, which leaves u2 as the oldest entry.
        map.getItem("u1");

        // A third key exceeds the capacity of 2, so u2 is dropped with its file, and the listener
        // gets its uri, path and true.
        map.setState("u3", CacheItem.CacheState.QUEUED);

        assertTrue(map.contains("u1"));
        assertFalse(map.contains("u2"));
        assertFalse(second.exists());
        assertTrue(first.exists());
        assertEquals(1, deleted.size());
        assertEquals("u2 " + second.getPath() + " true", deleted.get(0));
    }

    @Test
    public void mergeKeepsExistingEntries() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setFilePath("u1", "/mine");
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setFilePath("u1", "/theirs");
        other.setFilePath("u2", "/new");

        // The existing "/mine" for u1 wins over "/theirs", while u2 comes in from the other map.
        map.merge(other);

        assertEquals("/mine", map.getFilePath("u1"));
        assertEquals("/new", map.getFilePath("u2"));
    }
}
