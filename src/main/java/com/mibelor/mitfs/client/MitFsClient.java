/*
 * Transfers files over one TCP socket using length-prefixed frames: a 4-byte total length, a
 * 2-byte JSON header length, the UTF-8 JSON header, then raw payload bytes. Connect opens the
 * socket, upload and download then each run a request/response loop through readPackage and the
 * doXXX handlers, and disConnect closes it. Per-transfer state lives in fields shared by the
 * handlers (reqBean, raf, tempFile, downSize and the file fields taken from RES_12), and the
 * finally blocks clear part of it. upload and download are synchronized, so one instance runs one
 * transfer at a time, and Connect must succeed first because the handlers write to os and read
 * from in.
 */
package com.mibelor.mitfs.client;

import android.util.Log;

import com.mibelor.mitfs.client.bean.MitFsCmdDef;
import com.mibelor.mitfs.client.bean.MitFsException;
import com.mibelor.mitfs.client.bean.MitFsRequest;
import com.mibelor.mitfs.client.bean.MitFsResponse;
import com.mibelor.mitfs.utils.HexUtils;
import com.mibelor.mitfs.utils.MD5FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

import org.json.JSONException;
import org.json.JSONObject;

public class MitFsClient
{
	/**
	 * Also the size of dataBuf, so it caps each upload chunk, and each received JSON header and
	 * each received body must fit in dataBuf on its own.
	 */
	private int maxContentSize = 128 * 1024;// 每次最多传输128k
	private String address;
	private int port;
	/**
	 * Both timeouts are in milliseconds and are read only inside Connect, so a change takes effect
	 * on the next new socket.
	 */
	private int connectTimeout = 5 * 1000;
	private int readTimeout = 10 * 1000;
	private Socket socket;
	private InputStream in;
	private OutputStream os;
	private static final String tag = "com.mibelor.mitfs.client";

	/***
	 * 联机端口
	 * @param address   文件服务器地址
	 * @param port			端口
	 */
	public MitFsClient(String address, int port)
	{
		this.address = address;
		this.port = port;
		/**
		 * 初始化缓冲区
		 */
		lenBuf = new byte[4];
		// Allocated once and reused by every frame: 4 bytes for the total length, 2 for the header
		// length, and dataBuf for header and payload.
		hlenBuf = new byte[2];
		dataBuf = new byte[maxContentSize];
	}

