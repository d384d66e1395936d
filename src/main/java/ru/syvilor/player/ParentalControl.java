package ru.syvilor.player;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;

/**
 * Родительский код: проверка формата, хранение в виде солёного SHA-256 и сверка введённого кода.
 * Хранимая строка имеет вид «соль:хеш» в hex, поэтому она переживает перезапуск без отдельной соли.
 */
public final class ParentalControl {

    private ParentalControl() {}

    /** От 4 до 8 цифр ASCII и ничего больше. */
    public static boolean isValid(String code) {
        if (code == null || code.length() < 4 || code.length() > 8) return false;
        for (int i = 0; i < code.length(); i++) {
            char c = code.charAt(i);
            if (c < '0' || c > '9') return false;
        }
        return true;
    }

    /** Новая случайная соль на каждый вызов, так что одинаковые коды дают разные строки. */
    public static String hash(String code) {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        return hex(salt) + ":" + digest(salt, code);
    }

    /** true, только если код совпал с сохранённой строкой «соль:хеш». */
    public static boolean verify(String storedHash, String code) {
        if (storedHash == null || code == null) return false;
        int colon = storedHash.indexOf(':');
        if (colon <= 0 || colon == storedHash.length() - 1) return false;
        byte[] salt = unhex(storedHash.substring(0, colon));
        if (salt == null) return false;
        // Сравнение за постоянное время.
        return MessageDigest.isEqual(
                digest(salt, code).getBytes(StandardCharsets.US_ASCII),
                storedHash.substring(colon + 1).toLowerCase(Locale.ROOT)
                        .getBytes(StandardCharsets.US_ASCII));
    }

    private static String digest(byte[] salt, String code) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            sha.update(salt);
            return hex(sha.digest(code.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException("SHA-256 недоступен", e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) sb.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return sb.toString();
    }

    private static byte[] unhex(String text) {
        if (text.length() % 2 != 0) return null;
        byte[] out = new byte[text.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(text.charAt(i * 2), 16);
            int lo = Character.digit(text.charAt(i * 2 + 1), 16);
            if (hi < 0 || lo < 0) return null;
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }
}
