package com.android.volley.extra;

import android.os.SystemClock;
import android.support.v4.util.LruCache;

import com.android.volley.Cache;
import com.android.volley.VolleyLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Keeps a head file per key in rootDirectory and the payload in a file of the same name under
 * "dat". Sizes are tracked in entrySizes and totalSize, and a small in-memory cache holds recent
 * entries.
 */
public class DiskBasedCache implements Cache {
    /**
     * Fraction of the maximum size the cache is pruned down to.
     */
    private static final float HYSTERESIS_FACTOR = 0.9f;
    private static final int MAX_STREAM_BUFFER_SIZE = 1024;

    private static final Charset ENCODING = Charset.forName("UTF-8");

    /**
     * Map of the Key, Size pairs.
     */
    private final Map<String, Integer> entrySizes = new LinkedHashMap<String, Integer>(128, .75f, true);

    /**
     * Total amount of space currently use by the cache in bytes.
     */
    private long totalSize = 0;

    /**
     * The root directory to use for the cache.
     */
    private final File rootDirectory;

    /**
     * The RAW file system directory (Directory for RAW data).
     */
    private final File dataDirectory;

    /**
     * The maximum size of the cache in bytes.
     */
    private final int maxSize;


    /**
     * True while the cache is being initialized.
     */
    private volatile boolean initializing;

    /**
     * Holds up to 16 entries. Entries go in here before the disk write starts.
     */
    private final LruCache<String, Cache.Entry> memoryCache = new LruCache<String, Cache.Entry>(16);

    /**
     * Constructs an instance of the DiskBasedCache at the specified directory.
     *
     * @param rootDirectory The root directory of the cache.
     * @param maxSize       Maximum size of the cache in bytes.
     */
    public DiskBasedCache(File rootDirectory, int maxSize) {
        this.rootDirectory = rootDirectory;
        // Payload files share their head file's name, so a key's two files are found by name
        // alone.
        this.dataDirectory = new File(rootDirectory, "dat");
        this.maxSize = maxSize;
    }

    /**
     * Returns the data directory file for a cache head file.
     */
    private File getDataFile(File file) {
        return new File(dataDirectory, file.getName());
    }

    /**
     * Prunes the cache to fit the amount of bytes specified.
     *
     * @param neededSize The amount of bytes we are trying to fit into the cache.
     */
    private void pruneIfNeeded(int neededSize) {
        // Nothing is deleted while the new bytes still fit below maxSize.
        if (totalSize + neededSize < maxSize) {
            return;
        }

        long startSize = totalSize;
        long start = SystemClock.elapsedRealtime();
        // Pruning goes below maxSize to leave headroom. For example, a maxSize of 10,000,000 gives
        // a target of 9,000,000.
        long target = (long) (maxSize * HYSTERESIS_FACTOR);
        int files = 0;
        synchronized (entrySizes) {
            // entrySizes was built in access order, so iteration starts at the least recently used
            // key. The loop stops once totalSize plus neededSize is below the target, or the map
            // runs out.
            for (Iterator<Map.Entry<String, Integer>> iterator = entrySizes.entrySet().iterator(); iterator.hasNext() && totalSize + neededSize >= target; files++) {
                Map.Entry<String, Integer> entry = iterator.next();

                File file = getFileForKey(entry.getKey());
                file.delete();
                getDataFile(file).delete();
                // The size leaves totalSize with the map entry, even when no file was there to
                // delete.
                totalSize -= entry.getValue();
                iterator.remove();
            }
        }

        if (VolleyLog.DEBUG) {
            VolleyLog.v("pruned %d files, %d bytes, %d ms", files, totalSize - startSize, SystemClock.elapsedRealtime() - start);
        }
    }

    /**
     * Puts the entry with the specified key into the cache.
     *
     * @param h The CacheHeader to put in the cache.
     */
    private void putEntry(CacheHeader h) {
        synchronized (entrySizes) {
            // Replacing a key adds only the difference. For example, an old size of 300 and a new
            // size of 500 add 200.
            Integer oldEntry = entrySizes.put(h.key, h.size);
            if (oldEntry != null) {
                totalSize += (h.size - oldEntry);
            } else {
                totalSize += h.size;
            }
        }
    }

