package valvirel.core.logging;

import org.apache.log4j.SimpleLayout;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Like log4j's SimpleLayout, one message per line, but without the "LEVEL - " prefix: the local
 * log file holds the security messages exactly as they were built.
 */
class SimpleLayoutNoLevel extends SimpleLayout {

    @Override
    public String format(final LoggingEvent event) {
        // The rendered message goes through log4j's object renderers, so non-string messages are
        // written as rendered text.
        return event.getRenderedMessage() + LINE_SEP;
    }
}
