/*
 * Static file utilities: an HTTP download streamed to disk with progress and cancellation, zip
 * extraction under a target directory, copying assets and streams to files, a remote size check by
 * HEAD request, an MD5 checksum and delete helpers. Download failures are tagged as analytics
 * events, the partial file is deleted, and the error is rethrown as a storage, timeout or
 * not-available exception so callers can tell them apart. The synchronized methods share the class
 * lock, so a download, an unzip, a stream copy and a checksum never run at the same time.
 * copyAssetsFile feeds copyFile, and the path-based unZip feeds the stream-based one.
 */
package com.elbedor.android.lib.common.helpers;

import android.content.Context;

import com.elbedor.android.lib.Const;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.common.exceptions.ExternalStorageWriteException;
import com.elbedor.android.lib.common.exceptions.NotAvailableException;
import com.elbedor.android.lib.common.tracking.GoogleAnalyticsTracking;
import com.elbedor.android.lib.common.tracking.LocalyticsListener;
import com.elbedor.android.lib.service.MapManageService;
import com.elbedor.android.lib.ui.listeners.FileDownloadProgressListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;

public class FileHelper {

	/**
	 * Chunk size for both the network read and the buffered file write during a download;
	 * UNZIP_BUFFER_SIZE is also reused by copyFile.
	 */
	private static final int DOWNLOAD_BUFFER_SIZE = 4096;
	private static final int UNZIP_BUFFER_SIZE = 16384;

	/**
	 * Both timeouts are in milliseconds: 60 s to connect, and 180 s for each blocking read rather
	 * than for the whole transfer.
	 */
	private static final int CONNECTION_TIMEOUT = 60000;
	private static final int READ_TIMEOUT = 180000;

	private static final String CONTENT_LENGTH = "Content-Length";
	