    /**
     * Concatenates the hash codes of the two halves of the key. A 5-char key is split 2 and 3.
     * Hash codes may be negative, so the name can contain '-'. Different keys can share a name,
     * which is why reads compare the stored key.
     */
    public static String getFilenameForKey(String key) {
        int firstHalfLength = key.length() / 2;
        String localFilename = String.valueOf(key.substring(0, firstHalfLength).hashCode());
        localFilename += String.valueOf(key.substring(firstHalfLength).hashCode());
        return localFilename;
    }

    /**
     * Creates necessary directories.
     */
    private void createDirectories() {
        // A failure here is only logged. Later writes then fail and are handled by their own
        // catch.
        if (!rootDirectory.exists() && !rootDirectory.mkdirs()) {
            VolleyLog.e("Create dir failed %s", rootDirectory);
        }
        if (!dataDirectory.exists() && !dataDirectory.mkdirs()) {
            VolleyLog.e("Create dir failed %s", dataDirectory);
        }
    }

    /**
     * Returns a file object for the given cache key.
     */
    private File getFileForKey(String key) {
        return new File(rootDirectory, getFilenameForKey(key));
    }

    /**
     * Removes the specified key from the cache if it exists.
     */
    private void removeEntry(String key) {
        synchronized (entrySizes) {
            Integer val = entrySizes.remove(key);
            if (val != null) {
                totalSize -= val;
            }
        }
    }

    /**
     * Reads the entry for the given key, with or without its data.
     */
    @Override
    public Cache.Entry get(String key, boolean needData) {
        // A version-2 head file holds only the header, and its payload is in the dat file. A
        // version-1 head file has the payload right after the header and is rewritten in version-2
        // form when read.
        FileInputStream dataStream = null;
        File file = getFileForKey(key);
        if (file.exists()) {
            BufferedInputStream cis = null;
            try {
                cis = new BufferedInputStream(new FileInputStream(file), 4096);
                final long fileSize = file.length();
                Cache.Entry entry = new Cache.Entry();
                CacheHeader entryHead = new CacheHeader();
                int headerSize = entryHead.readHeader(cis, entry);

                // Check key match; on mismatch the file is left alone.
                if (key.equals(entryHead.key)) {
                    int dataSize = 0;

                    if (entryHead.isNewFormat) {
                        File dataFile = getDataFile(file);
                        // The payload size is the dat file length, cast to int.
                        dataSize = (int) dataFile.length();
                        if (needData) {
                            dataStream = new FileInputStream(dataFile);
                            entry.data = IoUtils.readFully(dataStream, dataSize);
                        }
                    } else {
                        // The version-1 payload is whatever follows the header in the same file.
                        if (fileSize > headerSize) {
                            dataSize = (int) (fileSize - headerSize);
                            entry.data = IoUtils.readFully(cis, dataSize);

                            //Save to new format.
                            //Close cis before the file is rewritten.
                            cis.close();
                            // Clearing cis keeps the finally block from closing the stream twice.
                            cis = null;
                            // The stream argument is null, so the bytes come from entry.data. This
                            // writes a new head file and a dat file for the key.
                            put(key, entry, null);
                        }
                    }
                    // Without needData the entry is cached with an empty payload, never null.
                    if (!needData) {
                        entry.data = new byte[0];
                    }
                    // Header plus payload, the same total that initialize() computes from the two
                    // file lengths.
                    entryHead.size = headerSize + dataSize;
                    putEntry(entryHead);

                    //put to memory Cache.
                    if (entry.data != null) {
                        memoryCache.put(entryHead.key, entry);
                        return entry;
                    }
                } else {
                    // The file belongs to another key with the same file name, so it is kept.
                    return null;
                }
            } catch (Throwable e) {
                VolleyLog.e("Read cache failed %s: %s", key, e);
            } finally {
                IoUtils.closeQuietly(cis);
                IoUtils.closeQuietly(dataStream);
            }

            // Something going wrong, evict from cache
            remove(key);
        }
        // Reached when there is no head file, or after a failed read has removed the entry.
        return null;
    }

