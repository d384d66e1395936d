package ru.syvilor.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Картинки по ссылке: логотипы каналов и QR-код оплаты. Загрузка идёт в фоне, картинка ставится
 * на главном потоке, только если вид всё ещё ждёт ту же ссылку (строки списков переиспользуются).
 * Логотипы хранятся в памяти и в кэше приложения на диске, разовый QR-код не кэшируется.
 */
public final class ImageLoader {
    private static final int MAX_IMAGE_BYTES = 2 * 1024 * 1024;

    private final File diskDir;
    private final ThreadPoolExecutor executor = BoundedExecutors.create("image-loader", 2, 64);
    private final Set<HttpTransfer> transfers = ConcurrentHashMap.newKeySet();
    private final Handler main = new Handler(Looper.getMainLooper());
    /** Логотипы в памяти, размер считается в байтах картинок: восьмая часть кучи, не больше 16 МБ. */
    private final LruCache<String, Bitmap> memory = new LruCache<String, Bitmap>(
            (int) Math.min(16L << 20, Runtime.getRuntime().maxMemory() / 8)) {
        @Override protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    private volatile boolean shutdown;

    public ImageLoader(Context context) {
        diskDir = new File(context.getApplicationContext().getCacheDir(), "logos");
    }

    /**
     * Ставит в {@code view} картинку по {@code url}; пустая ссылка очищает вид. С {@code cached}
     * картинка берётся из кэша и сохраняется в него (логотипы), без него качается каждый раз.
     */
    public void load(String url, ImageView view, boolean cached) {
        view.setTag(url);
        if (url == null || url.isEmpty()) {
            view.setImageDrawable(null);
            return;
        }
        Bitmap hit = cached ? memory.get(url) : null;
        if (hit != null) {
            view.setImageBitmap(hit);
            return;
        }
        view.setImageDrawable(null);
        if (shutdown) return;
        try {
            executor.execute(() -> {
                Bitmap bitmap = fetch(url, cached);
                if (bitmap == null) return;
                main.post(() -> {
                    if (shutdown) return;
                    if (cached) memory.put(url, bitmap);
                    // The row may have been rebound to another channel meanwhile.
                    if (url.equals(view.getTag())) view.setImageBitmap(bitmap);
                });
            });
        } catch (RejectedExecutionException ignored) {
            // Очередь полна: вид остаётся пустым до следующей привязки.
        }
    }

    /** Очищает кэш логотипов в памяти и на диске. */
    public void clearCache() {
        memory.evictAll();
        File[] files = diskDir.listFiles();
        if (files == null) return;
        for (File file : files) file.delete();
    }

    public void shutdown() {
        shutdown = true;
        executor.shutdownNow();
        for (HttpTransfer transfer : transfers) transfer.close();
        main.removeCallbacksAndMessages(null);
        memory.evictAll();
    }

    private Bitmap fetch(String url, boolean cached) {
        File file = new File(diskDir,
                UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)) + ".img");
        try {
            byte[] bytes = cached && file.isFile() ? Files.readAllBytes(file.toPath()) : download(url);
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bitmap != null && cached && !file.isFile()) store(file, bytes);
            return bitmap;
        } catch (Exception ignored) {
            return null;
        }
    }

    private byte[] download(String url) throws IOException {
        HttpTransfer transfer = new HttpTransfer(15_000L);
        transfers.add(transfer);
        HttpURLConnection conn = null;
        try {
            if (shutdown) throw new IOException("Загрузка прервана");
            conn = (HttpURLConnection) new URL(url).openConnection();
            transfer.attach(conn);
            conn.setConnectTimeout(10_000);
            conn.setReadTimeout(10_000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[16 * 1024];
            try (InputStream in = conn.getInputStream()) {
                while (true) {
                    transfer.beforeRead(conn, 10_000);
                    int read = in.read(buffer);
                    transfer.check();
                    if (read < 0) break;
                    out.write(buffer, 0, read);
                    if (out.size() > MAX_IMAGE_BYTES) throw new IOException("Картинка слишком большая");
                }
            }
            return out.toByteArray();
        } finally {
            transfers.remove(transfer);
            transfer.close();
            if (conn != null) conn.disconnect();
        }
    }

    /** Пишет через временный файл, чтобы в кэше не осталось обрезанной картинки. */
    private void store(File file, byte[] bytes) {
        diskDir.mkdirs();
        File temp = new File(diskDir, file.getName() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(temp)) {
            out.write(bytes);
        } catch (IOException e) {
            temp.delete();
            return;
        }
        if (!temp.renameTo(file)) temp.delete();
    }
}