	/**
	 * Overwrites storeToDir + "/" + fileName and reports progress after every chunk written; on
	 * any failure the partial file is deleted before the exception leaves the method.
	 */
	public synchronized static void downloadFile(String downloadURL, String storeToDir, String fileName, FileDownloadProgressListener listener) 
	throws NotAvailableException, ExternalStorageWriteException, SocketTimeoutException {
	
		String path = storeToDir+"/"+fileName;
		File f = new File(path);
		Logger.v("FileHelper.downloadFile", "from:" + downloadURL + ", to:" + path);
		
		// startTime is reset before connecting, before the loop and after every chunk, so a
		// timeout's duration measures only the stalled step: last chunk at 5000, timeout at 185000
		// gives 180000.
		long startTime = 0;
		// Decides whether a SocketTimeoutException is tagged as a connect timeout or as a read
		// timeout.
		boolean hasConnected = false;
		HttpURLConnection urlConnection = null;
		BufferedInputStream in = null;
		BufferedOutputStream out = null;
		
		try { 
			URL url = new URL(downloadURL);              
			urlConnection = (HttpURLConnection) url.openConnection();
			
			urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);
			urlConnection.setReadTimeout(READ_TIMEOUT);
			
			startTime = System.currentTimeMillis();
			urlConnection.connect();
			hasConnected = true;
		
			Logger.d("downloadFile", "headers: " + urlConnection.getHeaderFields());
			// Is -1 when the server sends no length; that value is passed unchanged to the
			// listener as the total.
			int length = urlConnection.getContentLength();
		
			in = new BufferedInputStream(urlConnection.getInputStream());
	        
			FileOutputStream fos;
			// A target that cannot be opened, such as one in a missing directory, becomes a
			// storage error and not a network error.
			try {
				fos = new FileOutputStream(f, false);
			} catch (FileNotFoundException e) {
				throw new ExternalStorageWriteException(e);
			}
			out = new BufferedOutputStream(fos, DOWNLOAD_BUFFER_SIZE);
	
			byte data[] = new byte[DOWNLOAD_BUFFER_SIZE];
			int x;
			int read = 0;
			
			startTime = System.currentTimeMillis();
			
			while((x = in.read(data, 0, DOWNLOAD_BUFFER_SIZE)) != -1) {
				
				// Only write failures count as storage errors; a failing in.read goes to the
				// timeout or generic handler instead.
				try {
					out.write(data, 0, x);
				} catch (IOException e) {
					try { out.close(); } catch (IOException ee) 
					{ /* ignore */ }
					throw new ExternalStorageWriteException(e);
				}

				read += x;
				if (listener != null) {
					// abort the download when the map download task was canceled
					if(listener instanceof MapManageService.MapDownloadAsyncTask.Listener
							&& ((MapManageService.MapDownloadAsyncTask.Listener)listener).isCanceled) {
						// Cancellation is checked only after each chunk has been written; this
						// bare exception lands in the generic handler and leaves as
						// NotAvailableException with a null cause message.
						throw new Exception();
					}
					listener.publishProgress(read, length);
				}
				
				startTime = System.currentTimeMillis();
			}
			in.close();

			try {
				out.flush();
				out.close();
			} catch (IOException e) {
				throw new ExternalStorageWriteException(e);
			}
			
			urlConnection.disconnect();  
			
		} catch(ExternalStorageWriteException e) {
			LocalyticsListener.getInstance().tagEvent(Const.LOCALYTICS_EVENT_NAME_FILE_DOWNLOAD_STORAGE_EXCEPTION, new String[]{
					Const.LOCALYTICS_EVENT_PARAM_NAME_FILE_DOWNLOAD_URL, downloadURL,
					Const.LOCALYTICS_EVENT_PARAM_NAME_FILE_DOWNLOAD_EXCEPTION_MESSAGE, e.getMessage()
			});
			deleteFileFailSafe(path);
			throw e;
		} catch(SocketTimeoutException e) {
			long duration = System.currentTimeMillis() - startTime;
			
			if(!hasConnected)
				LocalyticsListener.getInstance().tagEvent(Const.LOCALYTICS_EVENT_NAME_FILE_DOWNLOAD_CONNECT_TIMEOUT, new String[]{
					Const.LOCALYTICS_EVENT_PARAM_NAME_FILE_DOWNLOAD_URL, downloadURL,
					Const.LOCALYTICS_EVENT_PARAM_NAME_FILE_DOWNLOAD_DURATION, String.valueOf(duration),
					Const.LOCALYTICS_EVENT_PARAM_NAME_FILE_DOWNLOAD_EXCEPTION_MESSAGE, e.getMessage()
					});
			else
				LocalyticsListener.getInstance().tagEvent(Const.LOCALYTICS_EVENT_NAME_FILE_DOWNLOAD_SOCKET_TIMEOUT, new String[]{
					Const.LOCALYTICS_EVENT_PARAM_NAME_FILE_DOWNLOAD_URL, downloadURL,
					Const.LOCALYTICS_EVENT_PARAM_NAME_FILE_DOWNLOAD_DURATION, String.valueOf(duration),
					Const.LOCALYTICS_EVENT_PARAM_NAME_FILE_DOWNLOAD_EXCEPTION_MESSAGE, e.getMessage()
					});
			deleteFileFailSafe(path);
			throw e;
		} catch(Exception e) {
			LocalyticsListener.getInstance().tagEvent(Const.LOCALYTICS_EVENT_NAME_FILE_DOWNLOAD_GENERIC_EXCEPTION, new String[]{
					Const.LOCALYTICS_EVENT_PARAM_NAME_FILE_DOWNLOAD_URL, downloadURL,
					Const.LOCALYTICS_EVENT_PARAM_NAME_FILE_DOWNLOAD_EXCEPTION_MESSAGE, e.getMessage()
			});
			deleteFileFailSafe(path);
			throw new NotAvailableException(e);
		} finally {
			// a cancelled or failed download leaves no stream or connection open
			IOUtils.closeQuietly(in);
			IOUtils.closeQuietly(out);
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
	}
	
