package com.garbevia.down;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Plain HTTP GET of a URI into a file, reporting progress to a callback.
 */
public class HttpDownloader {
	public interface ProgressCallback {
		void setTotalBytes(long totalBytes);

		/**
		 * @return true to stop the download
		 */
		boolean publishProgress(long downloadedBytes);

		int getChunkSize();
	}

	public static void download(String fromUri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		try {
			if (acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			int status = connection.getResponseCode();
			if (status >= 400) {
				throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + fromUri);
			}
			String contentType = connection.getContentType();
			if (contentType != null && unacceptableMimeTypes != null) {
				// "text/html; charset=utf-8" is compared as "text/html".
				String mimeType = contentType.split(";")[0].trim();
				if (unacceptableMimeTypes.contains(mimeType)) {
					throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
				}
			}
			callback.setTotalBytes(connection.getContentLengthLong());

			long downloaded = 0;
			long nextReport = callback.getChunkSize();
			byte[] buffer = new byte[8192];
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				int n;
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
					downloaded += n;
					if (downloaded >= nextReport) {
						nextReport = downloaded + callback.getChunkSize();
						if (callback.publishProgress(downloaded)) {
							return;
						}
					}
				}
				callback.publishProgress(downloaded);
			} finally {
				out.close();
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}
}
