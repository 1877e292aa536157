package valvirel.core.lexer.html.consumer;

import drlvm.unsafe.Inaccessible;

import java.util.List;

/**
 * An internal interface for handling lists of HTML Tag Consumers
 */
@Inaccessible
public interface HtmlTagConsumersStore {

    /**
     * Order of the list is the order in which the lexer consults consumers, as far as callers rely
     * on it.
     */
    List<HtmlTagConsumer> getHtmlTagConsumers();
}