    /**
     * Initializes the DiskBasedCache by scanning for all files currently in the
     * specified root directory. Creates the root and dat directories if necessary.
     */
    @Override
    public void initialize() {
        // Returns while another scan is already running.
        if (initializing) {
            return;
        }

        // Already init, do not run again.
        synchronized (entrySizes) {
            // A non-empty map means a scan has already loaded the entries.
            if (entrySizes.size() > 0) {
                // Already initialized
                return;
            }
        }

        initializing = true;

        createDirectories();
        long start = SystemClock.elapsedRealtime();

        // listFiles gives null if the directory cannot be read.
        File[] files = rootDirectory.listFiles();
        //Root directory could not be listed.
        if (files == null) {
            initializing = false;
            return;
        }

        for (File file : files) {
            //Skip dat
            if (file.isDirectory()) {
                continue;
            }

            BufferedInputStream fis = null;
            try {
                fis = new BufferedInputStream(new FileInputStream(file), MAX_STREAM_BUFFER_SIZE);
                //Read head only
                CacheHeader entry = new CacheHeader();
                // With a null entry, only the magic and the key are read.
                entry.readHeader(fis, null);
                // A version-1 entry has no dat file, and length() of a missing file is 0.
                entry.size = (int) (file.length() + getDataFile(file).length());
                putEntry(entry);
            } catch (IOException e) {
                // Bad magic or a truncated header raises IOException, and the head file and its
                // dat file are deleted. Other errors leave the files in place.
                file.delete();
                getDataFile(file).delete();
                VolleyLog.d("Read head failed %s: %s", file, e);
            } catch (Throwable e) {
                VolleyLog.d("Read head failed %s: %s", file, e);
            } finally {
                IoUtils.closeQuietly(fis);
            }
        }
        initializing = false;
        if (VolleyLog.DEBUG) {
            VolleyLog.v("initialized %d files, %d bytes, %d ms", entrySizes.size(), totalSize, SystemClock.elapsedRealtime() - start);
        }
    }

    /**
     * Removes the specified key from the cache if it exists.
     */
    public void remove(String key) {
        File file = getFileForKey(key);
        // The dat file is deleted before the head file.
        getDataFile(file).delete();
        file.delete();
        removeEntry(key);
    }

    /**
     * Writes the entry for the given key; the data comes from ins if it is not null.
     */
    @Override
    public void put(String key, Cache.Entry entry, InputStream ins) {
        // Returns doing nothing when there is no entry, or when there are no bytes and no stream.
        if (entry == null || (entry.data == null || entry.data.length == 0) && ins == null)
            return;

        //Put into cache first.
        memoryCache.put(key, entry);

        createDirectories();

        File file = getFileForKey(key);
        File dataFile = getDataFile(file);

        CacheHeader e = new CacheHeader();
        e.key = key;

        File tmpFile = null, tmpHeadFile = null;
        BufferedOutputStream fos = null;
        FileOutputStream dos = null;

        try {
            // Temp files are made next to their targets, so renameTo moves them within the same
            // directory.
            tmpFile = IoUtils.createTempFile(dataFile);
            dos = new FileOutputStream(tmpFile);

            int dataSize;
            if (ins != null) {
                dataSize = IoUtils.copyStream(ins, dos);
            } else {
                dos.write(entry.data);
                dataSize = entry.data.length;
            }
            if (dataSize == 0) {
                VolleyLog.d("No data for %s", key);
            }

            tmpHeadFile = IoUtils.createTempFile(file);
            fos = new BufferedOutputStream(new FileOutputStream(tmpHeadFile), 4096);
            // The header goes in a separate file after the payload, so the total size is known
            // only here.
            int headerSize = e.writeHeader(fos, entry);
            e.size = dataSize + headerSize;
            // Putting the key first marks it most recently used, so pruning evicts other keys
            // before it. Its size is then already in totalSize, so no more bytes are needed.
            putEntry(e);
            pruneIfNeeded(0);

            if (VolleyLog.DEBUG) {
                VolleyLog.v("Write cache %s, %s", key, file);
            }
        } catch (Throwable ex) {
            // Write error, remove file.
            VolleyLog.e("Write cache failed %s, %s: %s", key, file, ex);
            IoUtils.closeQuietly(dos);
            IoUtils.closeQuietly(fos);

            // Moving the temp files onto the final names and then deleting them removes both the
            // temp files and any earlier files for this key.
            if (tmpFile != null) {
                tmpFile.renameTo(dataFile);
            }
            if (tmpHeadFile != null) {
                tmpHeadFile.renameTo(file);
            }
            file.delete();
            dataFile.delete();
            return;
        } finally {
            IoUtils.closeQuietly(dos);
            IoUtils.closeQuietly(fos);
        }
        // The renames run after the finally block has closed both streams. The dat file is renamed
        // before the head file.
        if (tmpFile != null) {
            tmpFile.renameTo(dataFile);
        }
        if (tmpHeadFile != null) {
            tmpHeadFile.renameTo(file);
        }
    }

