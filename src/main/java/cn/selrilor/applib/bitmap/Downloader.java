/*
 * Copies a URL's content into a stream, reports its expiry, and holds a default expiry.
 */
package cn.selrilor.applib.bitmap;

import java.io.OutputStream;

public interface Downloader {
    long downloadToStream(String url, OutputStream outputStream);

    void setDefaultExpiry(long defaultExpiry);

    long getDefaultExpiry();
}
