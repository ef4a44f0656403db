package cn.solrilin.xchain;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.BiConsumer;

/**
 * 计数器. Counts per time bucket: the current time formatted with a {@link SimpleDateFormat}
 * pattern. The count starts again when the bucket changes.
 */
public class Counter {
    protected final SimpleDateFormat format;
    protected final BiConsumer<String, Long> onCount;
    protected String bucket;
    protected long count;


    public Counter(String pattern, BiConsumer<String, Long> onCount) {
        this.format = new SimpleDateFormat(pattern);
        this.onCount = onCount;
    }


    /**
     * Counts one and hands (bucket, count) to onCount.
     */
    public void increment() {
        String b;
        long c;
        synchronized (this) {
            b = format.format(new Date());
            if (!b.equals(bucket)) { bucket = b; count = 0; }
            c = ++count;
        }
        onCount.accept(b, c);
    }
}
