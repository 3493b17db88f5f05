/*
 * Sends each reported throwable to the given logger at debug level, fitting APIs that take an
 * error consumer such as findIssueLinks.
 */
package com.jetbrains.upsource.idea.util;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.util.Consumer;

import org.jetbrains.annotations.NotNull;

public class LoggingThrowableConsumer implements Consumer<Throwable> {

    @NotNull
    private final Logger myLogger;

    public LoggingThrowableConsumer(@NotNull Logger logger) {
        myLogger = logger;
    }

    @Override
    public void consume(Throwable throwable) {
        myLogger.debug(throwable);
    }
}
