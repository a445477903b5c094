/*
 * Stand-in for MMKV (com.tencent:mmkv). The served library's native part cannot load on a desktop
 * JVM, so this keeps only the members that the app calls, and stores for real: one file per store
 * id under the folder that initialize() opens, each value keeping its type, as MMKV does (a value
 * read as another type gives the default).
 */
package com.tencent.mmkv;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Caches one instance per store id, which loads its file on first open and keeps every value in
 * memory. Each change then rewrites the whole file through write(), unlike MMKV, which maps its
 * file into memory and appends changes. Calling initialize() again drops the cached instances, so
 * a later mmkvWithID() reads the file anew.
 */
public class MMKV {
    private static final Map<String, MMKV> stores = new HashMap<>();
    private static File rootDir;

    private final File file;
    private final Map<String, Object> values = new LinkedHashMap<>();

    private MMKV(File file) {
        this.file = file;
        if (file.isFile()) {
            read();
        }
    }

    /** Opens the stores in the app's files folder, under mmkv/. */
    public static String initialize(Context context) {
        File dir = new File(context.getFilesDir(), "mmkv");
        dir.mkdirs();
        synchronized (stores) {
            rootDir = dir;
            stores.clear();
        }
        return dir.getAbsolutePath();
    }

    public static MMKV mmkvWithID(String mmapID) {
        synchronized (stores) {
            if (rootDir == null) {
                throw new IllegalStateException("You should Call MMKV.initialize() first.");
            }
            return stores.computeIfAbsent(mmapID, id -> new MMKV(new File(rootDir, id)));
        }
    }

    public synchronized boolean encode(String key, String value) {
        if (value == null) {
            return removeValueForKey(key);
        }
        return put(key, value);
    }

    public synchronized boolean encode(String key, long value) {
        return put(key, value);
    }

    public synchronized boolean encode(String key, boolean value) {
        return put(key, value);
    }

    public synchronized String decodeString(String key) {
        Object value = values.get(key);
        return value instanceof String ? (String) value : null;
    }

    public synchronized long decodeLong(String key, long defaultValue) {
        Object value = values.get(key);
        return value instanceof Long ? (Long) value : defaultValue;
    }

    public synchronized boolean decodeBool(String key, boolean defaultValue) {
        Object value = values.get(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public synchronized boolean removeValueForKey(String key) {
        if (values.remove(key) != null) {
            write();
        }
        return true;
    }

    public synchronized String[] allKeys() {
        return values.keySet().toArray(new String[0]);
    }

    private boolean put(String key, Object value) {
        values.put(key, value);
        write();
        return true;
    }

    // Each entry: key, a type letter (s, l, b), the value.
    private void read() {
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                String key = readText(in);
                char type = in.readChar();
                values.put(key, type == 'l' ? (Object) in.readLong() : type == 'b' ? (Object) in.readBoolean() : readText(in));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void write() {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeInt(values.size());
            for (Map.Entry<String, Object> entry : values.entrySet()) {
                writeText(out, entry.getKey());
                Object value = entry.getValue();
                if (value instanceof Long) {
                    out.writeChar('l');
                    out.writeLong((Long) value);
                } else if (value instanceof Boolean) {
                    out.writeChar('b');
                    out.writeBoolean((Boolean) value);
                } else {
                    out.writeChar('s');
                    writeText(out, (String) value);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String readText(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static void writeText(DataOutputStream out, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
    }
}
