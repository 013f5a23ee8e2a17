/*
 * Downloads one byte range of a URL into a shared local file, resuming after the bytes already
 * written. run sends an HTTP GET with a Range header starting at startPos + compeleteSize, writes
 * each chunk at the matching file offset and adds its length to compeleteSize. The Listener is
 * polled before the transfer and after every chunk, so a pause ends the loop early. After run,
 * callers read isFinished, isError and getCompeleteSize to learn the outcome and where a later run
 * should resume.
 */
package cn.selrilor.applib.download;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class MultiThreadDownload implements Runnable {
	private File file;
	private long compeleteSize = 0L;
	private long startPos;
	private long endPos;
	private boolean isError;
	private boolean finished;
	public String urlstr;
	private Listener listener;
	public int threadId;

	public MultiThreadDownload(int threadId, long startPos, long endPos,
			long compeleteSize, String urlstr, File file, Listener listener)
			throws Exception {
		this.file = file;
		this.urlstr = urlstr;
		this.startPos = startPos;
		this.endPos = endPos;
		this.threadId = threadId;
		this.compeleteSize = compeleteSize;
		this.listener = listener;
	}

	public void run() {
		InputStream is = null;
		HttpURLConnection connection = null;
		RandomAccessFile randomAccessFile = null;
		// The range end is inclusive, so the segment is fully written once the next byte would
		// pass endPos; with startPos 0, endPos 999 and compeleteSize 1000, 1000 > 999 and run
		// marks it finished without connecting.
		if (startPos + compeleteSize > endPos) {
			finished = true;
			return;
		}
		try {
			URL url = new URL(urlstr);
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(5 * 1000);
			connection.setRequestMethod("GET");
			// Both ends of an HTTP range are inclusive; with startPos 500, compeleteSize 200 and
			// endPos 999 this asks for bytes=700-999, which is 300 bytes.
			connection.setRequestProperty("Range", "bytes=" + (startPos + compeleteSize) + "-" + endPos);

			// Returning here leaves both finished and isError false, so the segment stays
			// resumable from the same compeleteSize.
			if (listener.isPause()) {
				return;
			}
			// Mode "rwd" writes file content through to storage on each write, and the seek puts
			// this range's bytes at its own offset, so threads with different ranges can share one
			// file.
			randomAccessFile = new RandomAccessFile(file, "rwd");
			randomAccessFile.seek(startPos + compeleteSize);
			is = connection.getInputStream();
			byte[] buffer = new byte[4096];
			int length = -1;
			while ((length = is.read(buffer)) != -1) {
				randomAccessFile.write(buffer, 0, length);
				// compeleteSize grows after every written chunk, so after a pause it holds the
				// exact resume offset.
				compeleteSize += length;

				if (listener.isPause()) {
					break;
				}
			}
			is.close();
			connection.disconnect();
			randomAccessFile.close();
			// Only a read to the stream's end finishes the segment; a pause leaves it unfinished.
			finished = length == -1;
		} catch (Exception e) {
			e.printStackTrace();
			// On failure finished stays false, while compeleteSize still counts every chunk
			// written before the error.
			isError = true;
		}
	}

	public boolean isFinished() {
		return finished;
	}

	public boolean isError() {
		return isError;
	}

	public long getCompeleteSize() {
		return compeleteSize;
	}
	public interface Listener {
		public boolean isPause();
	}
}
