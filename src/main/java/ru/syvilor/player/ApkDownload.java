/*
 * Guards an APK download. validate checks the declared and expected sizes against a maximum and
 * against free space minus a reserve. copy runs that check first, then streams input to output in
 * 16 KiB chunks while enforcing the size, rechecking free space, updating the digest and reporting
 * cumulative progress. A size of 0 or less means unknown.
 */
package ru.syvilor.player;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.function.LongConsumer;
import java.util.function.LongSupplier;

final class ApkDownload {
    static final long MAX_BYTES = 128L * 1024L * 1024L;
    static final long FREE_RESERVE_BYTES = 16L * 1024L * 1024L;

    /**
     * Called before and after each read; throwing from it aborts the copy.
     */
    interface ReadCheck {
        void check() throws IOException;
    }

    private ApkDownload() {}

    /**
     * Returns the size to enforce, or 0 when neither size is known. With declared 0 and expected 0
     * the target is 0, yet 16 KiB above the reserve is still required; declared 10 and expected 12
     * throws a mismatch.
     */
    static long validate(long declaredLength, long expectedSize, long maxBytes,
            long freeBytes, long requiredFreeBytes) throws IOException {
        if (declaredLength > maxBytes || expectedSize > maxBytes) {
            throw new IOException("APK слишком большой");
        }
        if (declaredLength > 0 && expectedSize > 0 && declaredLength != expectedSize) {
            throw new IOException("Размер APK не совпадает с ожидаемым");
        }
        long target = declaredLength > 0 ? declaredLength : expectedSize;
        long requestedSpace = target > 0 ? target : Math.min(16L * 1024L, maxBytes);
        if (freeBytes < requiredFreeBytes
                || requestedSpace > freeBytes - requiredFreeBytes) {
            throw new IOException("Недостаточно свободного места для APK");
        }
        return target;
    }

    static long copy(InputStream input, OutputStream output, long declaredLength,
            long expectedSize, long maxBytes, long requiredFreeBytes,
            LongSupplier freeBytesSupplier, ReadCheck readCheck,
            MessageDigest digest, LongConsumer progress)
            throws IOException {
        long target = validate(declaredLength, expectedSize, maxBytes,
                freeBytesSupplier.getAsLong(), requiredFreeBytes);
        // With an unknown size the stream may run up to maxBytes.
        long hardLimit = target > 0 ? target : maxBytes;
        byte[] buffer = new byte[16 * 1024];
        long totalBytes = 0;
        while (true) {
            readCheck.check();
            // One byte past the limit is requested so an oversized stream is detected.
            int read = input.read(buffer, 0,
                    (int) Math.min(buffer.length, hardLimit - totalBytes + 1L));
            readCheck.check();
            if (read < 0) {
                break;
            }
            if (read == 0) {
                continue;
            }
            // For example, with target 100 and 100 bytes already copied, only 1 byte is requested;
            // receiving it means the stream is too long.
            if (read > hardLimit - totalBytes) {
                throw new IOException(target > 0
                        ? "Размер APK не совпадает с ожидаемым"
                        : "APK слишком большой");
            }
            // Free space is checked again for every chunk because it may shrink during the
            // download.
            long freeBytes = freeBytesSupplier.getAsLong();
            if (freeBytes < requiredFreeBytes
                    || read > freeBytes - requiredFreeBytes) {
                throw new IOException("Недостаточно свободного места для APK");
            }
            output.write(buffer, 0, read);
            digest.update(buffer, 0, read);
            totalBytes += read;
            progress.accept(totalBytes);
        }
        // A stream that ends early also fails; neither stream is closed here, so the caller keeps
        // ownership of both.
        if (target > 0 && totalBytes != target) {
            throw new IOException("Размер APK не совпадает с ожидаемым");
        }
        return totalBytes;
    }
}
