/*
 * Streams an HTTP response body into a file in 4 KB chunks. It reports progress to an
 * EntityCallBack after each chunk and once more at the end. Another thread can end the copy early
 * through setStop, and isResume appends to what is already on disk.
 */
package cn.selrilor.applib.https.handler;

import cn.selrilor.applib.https.EntityCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;

/**
 * 响应体写入文件，isResume时接在已有文件之后；setStop(true)后停止写入
 */
public class FileEntityHandler {
	/**
	 * Volatile so that a setStop call from another thread is seen by the copy loop at its next
	 * check.
	 */
	private volatile boolean mStop = false;

	public boolean isStop() {
		return mStop;
	}

	public void setStop(boolean stop) {
		this.mStop = stop;
	}

	public Object handleEntity(HttpEntity entity, EntityCallBack callback, String savePath, boolean isResume)
			throws IOException {
		File file = new File(savePath);
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		// When resuming, progress starts at the current file size. For example, 1000 bytes on disk
		// and a Content-Length of 500 give count 1500, and the first callback reports 1000 plus
		// the chunk length.
		long current = isResume ? file.length() : 0;
		// HttpEntity returns a negative length when it is unknown, and then count ends up below
		// current.
		long count = entity.getContentLength() + current;
		InputStream in = entity.getContent();
		FileOutputStream out = new FileOutputStream(file, isResume);
		try {
			byte[] buffer = new byte[4096];
			int len;
			// mStop is tested before every read, so after setStop(true) no further chunk is read
			// once the current one has been written.
			while (!mStop && (len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
				current += len;
				callback.callBack(count, current, false);
			}
			// This final call with true happens both when the stream ends and when the loop was
			// stopped.
			callback.callBack(count, current, true);
		} finally {
			// Both streams are closed even when a write or a callback throws; the exception still
			// reaches the caller.
			out.close();
			in.close();
		}
		return file;
	}
}
