package valvirel.core.logging;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Formats dates from several threads by reusing a small pool of {@link SimpleDateFormat} instances.
 */
public class ConcurrentDateFormat {

    private final String pattern;
    private final Locale locale;
    private final BlockingQueue<SimpleDateFormat> queue;

    public ConcurrentDateFormat(final String pattern, final Locale locale) {

        this.pattern = pattern;
        this.locale = locale;
        // At most 3 idle formatters are kept; extra ones created under contention are dropped when
        // the queue is full.
        this.queue = new LinkedBlockingQueue<SimpleDateFormat>(3);

        // Loads the calendar data for the locale up front.
        Calendar.getInstance(locale);
    }

    public String format(final Date date) {

        // Non-blocking take, so each thread uses a formatter exclusively, since SimpleDateFormat
        // is not thread-safe.
        SimpleDateFormat dateFormat = queue.poll();

        if (dateFormat == null) {
            dateFormat = new SimpleDateFormat(pattern, locale);
        }

        try {
            return dateFormat.format(date);
        }
        finally {
            // Returned in finally so a failed format does not lose it; offer just discards it when
            // the queue already holds 3.
            queue.offer(dateFormat);
        }
    }

}