	/**
	 * Extracts every entry of the stream under storeToDir and consumes and closes fis. Any
	 * failure, including an entry that would land outside the directory, becomes
	 * ExternalStorageWriteException, and files already extracted stay on disk.
	 */
	public synchronized static void unZip(InputStream fis, String storeToDir, boolean normalizeFilename) throws ExternalStorageWriteException {
		Logger.v("FileHelper.unzip", "to:" + storeToDir);
		ZipInputStream zis = null;
		BufferedOutputStream dest = null;
		
		try {
			zis = new ZipInputStream(new BufferedInputStream(fis));
			ZipEntry ze;
			byte[] data = new byte[UNZIP_BUFFER_SIZE];
	
			while ((ze = zis.getNextEntry()) != null) {
				String fileName = ze.getName();
				
				if(normalizeFilename) {					
					// Rewrites only the last path segment, for example "maps/a b.png" gives
					// partPath "maps" and partFile "a b.png". An entry without "/" makes
					// lastIndexOf return -1, substring throws, and the whole extraction fails.
					String partPath = fileName.substring(0, fileName.lastIndexOf("/"));
					String partFile = fileName.substring(fileName.lastIndexOf("/") + 1);	
					fileName = partPath + "/" + StringHelper.getWikiFileName(partFile, false);
				}			
				
				String newFilePath = storeToDir + "/" + fileName;
				// Rejects names such as "../x" before any directory or file is created for the
				// entry.
				if (!isInsideDir(storeToDir, new File(newFilePath))) {
					throw new IOException("zip entry outside of target directory: " + ze.getName());
				}
				File newParent = new File(newFilePath).getParentFile();
				// Parents are created first so FileOutputStream can open files in subfolders that
				// have no directory entry of their own.
				newParent.mkdirs();
				if (ze.isDirectory())
				   continue;
				
				FileOutputStream fos = new FileOutputStream(newFilePath);
				dest = new BufferedOutputStream(fos, UNZIP_BUFFER_SIZE);
				
				int count;
				
				// Returns -1 at the end of the current entry, not of the archive, so each file
				// gets only its own bytes.
				while ((count = zis.read(data, 0, UNZIP_BUFFER_SIZE)) != -1) {
				   dest.write(data, 0, count);
				}
				dest.flush();
				dest.close();
			}
	
			zis.close();
		} catch(Exception e) {
			throw new ExternalStorageWriteException(e);
		} finally {
			// a failed extraction leaves neither the archive nor the current file open
			IOUtils.closeQuietly(dest);
			IOUtils.closeQuietly(zis != null ? zis : fis);
		}
	}

	/**
	 * Canonical paths resolve ".." and links. The separator-terminated prefix keeps
	 * "/data/maps2/x" from counting as inside "/data/maps". The base itself also counts as inside.
	 */
	private static boolean isInsideDir(String dir, File file) throws IOException {
		String base = new File(dir + "/").getCanonicalPath();
		String target = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.equals(base) || target.startsWith(prefix);
	}

	/**
	 * A missing archive file is also reported as ExternalStorageWriteException.
	 */
	public synchronized static void unZip(String filename, String storeToDir) throws ExternalStorageWriteException {
		try {
			unZip(new FileInputStream(filename), storeToDir, false);
		}
		catch (Exception e) {
			throw new ExternalStorageWriteException(e);
		}
	}

	
	/**
	 * The asset path is fromPath + fileName with no separator added, so fromPath must end with
	 * one; the same holds for `to`, since copyFile joins it directly with fileName.
	 */
	public synchronized static void copyAssetsFile(String fromPath, String fileName, String to, Context myContext) throws IOException {
		//Open the asset as the input stream
		InputStream myInput = myContext.getAssets().open(fromPath+fileName);

		Logger.d("FileHelper,copyAssetsFile", "copying file "+fromPath+fileName+" to " +to);
		
		copyFile(myInput, to, fileName);
	}
	
