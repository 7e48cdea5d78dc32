package ru.alverex.util;

/**
 * Placeholder type of IMService.mErrorReporter, which nothing assigns.
 */
public class ErrorReporter {
}
