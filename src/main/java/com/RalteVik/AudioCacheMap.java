package com.RalteVik;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache items by uri, least recently used first. Past maxItems the least recently used entry
 * is dropped; the file of a dropped cached entry is deleted and the result goes to deleteCallback.
 * Methods are synchronized because the saver and updater services read and write a map from their
 * worker threads. writeTo and readFrom hold the one file format of a saved map.
 */
public class AudioCacheMap {

    public interface CacheCallback {
        void onDeleted(String uri, String path, boolean isDeleted);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    StatusListener statusListener;
    CacheCallback deleteCallback;

    private final int maxItems;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int maxItems, CacheCallback deleteCallback) {
        this.maxItems = maxItems;
        this.deleteCallback = deleteCallback;
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= AudioCacheMap.this.maxItems) {
                    return false;
                }
                dropFile(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void dropFile(String uri, CacheItem item) {
        if (item.cached && item.filePath.length() > 0) {
            File file = new File(item.filePath);
            boolean deleted = !file.exists() || file.delete();
            if (deleteCallback != null) {
                deleteCallback.onDeleted(uri, item.filePath, deleted);
            }
        }
    }

    /** The item of the uri, created when missing. */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.cached;
    }

    public synchronized void setCached(String uri, boolean cached) {
        item(uri).cached = cached;
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String uri) {
        return getItem(uri).state;
    }

    public void setState(String uri, CacheItem.CacheState state) {
        synchronized (this) {
            item(uri).state = state;
        }
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.statusChanged(uri, state);
        }
    }

    public synchronized void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    public void setProgressAndState(String uri, int progress, CacheItem.CacheState state) {
        setProgress(uri, progress);
        setState(uri, state);
    }

    /** "" when the uri has no file. */
    public synchronized String getFilePath(String uri) {
        return getItem(uri).filePath;
    }

    public synchronized void setFilePath(String uri, String path) {
        item(uri).filePath = path != null ? path : "";
    }

    /** Where the download of the uri's file is written until it completes. */
    public synchronized String getTempPath(String uri) {
        String path = getFilePath(uri);
        return path.length() > 0 ? path + DownloadUtil.TEMP_SUFFIX : "";
    }

    /** A new file path in getDirectory(), keeping the uri's extension. */
    public String generateFilePath(String uri) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        String name = UUID.randomUUID().toString()
                + ((extension != null && extension.length() > 0) ? "." + extension : "");
        return new File(getDirectory(), name).getAbsolutePath();
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.RalteVik/files/audio").getAbsolutePath();
    }

    /** Takes the entries of other that this map lacks. */
    public void merge(AudioCacheMap other) {
        ArrayList<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                if (!items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /** Writes the entries, least recently used first. */
    public synchronized void writeTo(OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            data.writeUTF(entry.getKey());
            data.writeUTF(item.state.name());
            data.writeBoolean(item.cached);
            data.writeUTF(item.filePath);
            data.writeInt(item.progress);
        }
        data.flush();
    }

    /** Adds the entries that writeTo wrote. */
    public synchronized void readFrom(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        int count = data.readInt();
        for (int i = 0; i < count; i++) {
            String uri = data.readUTF();
            CacheItem item = new CacheItem();
            item.state = CacheItem.CacheState.valueOf(data.readUTF());
            item.cached = data.readBoolean();
            item.filePath = data.readUTF();
            item.progress = data.readInt();
            items.put(uri, item);
        }
    }
}