    /**
     * Gives the same file as getDataFile(getFileForKey(key)).
     */
    public File getDataFileForKey(String key) {
        return new File(dataDirectory, getFilenameForKey(key));
    }

    /**
     * Invalidates an entry in the cache.
     *
     * @param key        Cache key
     * @param fullExpire If true, the entry will be completely expired. otherwise it will only
     *                   require revalidation.
     */
    public void invalidate(String key, boolean fullExpire) {
        //Invalidate memory cache.
        Cache.Entry entry = memoryCache.get(key);
        // The in-memory entry stays cached: etag is cleared, lastModified and softTtl are zeroed,
        // and ttl is zeroed only when fullExpire is set. The disk files are always removed.
        if (entry != null) {
            entry.etag = null;
            entry.lastModified = 0;
            entry.softTtl = 0;
            if (fullExpire) {
                entry.ttl = 0;
            }
        }
        //Remove disk cache.
        remove(key);
    }

    /**
     * Handles holding onto the cache headers for an entry.
     */
    static class CacheHeader {

        /**
         * The key that identifies the cache entry.
         */
        public String key;

        /**
         * The size of the data identified by this CacheHeader. (This is not
         * serialized to disk.
         */
        public int size;

        /**
         * Set by readHeader, and true only for HEADER_MAGIC_V2.
         */
        public boolean isNewFormat;

        /**
         * Reads the header off of an InputStream and returns the number of bytes read.
         */
        public int readHeader(InputStream is, Cache.Entry entry) throws IOException {
            // Returns the bytes consumed, including the magic. With a null entry it stops after
            // the key.
            DataReader data = new DataReader(is);

            int magic = data.readInt();
            // An unknown magic becomes an IOException, which initialize() treats as a corrupt file.
            if (magic != HEADER_MAGIC_V1 && magic != HEADER_MAGIC_V2) {
                throw new IOException();
            }

            isNewFormat = (magic == HEADER_MAGIC_V2);

            key = data.readString(isNewFormat);
            if (entry == null) {
                return data.bytesRead;
            }
            entry.etag = data.readString(isNewFormat);
            // The empty string is turned back into null, since writeHeader writes null as "".
            if (entry.etag.length() == 0) {
                entry.etag = null;
            }
            entry.serverDate = data.readLong();
            entry.lastModified = data.readLong();
            entry.ttl = data.readLong();
            entry.softTtl = data.readLong();
            entry.responseHeaders = data.readStringMap(isNewFormat);
            return data.bytesRead;
        }

        private final static int HEADER_MAGIC_V1 = 0x20150306;
        private final static int HEADER_MAGIC_V2 = 0x20160615;

        /**
         * Writes the contents of this CacheHeader to the specified OutputStream.
         */
        public int writeHeader(OutputStream os, Cache.Entry entry) throws IOException {
            // Layout: magic, key, etag, the longs serverDate, lastModified, ttl and softTtl, then
            // the string map. Returns the header byte count only.
            DataWriter data = new DataWriter(os);

            // Always written in the new format.
            data.writeInt(HEADER_MAGIC_V2);

            data.writeString(key);
            data.writeString(entry.etag == null ? "" : entry.etag);
            data.writeLong(entry.serverDate);
            data.writeLong(entry.lastModified);
            data.writeLong(entry.ttl);
            data.writeLong(entry.softTtl);
            data.writeStringMap(entry.responseHeaders);
            os.flush();
            return data.bytesWritten;
        }

    }

    /**
     * Ints and longs are little-endian. For example, the bytes 01 00 00 00 read as 1.
     */
    static class DataReader {
        private final byte[] buffer = new byte[8];
        private final InputStream in;
        protected int bytesRead;

        public DataReader(InputStream in) {
            this.in = in;
        }

