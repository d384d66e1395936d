/*
 * Enforces loading limits: a deadline check, a bounded daemon worker pool, a Reader filter that
 * watches JSON shape as characters pass, and byte-counting input and output streams. Every limit
 * is reported by throwing IOException from inside the read or write call that crossed it. Input
 * runs its Check before each read and again after counting bytes, so a Deadline given to it can
 * end a load between reads.
 */
package ru.syvilor.player;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.FilterReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.SocketTimeoutException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Ограничения загрузки: общий дедлайн, лимиты размера потоков и JSON,
 * пул рабочих потоков.
 */
final class LoadBudget {
    private LoadBudget(){}
    /** Общий дедлайн загрузки с учётом прерывания потока и внешней проверки.
    */
    static final class Deadline implements Check {
        private final long end;
        private final Check active;
        /**
         * The end time is fixed once, at construction, from a timeout in milliseconds.
         */
        Deadline(long timeout, Check active){end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(
                timeout);
            this.active=active;

        }
        @Override public void check() throws IOException {
            // The outer check runs first, so its own exception takes precedence over interruption
            // and timeout.
            if(active!=null)active.check();
            if(Thread.currentThread().isInterrupted()) throw new IOException("Загрузка прервана");
            // Comparing the difference with zero, rather than nanoTime() with end, stays correct
            // if nanoTime wraps; a timeout of 0 fails on the first check.
            if(System.nanoTime()-end>=0) throw new SocketTimeoutException("Общее время загрузки истекло");
        }
    }
    /** Пул демон-потоков с ограниченной очередью; задачи сверх очереди отклоняются.
    */
    static ThreadPoolExecutor workers(String prefix, int threads, int capacity) {
        AtomicInteger number = new AtomicInteger();
        // Core and maximum sizes are equal, so the pool never exceeds threads; extra tasks wait in
        // a queue of capacity, and AbortPolicy throws RejectedExecutionException once all threads
        // are busy and the queue is full.
        ThreadPoolExecutor result = new ThreadPoolExecutor(threads, threads, 30, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(capacity),
                runnable -> {
                    // The shared counter names threads prefix-1, prefix-2, and so on.
                    Thread thread = new Thread(runnable, prefix + "-" + number.incrementAndGet());
                    thread.setDaemon(true);
                    return thread;
                }, new ThreadPoolExecutor.AbortPolicy());
        // Idle threads, core ones included, end after 30 seconds.
        result.allowCoreThreadTimeOut(true);
        return result;
    }

    interface Check {
        void check() throws IOException;
    }

    /**
     * Фильтр Reader, ограничивающий длину токенов, глубину вложенности и
     * число полей в объекте JSON.
    */
    static final class Json extends FilterReader {
        /**
         * One field count per open bracket level, so nesting is capped at 16; fields[depth-1] is
         * the innermost level.
         */
        private final int[] fields=new int[16];
        private int depth;
        private int token;
        private boolean string;
        private boolean escaped;
        Json(Reader reader){
            super(reader);
        }
        @Override public int read() throws IOException {
            int value=in.read();
            accept(value);
            return value;
        }
        @Override public int read(char[] buffer, int offset, int length) throws IOException {
            // Читаем не больше 4096 символов за раз.
            int count=in.read(buffer,offset,Math.min(length,4_096));
            // Every character read passes through accept; at end of stream count is -1 and the
            // loop does nothing.
            for(int index=0;index<count;index++) accept(buffer[offset+index]);
            return count;
        }
        private void accept(int value) throws IOException {
            if(value<0) return;
            if(string){
                // Inside a string every character, the closing quote included, counts toward the
                // 32768 limit.
                if(++token>32_768) throw new IOException("Слишком длинное поле JSON");
                // The character after a backslash is consumed here, so an escaped quote does not
                // end the string.
                if(escaped) escaped=false;
                else if(value=='\\') escaped=true;
                else if(value=='"'){string=false;token=0;}
                return;
            }
            if(value=='"'){string=true;token=0;}
            else if(value=='{'||value=='['){
                // Opening a 17th nested level throws.
                if(depth==fields.length) throw new IOException("Слишком глубокий JSON");
                depth++;fields[depth-1]=0;token=0;
            } else if(value=='}'||value==']'){
                // A closing bracket at depth 0 leaves depth at 0 instead of going negative.
                if(depth>0) depth--;
                token=0;
            } else if(value==':'){
                // Each colon counts one field at the current level; the 65th in one level throws,
                // and colons at top level are not counted.
                if(depth>0&&++fields[depth-1]>64) throw new IOException("Слишком много полей JSON");
                token=0;
            } else if(value==','||Character.isWhitespace((char)value)){
                // Разделитель завершает скалярный токен.
                token=0;
            } else if(++token>32_768) throw new IOException("Слишком длинное поле JSON");
        }
    }
    /** Входной поток с лимитом общего размера и проверкой перед каждым чтением.
    */
    static final class Input extends FilterInputStream {
        private final long max;
        private final Check check;
        private long count;
        Input(InputStream in, long max, Check check){super(in);this.max=max;this.check=check;}
        @Override public int read() throws IOException {
            if(check!=null) check.check();
            int value=in.read();
            if(value>=0) add(1);
            return value;
        }
        @Override public int read(byte[] buffer, int offset, int length) throws IOException {
            if(check!=null) check.check();
            // Reads at most one byte beyond the remaining budget, so overflow is caught by add:
            // with max 100 and count 98, allowed is 3, and reading 3 makes count 101 and throws.
            int allowed=(int)Math.min(length,Math.max(1,max-count+1));
            int size=in.read(buffer,offset,allowed);
            if(size>0) add(size);
            return size;
        }
        private void add(int size) throws IOException {
            count+=size;
            if(count>max) throw new IOException("Превышен допустимый размер данных");
            if(check!=null) check.check();
        }
        @Override public long skip(long request) throws IOException {
            // Пропуск идёт через read(), чтобы учитывались лимит и проверка.
            long skipped=0L;
            byte[] sink=new byte[4096];
            while(skipped<request){
                // Returns fewer bytes than requested only when the stream ends.
                int size=read(sink,0,(int)Math.min(sink.length,request-skipped));
                if(size<0) break;
                skipped+=size;
            }
            return skipped;
        }
    }


    static final class Output extends FilterOutputStream {
        private final long max;
        private long count;
        Output(OutputStream out, long max){super(out);this.max=max;}
        @Override public void write(int value) throws IOException {
            if(++count>max) throw new IOException("Превышен размер кэша");
            out.write(value);
        }
        @Override public void write(byte[] value, int offset, int length) throws IOException {
            // A block that would pass max is rejected before anything is counted or written.
            if(length>max-count) throw new IOException("Превышен размер кэша");
            count+=length;
            out.write(value,offset,length);
        }
    }
}
