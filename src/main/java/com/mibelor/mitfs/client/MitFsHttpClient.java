/*
 * Downloads a file over HTTP GET, resuming a partial temp file with a Range request when one
 * exists. Request identifiers go in the query string, response headers supply metadata and the
 * file name, and the body is appended to a temp file named after resid. The finished file is
 * renamed to a free numbered name in the temp directory and accepted only if its MD5 matches the
 * filemd5 header. download is synchronized, so calls sharing buf run one at a time.
 */
package com.mibelor.mitfs.client;

import android.util.Log;

import com.mibelor.mitfs.client.bean.MitFsException;
import com.mibelor.mitfs.client.bean.MitFsRequest;
import com.mibelor.mitfs.client.bean.MitFsResponse;
import com.mibelor.mitfs.utils.MD5FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;

public class MitFsHttpClient
{
	private static final String tag = "MitFsHttpClient";
	private int connectTimeout = 5 * 1000;
	private int readTimeout = 10 * 1000;
	private IMitFsClientProcess process;
	private String url;
	private byte[] buf = new byte[128 * 1024];

	public MitFsHttpClient(String url)
	{
		this.url = url;
	}

	public synchronized MitFsResponse download(MitFsRequest reqbean)
			throws MitFsException
	{
		try
		{
			URL httpUrl = new URL(String.format(
					url + "?resid=%s&sysid=%s&tlid=%s&termid=%s",
					reqbean.getResid(), reqbean.getSysNo(), reqbean.getTlid(),
					reqbean.getTermid()));
			HttpURLConnection urlConn = (HttpURLConnection) httpUrl
					.openConnection();
			urlConn.setConnectTimeout(connectTimeout);
			urlConn.setReadTimeout(readTimeout);
			urlConn.setRequestMethod("GET");
			File tempDir = new File(reqbean.getTempPath());
			if (!tempDir.exists())
			{
				tempDir.mkdirs();
				Log.d(tag, "创建下载目录：" + reqbean.getTempPath());
			}
			// The temp name depends only on resid, so repeating a download of the same resource
			// resumes from what an earlier one left.
			File tempFile = new File(reqbean.getTempPath() + File.separator
					+ reqbean.getResid() + ".tmp");
			if (tempFile.exists())
			{
				urlConn.setRequestProperty("range", "bytes="
						+ tempFile.length() + "-");
			}
			urlConn.connect();
			if (process != null)
				process.onConnect();
			int resultCode = urlConn.getResponseCode();
			int contentLength = urlConn.getContentLength();
			Log.d(tag, "resultCode:" + resultCode + " contentLength:"
					+ contentLength);
			if (HttpURLConnection.HTTP_OK == resultCode)
			{
				// A 200 means the full body follows, so any partial temp file is discarded and
				// restarted empty.
				if (tempFile.exists())
				{
					tempFile.delete();
				}
				tempFile.createNewFile();
			} else if (HttpURLConnection.HTTP_PARTIAL == resultCode)
			{
				// A 206 length counts only the remaining bytes, so the existing length is added:
				// 4000 on disk plus 6000 sent gives 10000; -1 stays unknown.
				if (contentLength >= 0)
					contentLength += tempFile.length();
			} else
			{
				// Any other status returns code 98 with the status number as message, without
				// throwing.
				return new MitFsResponse("98", resultCode + "");
			}

			String sysid = urlConn.getHeaderField("sysid");
			String tlid = urlConn.getHeaderField("tlid");
			String termid = urlConn.getHeaderField("termid");
			String transseq = urlConn.getHeaderField("transseq");
			String exdata = urlConn.getHeaderField("exdata");
			if (exdata != null)
				exdata = URLDecoder.decode(exdata, "UTF-8");
			String fileMd5 = urlConn.getHeaderField("filemd5");
			String contentDisposition = urlConn
					.getHeaderField("Content-Disposition");
			// Takes the text after the first = in the second ;-separated part, so
			// attachment;filename=a.txt gives a.txt; a missing header throws and is wrapped as
			// MitFsException.
			String filename = contentDisposition.split(";")[1].split("=")[1];

			/**
			 * 从服务端获取文件流，写到本地缓存文件中
			 */
			if (contentLength < 0 || contentLength > tempFile.length())
			{
				// The body is read only when its length is unknown or the temp file is still short
				// of it.
				InputStream is = urlConn.getInputStream();
				RandomAccessFile raf = new RandomAccessFile(tempFile, "rws");
				try
				{
					raf.seek(tempFile.length());
					long lastProgressTime = System.currentTimeMillis();
					int len = is.read(buf);
					while (len != -1)
					{
						// 通知下载进度接口
						if (process != null)
						{

							// Progress is reported at most about every 300 ms and shows the length
							// before the current buffer is written.
							if (System.currentTimeMillis() - lastProgressTime > 300)
							{
								process.process(filename, contentLength,
										(int) raf.length());
								lastProgressTime = System.currentTimeMillis();
							}
						}
						raf.write(buf, 0, len);
						// Stops once the file reaches contentLength without waiting for end of
						// stream; with an unknown length it reads until -1.
						len = contentLength < 0 || contentLength > tempFile.length() ? is.read(buf)
								: -1;
					}
				} finally
				{
					raf.close();
					is.close();
				}
			}
			File newFile = new File(reqbean.getTempPath() + File.separator
					+ filename);
			// Numbering starts at (1) here: a.txt, then a(1).txt, a(2).txt.
			int i = 0;
			while (newFile.exists())
			{
				newFile = new File(reqbean.getTempPath() + File.separator
						+ filename.replaceFirst("^[^.]*", "$0(" + (++i) + ")")); // 序号插在第一个点前，无点时在末尾
			}
			checkInsideDir(reqbean.getTempPath(), newFile);
			if (tempFile.renameTo(newFile))
			{
				Log.d(tag,
						"文件大小：" + newFile.length() + ",存储路径："
								+ newFile.getAbsolutePath());
				Log.d(tag, "文件MD5校验：" + fileMd5);
				// On a mismatch the renamed file is deleted; the exception is caught below and
				// rewrapped with the same message.
				if (fileMd5
						.equalsIgnoreCase(MD5FileUtil.getFileMD5String(newFile)))
				{
					return new MitFsResponse("00", resultCode + "",
							reqbean.getResid(), sysid, tlid, termid, transseq,
							fileMd5, exdata, newFile, filename);
				} else
				{
					newFile.delete();
					throw new MitFsException("MD5校验未通过");
				}
			} else
			{
				// A failed rename returns code 99 and leaves the temp file in place for a later
				// resume.
				return new MitFsResponse("99", "renameTo error!");
			}

		} catch (Exception e)
		{
			throw new MitFsException(e.getMessage(), e);
		} finally
		{
			// onDisConnect runs in every outcome, including the early 98 return.
			if (process != null)
				process.onDisConnect();
		}
	}

	private static void checkInsideDir(String dirPath, File file) throws IOException
	{
		String base = new File(dirPath + File.separator).getCanonicalPath();
		if (!base.endsWith(File.separator))
			base += File.separator;
		if (!file.getCanonicalPath().startsWith(base))
			throw new IOException("invalid file name: " + file.getName());
	}

	public int getConnectTimeout()
	{
		return connectTimeout;
	}

	public void setConnectTimeout(int connectTimeout)
	{
		this.connectTimeout = connectTimeout;
	}

	public int getReadTimeout()
	{
		return readTimeout;
	}

	public void setReadTimeout(int readTimeout)
	{
		this.readTimeout = readTimeout;
	}

	public void setMitFsClientProcessListener(IMitFsClientProcess process)
	{
		this.process = process;
	}

}