	/**
	 * Reads the whole asset into memory and decodes it as UTF-8.
	 */
	public static String getAssetsFileAsString(Context context, String assetPath) throws IOException {
		 InputStream is = context.getAssets().open(assetPath);
         // the bytes are decoded at once, so no character is split between two reads
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         byte[] b = new byte[4096];
         for (int n; (n = is.read(b)) !=-1;) {
                 buffer.write(b, 0, n);
         }
         is.close();
         return buffer.toString("UTF-8");
	}
	
	/**
	 * Sends a HEAD request and returns Content-Length in bytes; a missing status line, a non-200
	 * code, a missing, repeated or non-numeric header all end in NotAvailableException.
	 */
	public static long getSize(String url) throws NotAvailableException {
		Logger.v("FileHelper.getSize", url);
		
		HttpClient client = new DefaultHttpClient();
		HttpHead head = new HttpHead(url);

		
		try {
			HttpResponse resp = client.execute(head);
			if(resp.getStatusLine() == null)
				throw new NotAvailableException("status line was null");
			
			Logger.d("FileHelper.getSize", resp.getStatusLine().toString());
			
			if(resp.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK) {
				throw new NotAvailableException("status code was:" + resp.getStatusLine().getStatusCode());
			} else {
				Header[] header = resp.getHeaders(CONTENT_LENGTH);
				
				// Exactly one Content-Length header is accepted.
				if(header.length != 1)
					throw new NotAvailableException("missing header");
				
				long size = Long.valueOf(header[0].getValue());
				Logger.d("FileHelper.getSize", "size: " + size + " b");
				
				return size;
			}
		} catch(Exception e) {
			// The not-available exceptions thrown above are caught here as well, so they are
			// reported and then wrapped in a second NotAvailableException.
			GoogleAnalyticsTracking.exception(e, false);
			Logger.e("FileHelper.getSize", "url:" + url, e);
			throw new NotAvailableException(e);
		} finally {
			// Releases the client's connections on success and on every failure path.
			client.getConnectionManager().shutdown();
		}
		
	}
	
	/**
	 * Probes by opening the asset and closing it at once; any IOException means absent.
	 */
	public static boolean assetFileExists(String filename, Context context) {
		try {
			context.getAssets().open(filename).close();
			Logger.d("FileHelper.assetFileExists", "file:"+filename+", true");

			return true;
		} catch (IOException e) {
			Logger.d("FileHelper.assetFileExists", "file:"+filename+", false");
			return false;
		}
	}
	
