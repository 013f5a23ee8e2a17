/*
 * Copies an image into the caller's stream in 4096-byte chunks, from a local file when the url
 * starts with "/" and otherwise from an HTTP GET through the shared client. It returns the expiry
 * time in epoch milliseconds, computed as now plus the configured default expiry, or -1 when any
 * step throws. The caller's stream is flushed but not closed.
 */
package cn.selrilor.applib.bitmap;

import android.util.Log;

import cn.selrilor.applib.exception.ErrorHandler;
import cn.selrilor.applib.https.HttpManager;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.OutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class SimpleDownloader implements Downloader {

    @Override
    public long downloadToStream(String url, OutputStream outputStream) {
        BufferedInputStream bis = null;
        // -1 marks failure, and the catch block restores it if any later step throws.
        long expiry = -1;
        try {
            if(url.startsWith("/")) {
                FileInputStream in = new FileInputStream(url);
                bis = new BufferedInputStream(in);
                expiry = System.currentTimeMillis() + getDefaultExpiry();
            } else {
                DefaultHttpClient client = HttpManager.getInstance().getClient();
                HttpGet get = new HttpGet(url);
                get.setHeader("Accept", "*/*");
                HttpResponse response = client.execute(get);
                int state = response.getStatusLine().getStatusCode();
                if (state == HttpStatus.SC_OK) {
                    // 0 is always below the current time, so the check after this branch replaces
                    // it. A 200 reply therefore yields now plus the default; for example, a
                    // default of 60000 gives now + 60000.
                    expiry = 0;
                    bis = new BufferedInputStream(response.getEntity().getContent());
                } else {
                    // Every non-200 status ends in the catch block with -1: with a body, the error
                    // built from it is thrown; without a body, bis stays null and the read below
                    // throws.
                    if (response.getEntity() != null)
                        throw ErrorHandler.handleHttpResponseError(state, EntityUtils.toString(response
                                .getEntity()));
                }
                // 如果Http没有返回过期时间 则设置成系统当前时间加默认过期时间
                expiry = expiry < System.currentTimeMillis() ? System.currentTimeMillis() + getDefaultExpiry() : expiry;
            }
            byte[] buffer = new byte[4096];
            int len = 0;
            while ((len = bis.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
            }
            outputStream.flush();
        } catch (Exception e) {
            // The reset is needed because expiry was already set before the copy loop, so a failed
            // read or write partway through must still be reported as -1.
            expiry = -1;
            Log.e(getClass().getSimpleName(), ">>>" + url + "  download image error!");
        } finally {
            // bis is null when the file open or the request failed before any stream existed.
            if(bis != null) {
                try {
                    bis.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return expiry;
    }

    private long defaultExpiry;
    @Override
    public void setDefaultExpiry(long defaultExpiry) {
        this.defaultExpiry = defaultExpiry;
    }

    @Override
    public long getDefaultExpiry() {
        return defaultExpiry;
    }

}
