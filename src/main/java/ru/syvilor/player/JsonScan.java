package ru.syvilor.player;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Минимальный потоковый JSON-парсер, читающий JSON прямо из {@link Reader}
 * без полной загрузки в {@code String}. Пробегает поток один раз и отдаёт
 * записи по одной.
 *
 * <p>Это форматно-специфичный парсер, а не универсальный: он понимает
 * массивы объектов с простыми полями (строки и «голые» числа), вложенные
 * значения пропускает целиком.
 */
public final class JsonScan {

    private final Reader in;

    /**
     * -2 means no character is buffered. -1 can't serve because Reader.read returns it at end of
     * stream, and a buffered -1 must keep reporting end of stream.
     */
    private int pushed = -2;

    public JsonScan(Reader in) {
        this.in = in;
    }

    private int peek() throws IOException {
        if (pushed != -2) {
            return pushed;
        }
        pushed = in.read();
        return pushed;
    }

    private int take() throws IOException {
        if (pushed != -2) {
            int c = pushed;
            pushed = -2;
            return c;
        }
        return in.read();
    }

    /** пропустить пробельные символы */
    private void skipWhitespace() throws IOException {
        while (true) {
            int c = peek();
            if (c == ' ' || c == '\t' || c == '\n' || c == '\r') {
                take();
            } else {
                return;
            }
        }
    }

    /** пропустить пробелы и необязательную запятую-разделитель */
    private void skipSeparator() throws IOException {
        skipWhitespace();
        if (peek() == ',') {
            take();
        }
    }

    /** пропустить пробелы, гарантированно встретить {@code expected} и поглотить */
    private void expect(char expected) throws IOException {
        // skipSeparator runs first, so one comma before the expected character is consumed.
        // Callers never step over separators themselves.
        skipSeparator();
        if (take() != expected) {
            throw new IOException(BAD_FORMAT);
        }
    }

    // -- Структура: массив и объект --

    public void beginArray() throws IOException {
        expect('[');
    }

    public void endArray() throws IOException {
        expect(']');
    }

    /** есть ли ещё элемент в текущем массиве (учитывает завершающую {@code ]}) */
    public boolean hasNextInArray() throws IOException {
        skipWhitespace();
        int c = peek();
        if (c == ',') {
            take();
            return true;
        }
        // At end of stream c is -1, so this returns true. The following readObject then fails with
        // BAD_FORMAT instead of the loop ending quietly.
        return c != ']';
    }

    public void beginObject() throws IOException {
        expect('{');
    }

    public void endObject() throws IOException {
        expect('}');
    }

    /** есть ли ещё поле в текущем объекте (учитывает завершающую {@code }}) */
    public boolean hasNextInObject() throws IOException {
        skipWhitespace();
        int c = peek();
        if (c == ',') {
            take();
            return true;
        }
        return c != '}';
    }

    /** имя следующего поля (само имя всегда в кавычках), с поглощением {@code :} */
    public String nextName() throws IOException {
        // nextString already skips whitespace and a leading comma before the opening quote.
        String name = nextString();
        skipWhitespace();
        expect(':');
        return name;
    }

    // -- Значения --

    /** значение следующего поля — строка в кавычках? */
    public boolean isString() throws IOException {
        skipWhitespace();
        return peek() == '"';
    }

    /** значение-строка с разэскейпливанием {@code \"}, {@code \\}, {@code \/}, {@code \n} и т.п. */
    public String nextString() throws IOException {
        skipSeparator();
        if (take() != '"') {
            throw new IOException(BAD_FORMAT);
        }
        StringBuilder sb = new StringBuilder(32);
        while (true) {
            int c = take();
            if (c < 0) {
                throw new IOException(BAD_FORMAT);
            }
            char ch = (char) c;
            if (ch == '"') {
                return sb.toString();
            }
            if (ch == '\\') {
                int e = take();
                if (e < 0) {
                    throw new IOException(BAD_FORMAT);
                }
                char esc = (char) e;
                switch (esc) {
                    case 'n':
                        sb.append('\n');
                        break;
                    case 't':
                        sb.append('\t');
                        break;
                    case 'r':
                        sb.append('\r');
                        break;
                    case 'b':
                        sb.append('\b');
                        break;
                    case 'f':
                        sb.append('\f');
                        break;
                    case 'u': {
                        int code = 0;
                        for (int i = 0; i < 4; i++) {
                            int h = take();
                            // Checks for -1 before the cast, because (char) -1 would become
                            // 0xFFFF. Character.digit gives -1 for any non-hex character.
                            int digit = h < 0 ? -1 : Character.digit((char) h, 16);
                            if (digit < 0) {
                                throw new IOException(BAD_FORMAT);
                            }
                            code = (code << 4) | digit;
                        }
                        sb.append((char) code);
                        break;
                    }
                    case '"':
                    case '\\':
                    case '/':
                        sb.append(esc);
                        break;
                    default:
                        throw new IOException(BAD_FORMAT);
                }
            } else {
                sb.append(ch);
            }
        }
    }

