/*
 * Loads remote images into ImageViews through two caches: an in-memory LruCache of decoded
 * bitmaps, and a disk directory of downloaded files named by the SHA-256 of a cache key. The
 * public load methods normalize the URL, build a key, store it as the view's tag and show a memory
 * hit at once. On a miss they run obtainBitmap on a four-thread pool and post the result to the
 * main thread, where a tag check drops results meant for a view that has since been rebound.
 * obtainBitmap tries memory, then disk, then the network, under a per-key lock. Each successful
 * download may trigger oldest-first pruning of the disk directory.
 */
package com.lanralor.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ImageLoader {
    /**
     * Pruning starts only when the total goes above 120 MiB, and it then deletes down to 90 MiB,
     * so it does not run on every download.
     */
    private static final int MAX_DISK_CACHE_BYTES = 120 * 1024 * 1024;
    private static final int TARGET_DISK_CACHE_BYTES = 90 * 1024 * 1024;

    /**
     * Capacity is in KB: one eighth of the max heap, clamped to 16–48 MiB. For example, a 256 MiB
     * heap gives 32768 KB, while a 512 MiB heap gives 65536, which is clamped to 49152.
     */
    private static int memoryCacheKb() {
        long max = Runtime.getRuntime().maxMemory();
        return (int) Math.max(16L * 1024L, Math.min(48L * 1024L, max / 1024L / 8L));
    }

    private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(memoryCacheKb()) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            // Reports each bitmap in KB to match the capacity units; the floor of 1 keeps tiny
            // bitmaps from counting as zero.
            return Math.max(1, value.getByteCount() / 1024);
        }
    };

    private static final ExecutorService VISIBLE_POOL = Executors.newFixedThreadPool(4);
    private static final ExecutorService PREFETCH_POOL = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Holds one monitor object per cache key while a load for that key is in progress.
     */
    private static final ConcurrentHashMap<String, Object> URL_LOCKS = new ConcurrentHashMap<>();

    private ImageLoader() {}

    /**
     * True exactly when normalizeUrl accepts the input, so callers can predict whether load would
     * show only the placeholder.
     */
    public static boolean canLoad(String raw) {
        return !normalizeUrl(raw).isEmpty();
    }

    /**
     * The tag is set before the cache lookup, so any task still pending for the view's previous
     * key fails its tag check and does not overwrite this image.
     */
    public static void load(ImageView view, String rawUrl, boolean auth) {
        String url = normalizeUrl(rawUrl);
        if (url.isEmpty()) {
            view.setTag(null);
            showPlaceholder(view);
            return;
        }
        String key = cacheKey(url, auth);
        view.setTag(key);
        Bitmap cached = CACHE.get(key);
        if (cached != null) {
            showBitmap(view, cached);
            return;
        }
        showPlaceholder(view);
        view.setTag(key);
        VISIBLE_POOL.execute(() -> {
            Bitmap bmp = obtainBitmap(url, auth, key);
            MAIN.post(() -> {
                // The view may have been rebound to another key while the task ran, for example a
                // recycled list row, so a stale result is discarded.
                if (!key.equals(view.getTag())) return;
                if (bmp != null) showBitmap(view, bmp); else showPlaceholder(view);
            });
        });
    }

    public static void loadFit(ImageView view, String rawUrl, boolean auth) {
        String url = normalizeUrl(rawUrl);
        if (url.isEmpty()) {
            view.setTag(null);
            showPlaceholder(view);
            return;
        }
        String key = cacheKey(url, auth);
        view.setTag(key);
        Bitmap cached = CACHE.get(key);
        if (cached != null) {
            showBitmapFit(view, cached);
            return;
        }
        showPlaceholder(view);
        view.setTag(key);
        VISIBLE_POOL.execute(() -> {
            Bitmap bmp = obtainBitmap(url, auth, key);
            MAIN.post(() -> {
                if (!key.equals(view.getTag())) return;
                if (bmp != null) showBitmapFit(view, bmp); else showPlaceholder(view);
            });
        });
    }

    /**
     * Unlike load, this shows no placeholder on a miss; the view stays visible with its current
     * drawable until the task finishes, and is hidden if the URL is unusable or the load fails.
     */
    public static void loadOrHide(ImageView view, String rawUrl, boolean auth) {
        String url = normalizeUrl(rawUrl);
        if (url.isEmpty()) {
            view.setTag(null);
            view.setImageDrawable(null);
            view.setVisibility(View.GONE);
            return;
        }
        String key = cacheKey(url, auth);
        view.setVisibility(View.VISIBLE);
        view.setTag(key);
        Bitmap cached = CACHE.get(key);
        if (cached != null) {
            showBitmap(view, cached);
            return;
        }
        VISIBLE_POOL.execute(() -> {
            Bitmap bmp = obtainBitmap(url, auth, key);
            MAIN.post(() -> {
                if (!key.equals(view.getTag())) return;
                if (bmp != null) {
                    view.setVisibility(View.VISIBLE);
                    showBitmap(view, bmp);
                } else {
                    view.setImageDrawable(null);
                    view.setVisibility(View.GONE);
                }
            });
        });
    }

    /**
     * Fills the caches without touching any view. It skips the work when the key is in memory or a
     * disk file already exists; in that case it does not decode the existing file into memory.
     */
    public static void preload(String rawUrl, boolean auth) {
        String url = normalizeUrl(rawUrl);
        if (url.isEmpty()) return;
        String key = cacheKey(url, auth);
        if (CACHE.get(key) != null || diskFile(key).isFile()) return;
        PREFETCH_POOL.execute(() -> obtainBitmap(url, auth, key));
    }

    private static void showPlaceholder(ImageView view) {
        view.setPadding(0, 0, 0, 0);
        view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        view.setImageResource(R.drawable.ic_profile_placeholder);
    }

    private static void showBitmap(ImageView view, Bitmap bitmap) {
        view.setPadding(0, 0, 0, 0);
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        view.setImageBitmap(bitmap);
    }

    private static void showBitmapFit(ImageView view, Bitmap bitmap) {
        view.setPadding(0, 0, 0, 0);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setImageBitmap(bitmap);
    }

    private static Bitmap obtainBitmap(String url, boolean auth, String key) {
        // Memory is checked once without the lock and again inside it, so a caller that waited on
        // another thread's download returns that bitmap instead of decoding or downloading again.
        Bitmap direct = CACHE.get(key);
        if (direct != null) return direct;
        // computeIfAbsent hands every concurrent caller for the same key the same lock object
        // while the entry exists.
        Object lock = URL_LOCKS.computeIfAbsent(key, k -> new Object());
        try {
            synchronized (lock) {
                Bitmap again = CACHE.get(key);
                if (again != null) return again;
                File file = diskFile(key);
                Bitmap disk = decodeDisk(file);
                if (disk != null) {
                    CACHE.put(key, disk);
                    // Touching the modification time marks the file as recently used, because
                    // pruning deletes the oldest timestamps first.
                    file.setLastModified(System.currentTimeMillis());
                    return disk;
                }
                Bitmap downloaded = downloadToDisk(url, auth, file);
                if (downloaded != null) {
                    CACHE.put(key, downloaded);
                    pruneDiskCacheIfNeeded();
                }
                return downloaded;
            }
        } finally {
            // The two-argument remove drops the entry only if it still maps to this lock, so a
            // newer lock for the key is left alone.
            URL_LOCKS.remove(key, lock);
        }
    }

    /**
     * Streams the body into a ".tmp" sibling, decodes it, then renames it over the final path, so
     * the final path never holds a partly written file. Returns null on a non-2xx status, any
     * exception, a body over 25 MiB or an undecodable image. If the rename fails, the bitmap is
     * still returned, but nothing stays on disk.
     */
    private static Bitmap downloadToDisk(String url, boolean auth, File file) {
        HttpURLConnection c = null;
        File tmp = new File(file.getAbsolutePath() + ".tmp");
        try {
            File dir = file.getParentFile();
            if (dir != null && !dir.exists()) {
                //noinspection ResultOfMethodCallIgnored
                dir.mkdirs();
            }
            if (tmp.exists()) {
                //noinspection ResultOfMethodCallIgnored
                tmp.delete();
            }
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(8000);
            c.setReadTimeout(18000);
            c.setUseCaches(true);
            c.setInstanceFollowRedirects(true);
            c.setRequestProperty("Accept", "image/*");
            c.setRequestProperty("User-Agent", "LanraLor-Android/1.5.9");
            // Authorized requests send the current access token as a Bearer header; an empty token
            // sends no header.
            if (auth) {
                String access = LoveSpaceApp.get().api().tokens().access();
                if (!access.isEmpty()) c.setRequestProperty("Authorization", "Bearer " + access);
            }
            int code = c.getResponseCode();
            if (code < 200 || code >= 300) return null;
            try (InputStream in = c.getInputStream(); FileOutputStream out = new FileOutputStream(tmp)) {
                byte[] buffer = new byte[32 * 1024];
                int read;
                long total = 0L;
                while ((read = in.read(buffer)) != -1) {
                    total += read;
                    // Going past 25 MiB throws, which lands in the catch below, where the temp
                    // file is deleted and null is returned.
                    if (total > 25L * 1024L * 1024L) throw new IllegalStateException("image too large");
                    out.write(buffer, 0, read);
                }
                out.flush();
            }
            Bitmap bmp = decodeSampled(tmp);
            if (bmp == null) {
                //noinspection ResultOfMethodCallIgnored
                tmp.delete();
                return null;
            }
            if (file.exists()) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
            if (!tmp.renameTo(file)) {
                //noinspection ResultOfMethodCallIgnored
                tmp.delete();
            }
            return bmp;
        } catch (Exception ignored) {
            //noinspection ResultOfMethodCallIgnored
            tmp.delete();
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /**
     * Missing or zero-length files return null without decoding; a file that fails to decode is
     * deleted, so the next request downloads it again.
     */
    private static Bitmap decodeDisk(File file) {
        if (!file.isFile() || file.length() <= 0L) return null;
        try {
            Bitmap bmp = decodeSampled(file);
            if (bmp == null) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
            return bmp;
        } catch (Exception ignored) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
            return null;
        }
    }

    /**
     * First reads only the dimensions, then doubles the sample size until both scaled sides are at
     * most 1600. For example, 4000x3000 tries 2 (2000 is still too wide), then 4 (1000x750), so it
     * decodes at inSampleSize 4. A file with unreadable dimensions returns null.
     */
    private static Bitmap decodeSampled(File file) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
        if (opts.outWidth <= 0 || opts.outHeight <= 0) return null;
        int sample = 1;
        while (opts.outWidth / sample > 1600 || opts.outHeight / sample > 1600) sample *= 2;
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inSampleSize = Math.max(1, sample);
        decode.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), decode);
    }

    /**
     * The directory is created on demand. Because the name hashes the whole key, the public copy
     * and each user's private copy of one URL are separate files.
     */
    private static File diskFile(String key) {
        File dir = new File(LoveSpaceApp.get().getCacheDir(), "lsh_images_v2");
        if (!dir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
        }
        return new File(dir, sha256(key) + ".img");
    }

    /**
     * Private keys include the user id, so cached authorized images are not shared between
     * accounts; the id stays 0 if the lookup throws.
     */
    private static String cacheKey(String url, boolean auth) {
        if (!auth) return "public|" + url;
        int uid = 0;
        try {
            uid = LoveSpaceApp.get().api().tokens().userId();
        } catch (Exception ignored) {
        }
        return "private|u=" + uid + "|" + url;
    }

    /**
     * Returns "" for null, blank, the literal strings "null" or "undefined", and anything that is
     * neither absolute http(s) nor root-relative. A root-relative path gets a fixed https host
     * prepended, so "/img/a.jpg" is accepted but "img/a.jpg" becomes "".
     */
    private static String normalizeUrl(String raw) {
        if (raw == null) return "";
        String u = raw.trim();
        if (u.isEmpty() || "null".equalsIgnoreCase(u) || "undefined".equalsIgnoreCase(u)) return "";
        if (u.startsWith("https://") || u.startsWith("http://")) return u;
        if (u.startsWith("/")) return "https://datingapp.example" + u;
        return "";
    }

    /**
     * Produces 64 lowercase hex characters; if the digest cannot be computed, it falls back to the
     * hex of String.hashCode.
     */
    private static String sha256(String value) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] bytes = md.digest(value.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception ignored) {
            return Integer.toHexString(value.hashCode());
        }
    }

    private static void pruneDiskCacheIfNeeded() {
        try {
            File dir = new File(LoveSpaceApp.get().getCacheDir(), "lsh_images_v2");
            // Only ".img" files count toward the total, so leftover ".tmp" files are neither
            // measured nor deleted here.
            File[] files = dir.listFiles((d, name) -> name.endsWith(".img"));
            if (files == null || files.length == 0) return;
            long total = 0L;
            for (File f : files) total += f.length();
            if (total <= MAX_DISK_CACHE_BYTES) return;
            // Sorting ascending by modification time deletes the least recently used files first.
            // For example, at 130 MiB the oldest files are removed until the total is 90 MiB or
            // less.
            Arrays.sort(files, Comparator.comparingLong(File::lastModified));
            for (File f : files) {
                if (total <= TARGET_DISK_CACHE_BYTES) break;
                long size = f.length();
                // The size is subtracted only when the delete succeeds, so a file that cannot be
                // deleted does not count as freed space.
                if (f.delete()) total -= size;
            }
        } catch (Exception ignored) {
        }
    }
}