	/***
	 * 连接服务器
	 * @return	是否连接成功
	 */
	public boolean Connect()
	{
		try
		{
			// Reuses an existing socket; disConnect nulls socket, so a later call builds a new
			// one.
			if (socket!=null&&socket.isConnected())
			{
				return true;
			}
			socket = new Socket();
			socket.setTcpNoDelay(true);
			socket.setSoLinger(true, 3);
			// Blocking reads in readPackage time out after readTimeout ms instead of waiting
			// forever, and upload or download report that as a MitFsException.
			socket.setSoTimeout(readTimeout);// 读取超时时间
			SocketAddress remoteAddr = new InetSocketAddress(address, port);
			socket.connect(remoteAddr, connectTimeout);
			in = socket.getInputStream();
			os = socket.getOutputStream();
			// Listener errors are printed and ignored, so a failing callback cannot make Connect
			// return false.
			try
			{
				if (process!=null) {
					process.onConnect();
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			return true;
		} catch (Exception e)
		{
			// Connection failures are logged and reported as false, not thrown.
			Log.e(tag, "连接失败",e);
			return false;
		}
	}

	/***
	 * 上传文件
	 * @param reqbean
	 * @return 返回保存的文件资源ID等信息
	 * @throws MitFsException
	 */
	public synchronized MitFsResponse upload(MitFsRequest reqbean)
			throws MitFsException
	{
		this.reqBean = reqbean;
		try
		{
			// Opened before any request is sent, so a missing local file fails as a MitFsException
			// without writing anything to the socket.
			raf = new RandomAccessFile(reqBean.getLocalFile(), "r");
			// 开始发送请求01
			doREQ01();

			// 开始接收响应01、响应00
			JSONObject rc;
			// The server answers REQ_01 and each REQ_02 with RES_01 naming the next offset it
			// wants; the loop keeps serving chunks until some other txcode arrives.
			while (true)
			{
				rc = readPackage();// 读取一个完整的报文
				if (MitFsCmdDef.RES_01.equals(rc.getString("txcode")))
				{// 响应01
					doRES01(rc);
				} else
				{
					break;
				}
			}

			// Any final txcode other than RES_00 becomes an exception carrying the txcode and
			// errmsg.
			if (!MitFsCmdDef.RES_00.equals(rc.getString("txcode")))
			{
				throw new MitFsException(rc.getString("txcode") + ":"
						+ rc.getString("errmsg"));
			}
			// 上传成功，返回结果给调用方
			return doRES00(rc);

		} catch (MitFsException e)
		{
			// Rethrown unchanged so the server's error text is not wrapped in the generic upload
			// message.
			throw e;
		} catch (Exception e)
		{
			throw new MitFsException("上传失败", e);
		} finally
		{
			// Per-transfer state is cleared and raf closed even on failure, so the next call
			// starts fresh.
			this.reqBean = null;
			tempFile = null;
			if (raf != null)
			{
				try
				{
					raf.close();
					raf = null;
				} catch (IOException e)
				{
				}
			}
		}
	}

	/***
	 * 下载文件
	 * @param reqbean
	 * @return  下载文件的资源获取到的信息
	 * @throws MitFsException
	 */
	public synchronized MitFsResponse download(MitFsRequest reqbean)
			throws MitFsException
	{
		this.reqBean = reqbean;
		try
		{
			// 发送下载文件信息请求11
			doREQ11();
			// Each RES_12 opens the temp file and asks for data; each RES_14 carries one chunk,
			// and doRES14 returns non-null only once the byte count reaches filesize.
			while (true)
			{
				// 开始接收响应12、响应14
				JSONObject rc = readPackage();// 读取一个完整的报文
				if (MitFsCmdDef.RES_12.equals(rc.getString("txcode")))
				{// 响应12
					doRES12(rc);
				} else if (MitFsCmdDef.RES_14.equals(rc.getString("txcode")))
				{// 响应14
					MitFsResponse downres = doRES14(rc);
					if (downres != null)
						return downres;
				} else
				{
					// Any other txcode aborts the download with the server's txcode and errmsg.
					throw new MitFsException(rc.getString("txcode") + ":"
							+ rc.getString("errmsg"));
				}
			}
		} catch (MitFsException e)
		{
			throw e;
		} catch (Exception e)
		{
			throw new MitFsException("下载失败", e);
		} finally
		{
			this.reqBean = null;
			tempFile = null;
			if (raf != null)
			{
				try
				{
					raf.close();
					raf = null;
				} catch (IOException e)
				{
				}
			}
		}
	}

	private void doREQ01() throws JSONException, IOException
	{
		JSONObject req = new JSONObject();
		req.put("txcode", MitFsCmdDef.REQ_01);
		req.put("sysid", reqBean.getSysNo());
		req.put("tlid", reqBean.getTlid());
		req.put("termid", reqBean.getTermid());
		req.put("transseq", reqBean.getTransSeq());
		req.put("filename", reqBean.getFilename());
		req.put("filemd5", reqBean.getFileMd5());
		req.put("fileSize", reqBean.getFileSize());
		req.put("exdata", reqBean.getExdata());
		// The total length counts the 2-byte header-length field plus the header: a 200-byte JSON
		// header with no payload is sent as 202, then 200, then the header.
		byte[] buf = req.toString().getBytes("UTF-8");
		//整个数据包
		os.write(HexUtils.int2bytes(buf.length + 2, 4));
		//json字符串(包头)
		os.write(HexUtils.int2bytes(buf.length, 2));
		os.write(buf);
		os.flush();
		/**
		 * 通知上传进度接口
		 */
		try
		{
			// Progress starts at 0 of fileSize before the server has replied.
			if (process!=null) 
				process.process(reqBean.getFilename(), reqBean.getFileSize(), 0);
		}catch(Exception e)
		{
			e.printStackTrace();
		}		

	}

	private void doRES01(JSONObject res) throws JSONException, IOException
	{
		// Chunks are sent from whatever offset the server asks for, not from a position the client
		// tracks.
		int offset = res.getInt("offset");
		JSONObject req = new JSONObject();
		req.put("txcode", MitFsCmdDef.REQ_02);
		req.put("offset", offset);
		//文件大小
		int fileSize = reqBean.getFileSize();
		// sendsize becomes min(remaining, maxContentSize), or 0 when offset is at or past the end;
		// e.g. fileSize 300000 at offset 262144 leaves 37856, below 131072, so 37856 bytes go.
		int sendsize = 0;
		if ((fileSize - offset) > 0)
			sendsize = (fileSize - offset) > maxContentSize ? maxContentSize
					: (fileSize - offset);
		sendsize = (fileSize - offset) < sendsize ? fileSize - offset
				: sendsize;

		raf.seek(offset);
		// The count actually read is what goes into the frame length and the payload write.
		sendsize = raf.read(dataBuf, 0, sendsize);// 读取指定长度的数据
		byte[] buf = req.toString().getBytes("UTF-8");
		os.write(HexUtils.int2bytes(buf.length + 2 + sendsize, 4));
		os.write(HexUtils.int2bytes(buf.length, 2));
		os.write(buf);
		os.write(dataBuf, 0, sendsize);
		os.flush();
		/**
		 * 通知上传进度接口
		 */
		try
		{
			// Reports offset plus sendsize as the bytes sent so far.
			if (process!=null)
				process.process(reqBean.getFilename(), reqBean.getFileSize(), offset+sendsize);
		}catch(Exception e)
		{
			e.printStackTrace();
		}		
	
	}
	
	private void doREQ11() throws JSONException, IOException
	{
		JSONObject req = new JSONObject();
		req.put("txcode", MitFsCmdDef.REQ_11);
		req.put("sysid", reqBean.getSysNo());
		req.put("resid", reqBean.getResid());
		req.put("tlid", reqBean.getTlid());
		req.put("termid", reqBean.getTermid());
		byte[] buf = req.toString().getBytes("UTF-8");
		os.write(HexUtils.int2bytes(buf.length + 2, 4));
		os.write(HexUtils.int2bytes(buf.length, 2));
		os.write(buf);
		os.flush();
		/**
		 * 通知下载进度接口
		 */
		try
		{
			// filesize still holds the previous download's value here, or 0 before the first,
			// because RES_12 has not arrived yet.
			if (process!=null)
				process.process("wait...", filesize, 0);
		}catch(Exception e)
		{
			e.printStackTrace();
		}		

	}
	
	/**
	 * 上传成功 
	 * @param res
	 * @return
	 * @throws JSONException
	 * @throws IOException
	 */
	private MitFsResponse doRES00(JSONObject res) throws JSONException,
			IOException
	{
		// Only txcode, errmsg (empty when absent) and resid come from the server; everything else
		// echoes the request.
		return new MitFsResponse(res.getString("txcode"), res.has("errmsg")?res.getString("errmsg"):"",res.getString("resid"),
				reqBean.getSysNo(), reqBean.getTlid(),reqBean.getTermid(),
				reqBean.getTransSeq(), reqBean.getFileMd5(),reqBean.getExdata(),
				reqBean.getLocalFile(), reqBean.getFilename());
	}
	/***
	 * 断开连接
	 */
	public void disConnect()
	{
		try
		{
			// The streams are closed in their own try so a failure there still lets socket.close
			// run.
			try
			{
				in.close();
				os.close();
			} catch (Exception e)
			{
			}
			socket.close();
		} catch (Exception e)
		{
		} finally
		{
			try
			{
				// onDisConnect runs even when closing fails or the client never connected, since
				// the catches absorb the resulting exceptions.
				if (process!=null)
				{
					process.onDisConnect();
				}				
			}catch(Exception e)
			{
				e.printStackTrace();
			}			
		}
		in = null;
		// Nulling the fields lets Connect build a new socket next time.
		os = null;
		socket = null;
	}

	private void doRES12(JSONObject res) throws JSONException, IOException
	{

		// Missing optional fields default to empty strings; filesize is required and getInt throws
		// if it is absent.
		tlid = res.has("tlid")?res.getString("tlid"):"";
		termid = res.has("termid")?res.getString("termid"):"";
		filename = res.has("filename")?res.getString("filename"):"";
		filesize = res.getInt("filesize");
		filemd5 = res.has("filemd5")?res.getString("filemd5"):"";
		exdata = res.has("exdata")?res.getString("exdata"):"";
		transseq = res.has("transseq")?res.getString("transseq"):"";
		String tmpPath = reqBean.getTempPath();//文件下载临时目录
		File tmpDir = new File(tmpPath);
		if (!tmpDir.exists())
		{
			tmpDir.mkdirs();
		}
		// A partial download is kept under filename plus .fsdownload, and its length becomes the
		// resume offset.
		tempFile = new File(tmpPath + File.separator + filename + ".fsdownload");//文件管理下的下载临时目录
		// Rejects a server-supplied filename whose canonical path falls outside tmpPath, such as
		// one starting with ../.
		checkInsideDir(tmpPath, tempFile);
		if (!tempFile.exists())
		{
			//文件不存在的话，创建文件
			tempFile.createNewFile();
		}
		raf = new RandomAccessFile(tempFile, "rw");//随机读取、写入
		// Positioned at the end so doRES14's writes append after the bytes already on disk.
		raf.seek(tempFile.length());
		JSONObject req = new JSONObject();
		req.put("txcode", MitFsCmdDef.REQ_13);
		req.put("offset", tempFile.length());
		// downSize restarts from the on-disk length for every RES_12, so it counts bytes held
		// locally, not bytes received in this call.
		downSize = tempFile.length();
		byte[] buf = req.toString().getBytes("UTF-8");
		os.write(HexUtils.int2bytes(buf.length + 2, 4));
		os.write(HexUtils.int2bytes(buf.length, 2));
		os.write(buf);
		os.flush();
	}

	private long downSize = 0;

	private MitFsResponse doRES14(JSONObject rc) throws JSONException,
			IOException
	{
		// dataLen was set by readPackage, and the chunk's bytes are still in dataBuf from that
		// same read.
		int dataLen = rc.getInt("dataLen");
		downSize += dataLen;
		//目标文件写入本次接收的数据
		raf.write(dataBuf, 0, dataLen);
		
		try
		{
			if (process!=null)
				process.process(filename, filesize, (int)raf.length());
		}catch(Exception e)
		{
			e.printStackTrace();
		}		
		/**
		 * 文件传输完成(md5校验)
		 */
		if (downSize == filesize)
		{
			// Reached only when downSize equals filesize exactly; raf is closed before the file is
			// renamed and hashed.
			raf.close();
			File newFile = new File(reqBean.getTempPath() + File.separator + filename);	
			// Numbering starts at (2): if a.txt exists the next try is a(2).txt, then a(3).txt;
			// the regex inserts the number before the first dot, or at the end when there is none.
			int i = 1;
			while(newFile.exists())
			{
				newFile = new File(reqBean.getTempPath() + File.separator + filename.replaceFirst("^[^.]*", "$0(" + (++i) + ")"));
			}
			checkInsideDir(reqBean.getTempPath(), newFile);
			tempFile.renameTo(newFile);
			// A matching MD5 returns code 00; otherwise the renamed file is deleted and a 98
			// response is returned rather than thrown.
			if (filemd5.equalsIgnoreCase(MD5FileUtil
					.getFileMD5String(newFile)))
			{
				return new MitFsResponse("00","下载成功",
						reqBean.getResid(),reqBean.getSysNo(),tlid,termid,transseq,filemd5,exdata,newFile,filename);
			}
			newFile.delete();
			return new MitFsResponse("98","下载失败，MD5校验失败");			
		}
		
		// Not finished yet: asks for the next chunk from downSize and returns null so download
		// keeps looping.
		JSONObject req = new JSONObject();
		req.put("txcode", MitFsCmdDef.REQ_13);
		req.put("offset", downSize);
		byte[] buf = req.toString().getBytes("UTF-8");
		os.write(HexUtils.int2bytes(buf.length + 2, 4));
		os.write(HexUtils.int2bytes(buf.length, 2));
		os.write(buf);
		os.flush();
		return null;
	}

	/**
	 * Canonical paths resolve .. and symlinks; appending the separator stops a sibling such as
	 * /tmp/dl2 from passing as inside /tmp/dl.
	 */
	private static void checkInsideDir(String dirPath, File file) throws IOException
	{
		String base = new File(dirPath + File.separator).getCanonicalPath();
		if (!base.endsWith(File.separator))
			base += File.separator;
		if (!file.getCanonicalPath().startsWith(base))
			throw new IOException("invalid file name: " + file.getName());
	}

	private RandomAccessFile raf;
	private MitFsRequest reqBean;
	private byte[] lenBuf;
	private byte[] hlenBuf;
	private byte[] dataBuf;
	private File tempFile;
	private String tlid;
	private String termid;
	private String filename;		//  下载的文件名
	private int filesize;		// 	文件大小
	private String filemd5;		//  文件MD5值
	private String exdata;
	private String transseq; 	//资源服务器接收的一笔交易流水
	/**
	 * Optional; every callback in this class is wrapped in try/catch, so listener exceptions are
	 * printed and ignored.
	 */
	private IMitFsClientProcess process;
	/***
	 * 从连接中读取一个完整的数据包
	 * @return 返回解析后的json对象（正文部分保存到dataBuf，长度放到dataLen属性中）
	 * @throws IOException
	 * @throws JSONException
	 * @throws MitFsException 
	 */
	private JSONObject readPackage() throws IOException, JSONException,
			MitFsException
	{
		//读取报文总长度（负责读取完整的4个字节）
		if (read(lenBuf, in, 0, 4) == -1)
		{
			throw new MitFsException("接收报文总长度失败");
		}
		// A -1 from read means the stream ended before the whole field arrived, which is reported
		// as a MitFsException.
		int len = HexUtils.byteToInt(lenBuf);
		//读取包头长度（2个字节）
		if (read(hlenBuf, in, 0, 2) == -1)
		{
			throw new MitFsException("接收报文头长度失败");
		}
		int hlen = HexUtils.byteToInt(hlenBuf);

		//正文长度
		int bodyLen = len - hlen - 2;
		// bodyLen is the total minus the header minus the 2-byte field: a frame of 1052 with a
		// 50-byte header carries 1000 body bytes.
		if (read(dataBuf, in, 0, hlen) == -1)
		{
			throw new MitFsException("接收报文头数据失败");
		}
		//转成json
		String jsonHeader = new String(dataBuf, 0, hlen, "UTF-8");
		// The header must be parsed before the body is read, because the body overwrites dataBuf
		// from index 0.
		JSONObject tmp = new JSONObject(jsonHeader);

		if (read(dataBuf, in, 0, bodyLen) == -1)
		{
			throw new MitFsException("接收报文体数据失败");
		}
		// Callers take the body from dataBuf using dataLen; it stays valid only until the next
		// readPackage.
		tmp.put("dataLen", bodyLen);
		return tmp;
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

	/**
	 * 设置接收数据和文件传输进度百分比
	 * @param process
	 */
	public void setMitFsClientProcessListener(IMitFsClientProcess process)
	{
		this.process = process;
	}
    /***
     * 读取数据流 
     * @param buf
     * @param is
     * @param start
     * @param len    需要读取的长度
     * @return      读取的长度，流结束时返回-1
     * @throws IOException
     */
	private static int read(byte[] buf, InputStream is, int start, int len)
			throws IOException
	{
		// Loops because one read may return fewer bytes than asked; returns len only after exactly
		// len bytes, -1 if the stream ends first, and 0 at once when len is 0.
		int readLen = 0;
		int _start = start;
		int count = 0;
		while (true)
		{			
			count = is.read(buf, _start, len - readLen);
			if (count == -1)
				return -1;
			readLen += count;
			if (readLen == len)
				return readLen;
			_start = start + readLen;
		}
	}
}