    /**
     * Значение «как есть» до ближайшего разделителя ({@code ,} {@code }} {@code ]}
     * пробел): для {@code null}, {@code true}, {@code false} и чисел.
     */
    public String nextRaw() throws IOException {
        skipSeparator();
        StringBuilder sb = new StringBuilder(16);
        while (true) {
            int c = peek();
            // The delimiter is left unread for the caller. End of stream also ends the token.
            if (c < 0 || c == ',' || c == '}' || c == ']'
                    || c == ' ' || c == '\t' || c == '\n' || c == '\r') {
                break;
            }
            sb.append((char) take());
        }
        // An empty token, such as a } right after a colon, is a format error.
        if (sb.length() == 0) {
            throw new IOException(BAD_FORMAT);
        }
        return sb.toString();
    }

    /**
     * Пропустить следующее значение целиком: строка, объект, массив или «голый»
     * токен — поглощая сбалансированные скобки и кавычки любой вложенности.
     */
    public void skipValue() throws IOException {
        skipSeparator();
        int c = peek();
        if (c == '"') {
            nextString();
        } else if (c == '{' || c == '[') {
            take(); // открывающая скобка
            int depth = 1;
            boolean inString = false;
            // Only the depth of opening and closing brackets is counted. Brackets inside strings
            // are ignored while inString is set.
            while (depth > 0) {
                int ch = take();
                if (ch < 0) {
                    throw new IOException(BAD_FORMAT);
                }
                if (inString) {
                    if (ch == '\\') {
                        // The escaped character is skipped, so \" does not end the string.
                        if (take() < 0) {
                            throw new IOException(BAD_FORMAT);
                        }
                    } else if (ch == '"') {
                        inString = false;
                    }
                } else if (ch == '"') {
                    inString = true;
                } else if (ch == '{' || ch == '[') {
                    depth++;
                } else if (ch == '}' || ch == ']') {
                    depth--;
                }
            }
        } else {
            nextRaw();
        }
    }

    // -- Читатели целиком --

    /**
     * Текущий объект как карта {@code имя→строковое значение}. Строки разэскейплены,
     * голые токены (числа, {@code true/false}) попадают как есть, {@code null}
     * и вложенные значения пропускаются.
     */
    public Map<String, String> readObject() throws IOException {
        // Keeps the input order of fields. With a repeated name the later value wins, but the key
        // stays at its first position.
        Map<String, String> map = new LinkedHashMap<>();
        beginObject();
        while (hasNextInObject()) {
            String name = nextName();
            skipWhitespace();
            int c = peek();
            if (c == '"') {
                map.put(name, nextString());
            } else if (c == '{' || c == '[') {
                skipValue(); // вложенное значение пропускаем
            } else if (c == 'n') { // null
                nextRaw();
            } else {
                map.put(name, nextRaw());
            }
        }
        endObject();
        return map;
    }

    /**
     * Итератор по объектам массива: парсер отдаёт объекты по одному, не держа
     * весь массив в памяти. Сам потребляет {@code [ ]}.
     */
    public Iterator<Map<String, String>> objects() {
        return new Iterator<Map<String, String>>() {
            private boolean opened;
            private boolean finished;
            private Map<String, String> next;

            @Override
            public boolean hasNext() {
                try {
                    // The opening [ is read on the first hasNext(), not when objects() is called.
                    // A format error therefore shows up at iteration time.
                    if (!opened) {
                        beginArray();
                        opened = true;
                    }
                    if (finished) {
                        return false;
                    }
                    // Caches the object that was read, so repeated hasNext() calls don't consume
                    // further objects from the stream.
                    if (next == null) {
                        if (hasNextInArray()) {
                            next = readObject();
                        } else {
                            endArray();
                            finished = true;
                        }
                    }
                    return next != null;
                } catch (IOException ex) {
                    // Iterator methods can't throw checked exceptions, so a format or read error
                    // reaches the caller as IllegalStateException with the IOException as its
                    // cause.
                    throw new IllegalStateException(ex.getMessage(), ex);
                }
            }

            @Override
            public Map<String, String> next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                Map<String, String> r = next;
                next = null;
                return r;
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * Читает ВЕСЬ массив объектов в список карт.
     */
    public List<Map<String, String>> readObjects() throws IOException {
        List<Map<String, String>> result = new ArrayList<>();
        // Parse errors arrive here as IllegalStateException from the iterator, not as IOException.
        for (Iterator<Map<String, String>> it = objects(); it.hasNext();) {
            result.add(it.next());
        }
        return result;
    }

    /**
     * Строка в JSON-кавычках с экранированием; {@code null} даёт пустую строку.
     */
    public static String quote(String value) {
        // null and "" both give an empty JSON string, so the reader can't tell them apart.
        if (value == null) {
            return "\"\"";
        }
        StringBuilder sb = new StringBuilder(value.length() + 2);
        sb.append('"');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '"':
                case '\\':
                    sb.append('\\').append(c);
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        sb.append('"');
        return sb.toString();
    }

    // -- Числовые хелперы --

    /** следующее значение, распарсенное в {@code long} */
    public long nextLong() throws IOException {
        // A value that isn't a whole number, such as 1.5 or true, makes parseLong throw
        // NumberFormatException, not IOException.
        String raw = nextRaw().trim();
        return Long.parseLong(raw);
    }

    private static final String BAD_FORMAT = "Неверный формат данных";
}