	/**
	 * True only when the asset path lists at least one entry, so an empty or missing directory
	 * both give false.
	 */
	public static boolean assetDirExists(String dir, Context c) {
		try {
			String[] list = c.getAssets().list(dir);
			Logger.d("FileHelper.assetDirExists", "path:"+dir+", list.length:"+list.length);
			return list.length > 0;
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Also true for a plain file, since only existence is checked.
	 */
	public static boolean directoryExists(String filename) {
		File f = new File(filename);
		return f.exists();
	}

	/**
	 * Writes to toDir + fileName with no separator added, creating toDir first if needed. The
	 * input stream is closed on success and on failure, so callers must not reuse it.
	 */
	public synchronized static void copyFile(InputStream in, String toDir, String fileName) throws IOException {
		String fullPath = toDir+fileName;
		OutputStream myOutput = null;
		try {
			
			File out = new File(toDir);
			if (!out.exists()) {
				// A failed mkdirs aborts before the target is opened; the catch below still closes
				// in.
				boolean ok = out.mkdirs();
				if (!ok)
					throw new IOException("failed to mkdir file:" + out.toString());
			}
	
			myOutput = new FileOutputStream(fullPath);
			byte[] buffer = new byte[UNZIP_BUFFER_SIZE];
	
			int length;
			while ((length = in.read(buffer)) != -1) {
	
				myOutput.write(buffer, 0, length);
			}
	
			myOutput.flush();
			myOutput.close();
	        
			in.close();
		}
		catch (IOException e) {
			// Only the target file is removed on failure, once both streams are closed;
			// directories created above stay.
			IOUtils.closeQuietly(myOutput);
			IOUtils.closeQuietly(in);
			deleteFileFailSafe(fullPath);
			throw e;
		}
	}
	
	/**
	 * Never throws, and a directory path is removed together with its contents.
	 */
	public static void deleteFileFailSafe(String fullPath) {
		FileUtils.deleteQuietly(new File(fullPath));
	}
	
	/**
	 * Unlike the stream version this overload is not synchronized, and it relies on commons-io for
	 * parent creation and errors.
	 */
	public static void copyFile(String sourceFile, String destFile) throws IOException {
		FileUtils.copyFile(new File(sourceFile), new File(destFile));
	}
	
	/**
	 * Returns the raw 16-byte MD5 digest of the whole file; a missing file, an unavailable
	 * algorithm or a read error each become NotAvailableException with the cause in the message.
	 */
	public synchronized static byte[] createChecksum(String filename) throws NotAvailableException {
	    InputStream fis =  null;
	    
	    try { 
	    	fis = new FileInputStream(filename);
	    	MessageDigest complete = MessageDigest.getInstance("MD5");
	        byte[] buffer = new byte[4096];
	        int numRead;
	        do {
	            numRead = fis.read(buffer);
	            // A read may return 0 bytes, and only positive counts are fed to the digest.
	            if (numRead > 0) {
	            	complete.update(buffer, 0, numRead);
	            }
	        } while (numRead != -1);
	 
	        fis.close();
	        return complete.digest();
	    } catch(FileNotFoundException e) {
			throw new NotAvailableException("createChecksum: could not open or read file: " + filename + ". exception: " + e.toString());
	    } catch(NoSuchAlgorithmException e) {
			throw new NotAvailableException("createChecksum throws exception NoSuchAlgorithmException : " + e.toString());
	    } catch(IOException e) {
			throw new NotAvailableException("createChecksum throws exception IOException : " + e.toString());
	    } finally {
	    	if(fis != null) {
	    		try {
	    			fis.close();
	    		} catch(IOException e) {
	    			// ignore
	    		}
	    	}
	    }
	}
	
	//delete all files in a directory, so directory itselfe still exists
	//implementation is not save for concurrently accessing threads!
	public static void deleteAllFilesInDir(String dir) {
		Logger.d("FileHelper.deleteAllFilesInDir", dir);
		
		File file = new File(dir);
	    // Only direct children are removed; a subdirectory that still has content fails to delete
	    // silently, and a path that is not a directory is left alone.
	    if (file.isDirectory()) 
	    {       
	        String[] files = file.list();    
	        for (int x = 0; x < files.length; x++) 
	        {
	            new File(dir, files[x]).delete();                
	        } 
	    }
	}
	
	public static boolean exists(String file) {
		File f = new File(file);
		return f.exists();
	}
	
	/**
	 * A failed delete is only logged as a warning, and a missing file is ignored.
	 */
	public static void delete(String filepath) {
		Logger.d("FileHelper.delete", filepath);
		File f = new File(filepath);
		if (f.exists()) {
			boolean ok = f.delete();
			if (!ok)
				Logger.w("FileHelper.delete", "failed to delete file:" + filepath);
		}
	}
	
	/**
	 * Removes the directory and all its contents; an IOException is only logged, so callers cannot
	 * tell whether the deletion completed.
	 */
	public static void deleteRecursive(String dir) {
		Logger.d("FileHelper.deleteRecursive", dir);
		File f = new File(dir);
		try {
			FileUtils.deleteDirectory(f);
		}
		catch (IOException ex) {
			Logger.w("FileHelper.deleteRecursive", ex);
		}
	}
}