        public int readInt() throws IOException {
            byte[] buffer = this.buffer;
            // A single read call must return all 4 bytes. A short read is treated as end of
            // stream.
            if (in.read(buffer, 0, 4) != 4) {
                throw new EOFException();
            }
            bytesRead += 4;
            // Masking with 0xff stops negative bytes from sign-extending.
            return ((buffer[0] & 0xff) | ((buffer[1] & 0xff) << 8)
                    | ((buffer[2] & 0xff) << 16) | ((buffer[3] & 0xff) << 24));
        }

        public String readString(boolean newFormat) throws IOException {
            // The old format stores the length as a long.
            int n;
            if (newFormat) {
                n = readInt();
            } else {
                // Version 1 stores a string length as an 8-byte long, which is cast to int here.
                n = (int) readLong();
            }
            // A negative length throws NegativeArraySizeException, which the callers catch as a
            // Throwable.
            byte[] b = new byte[n];
            if (in.read(b) != b.length) {
                throw new EOFException();
            }
            bytesRead += b.length;
            return new String(b, ENCODING);
        }

        public long readLong() throws IOException {
            byte[] buffer = this.buffer;
            if (in.read(buffer, 0, 8) != 8) {
                throw new EOFException();
            }
            bytesRead += 8;
            return ((long) (buffer[0] & 0xff)
                    | ((long) (buffer[1] & 0xff) << 8)
                    | ((long) (buffer[2] & 0xff) << 16)
                    | ((long) (buffer[3] & 0xff) << 24)
                    | ((long) (buffer[4] & 0xff) << 32)
                    | ((long) (buffer[5] & 0xff) << 40)
                    | ((long) (buffer[6] & 0xff) << 48)
                    | ((long) (buffer[7] & 0xff) << 56));
        }

        public Map<String, String> readStringMap(boolean newFormat) throws IOException {
            // The entry count is an int in both formats; only the string lengths differ.
            int size = readInt();
            // A count of zero gives the immutable empty map. A negative count makes the HashMap
            // constructor throw.
            Map<String, String> result = (size == 0) ? Collections.<String, String>emptyMap()
                    : new HashMap<String, String>(size);
            for (int i = 0; i < size; i++) {
                String key = readString(newFormat);
                String value = readString(newFormat);
                result.put(key, value);
            }
            return result;
        }
    }

    /**
     * Always writes version-2 fields, with int string lengths.
     */
    static class DataWriter {
        private final byte[] buffer = new byte[8];
        private final OutputStream out;
        protected int bytesWritten;

        public DataWriter(OutputStream out) {
            this.out = out;
        }

        public void writeInt(int v) throws IOException {
            byte[] buffer = this.buffer;
            buffer[0] = (byte) (v & 0xff);
            buffer[1] = (byte) ((v >> 8) & 0xff);
            buffer[2] = (byte) ((v >> 16) & 0xff);
            buffer[3] = (byte) ((v >> 24) & 0xff);
            out.write(buffer, 0, 4);
            bytesWritten += 4;
        }

        public void writeLong(long v) throws IOException {
            byte[] buffer = this.buffer;
            buffer[0] = (byte) (v & 0xff);
            buffer[1] = (byte) ((v >> 8) & 0xff);
            buffer[2] = (byte) ((v >> 16) & 0xff);
            buffer[3] = (byte) ((v >> 24) & 0xff);
            buffer[4] = (byte) ((v >> 32) & 0xff);
            buffer[5] = (byte) ((v >> 40) & 0xff);
            buffer[6] = (byte) ((v >> 48) & 0xff);
            buffer[7] = (byte) ((v >> 56) & 0xff);
            out.write(buffer, 0, 8);
            bytesWritten += 8;
        }

        public void writeString(String s) throws IOException {
            // The length is the UTF-8 byte count, not the char count. For example, "é" takes 2
            // bytes.
            byte[] b = s.getBytes(ENCODING);
            writeInt(b.length);
            out.write(b, 0, b.length);
            bytesWritten += b.length;
        }

        public void writeStringMap(Map<String, String> map) throws IOException {
            // A null map is written as count 0 and reads back as an empty map.
            if (map != null) {
                Set<Map.Entry<String, String>> entries = map.entrySet();
                writeInt(map.size());
                for (Map.Entry<String, String> entry : entries) {
                    writeString(entry.getKey());
                    writeString(entry.getValue());
                }
            } else {
                writeInt(0);
            }
        }
    }
}
