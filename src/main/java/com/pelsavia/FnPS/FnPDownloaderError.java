/*
 * Integer codes, numbered consecutively from 0 to 12, that downloaders hand to the native engine.
 * The listener maps each library failure state onto one of these values before reporting it.
 */
package com.pelsavia.FnPS;

/**
 * Error codes that the downloaders report to the native engine.
 */
public class FnPDownloaderError {
    /**
     * Zero is the fallback code, for example for a plain STATE_FAILED that carries no more
     * specific cause.
     */
    public static final int decUnknown = 0;
    public static final int decErrorInternal = 1;
    public static final int decErrorNoDownloader = 2;
    public static final int decErrorCannotResume = 3;
    public static final int decErrorDeviceNotFound = 4;
    public static final int decErrorFileAlreadyExists = 5;
    public static final int decErrorFileError = 6;
    public static final int decErrorHttpDataError = 7;
    public static final int decErrorInsufficientSpace = 8;
    public static final int decErrorTooManyRedirects = 9;
    public static final int decErrorUnhandledHttpCode = 10;
    public static final int decErrorUnauthorized = 11;
    public static final int decErrorCanceled = 12;
}
