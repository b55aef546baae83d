/*
 * Stand-in for the MitFs file server, which these machines lack: a small working replacement,
 * written from what MitFsClient and MitFsHttpClient send and read. It keeps uploaded files in a
 * store folder and serves them back over the framed TCP protocol and over HTTP with Range.
 * Start: MitFsStubServer <store dir> <tcp port> <http port> (port 0 takes a free one).
 */
package com.mibelor.mitfs.stub;

import com.mibelor.mitfs.client.bean.MitFsCmdDef;
import com.mibelor.mitfs.utils.HexUtils;
import com.mibelor.mitfs.utils.MD5FileUtil;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class MitFsStubServer
{
	private static final int maxContentSize = 128 * 1024;
	private static final String[] infoKeys = { "filename", "filemd5", "sysid", "tlid", "termid", "transseq", "exdata" };
	private final File store;
	private final ServerSocket tcp;
	private final HttpServer http;

	public MitFsStubServer(File store, int tcpPort, int httpPort) throws IOException
	{
		this.store = store;
		store.mkdirs();
		tcp = new ServerSocket(tcpPort);
		http = HttpServer.create(new InetSocketAddress(httpPort), 0);
		http.createContext("/download", this::httpDownload);
	}

	public static void main(String[] args) throws IOException
	{
		MitFsStubServer server = new MitFsStubServer(new File(args[0]), Integer.parseInt(args[1]),
				Integer.parseInt(args[2]));
		server.start();
		System.out.println("MitFs stand-in: store " + args[0] + ", tcp port " + server.getTcpPort()
				+ ", http port " + server.getHttpPort());
	}

	public void start()
	{
		http.start();
		new Thread(() -> {
			try
			{
				while (true)
				{
					Socket socket = tcp.accept();
					new Thread(() -> serve(socket)).start();
				}
			} catch (IOException e)
			{
				// closed by stop()
			}
		}).start();
	}

	public void stop() throws IOException
	{
		tcp.close();
		http.stop(0);
	}

	public int getTcpPort()
	{
		return tcp.getLocalPort();
	}

	public int getHttpPort()
	{
		return http.getAddress().getPort();
	}

	/***
	 * One connection: frames of 4-byte total length, 2-byte header length, JSON header, body
	 */
	private void serve(Socket socket)
	{
		JSONObject upload = null;	// request 01 of the upload in progress
		File part = null;
		File download = null;		// the stored file of request 11
		try (Socket s = socket)
		{
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			byte[] lenBuf = new byte[4];
			byte[] hlenBuf = new byte[2];
			while (true)
			{
				try
				{
					in.readFully(lenBuf);
				} catch (EOFException e)
				{
					return;
				}
				in.readFully(hlenBuf);
				int hlen = HexUtils.byteToInt(hlenBuf);
				byte[] header = new byte[hlen];
				in.readFully(header);
				byte[] body = new byte[HexUtils.byteToInt(lenBuf) - 2 - hlen];
				in.readFully(body);
				JSONObject req = new JSONObject(new String(header, "UTF-8"));
				JSONObject res = new JSONObject();
				byte[] resBody = new byte[0];
				switch (req.getString("txcode"))
				{
				case MitFsCmdDef.REQ_01:
					upload = req;
					part = new File(store, UUID.randomUUID().toString().replace("-", "") + ".part");
					part.createNewFile();
					res = uploadNext(upload, part);
					break;
				case MitFsCmdDef.REQ_02:
					try (RandomAccessFile raf = new RandomAccessFile(part, "rw"))
					{
						raf.seek(req.getLong("offset"));
						raf.write(body);
					}
					res = uploadNext(upload, part);
					break;
				case MitFsCmdDef.REQ_11:
					String resid = req.optString("resid", null);
					JSONObject info = find(resid);
					if (info == null)
					{
						download = null;
						res.put("errmsg", "resid not found: " + resid);
						break;
					}
					download = new File(store, resid);
					res = info.put("txcode", MitFsCmdDef.RES_12);
					break;
				case MitFsCmdDef.REQ_13:
					long offset = req.getLong("offset");
					if (download == null || offset > download.length())
					{
						res.put("errmsg", "offset out of range: " + offset);
						break;
					}
					try (RandomAccessFile raf = new RandomAccessFile(download, "r"))
					{
						resBody = new byte[(int) Math.min(maxContentSize, raf.length() - offset)];
						raf.seek(offset);
						raf.readFully(resBody);
					}
					res.put("txcode", MitFsCmdDef.RES_14).put("offset", offset);
					break;
				default:
					res.put("errmsg", "unknown txcode: " + req.getString("txcode"));
				}
				if (!res.has("txcode"))
					res.put("txcode", MitFsCmdDef.RES_99);
				send(out, res, resBody);
			}
		} catch (IOException | JSONException e)
		{
			e.printStackTrace();
		}
	}

	/***
	 * Asks for the next part of an upload, or keeps the file once all of it is in
	 */
	private JSONObject uploadNext(JSONObject upload, File part) throws IOException, JSONException
	{
		long fileSize = upload.getLong("fileSize");
		JSONObject res = new JSONObject();
		if (part.length() < fileSize)
			return res.put("txcode", MitFsCmdDef.RES_01).put("offset", part.length());
		if (!MD5FileUtil.getFileMD5String(part).equalsIgnoreCase(upload.optString("filemd5")))
		{
			part.delete();
			return res.put("txcode", MitFsCmdDef.RES_99).put("errmsg", "MD5 mismatch");
		}
		String resid = part.getName().replace(".part", "");
		JSONObject info = new JSONObject();
		for (String key : infoKeys)
			info.put(key, upload.opt(key));
		info.put("filesize", fileSize);
		Files.write(new File(store, resid + ".json").toPath(), info.toString().getBytes("UTF-8"));
		part.renameTo(new File(store, resid));
		return res.put("txcode", MitFsCmdDef.RES_00).put("resid", resid);
	}

	/***
	 * What came with an uploaded file, or null for an unknown resid
	 */
	private JSONObject find(String resid) throws IOException
	{
		if (resid == null || !resid.matches("\\w+"))
			return null;
		File info = new File(store, resid + ".json");
		if (!info.exists())
			return null;
		try
		{
			return new JSONObject(new String(Files.readAllBytes(info.toPath()), "UTF-8"));
		} catch (JSONException e)
		{
			throw new IOException(e);
		}
	}

	private static void send(OutputStream out, JSONObject header, byte[] body) throws IOException
	{
		byte[] buf = header.toString().getBytes("UTF-8");
		out.write(HexUtils.int2bytes(buf.length + 2 + body.length, 4));
		out.write(HexUtils.int2bytes(buf.length, 2));
		out.write(buf);
		out.write(body);
		out.flush();
	}

	/***
	 * GET /download?resid=&sysid=&tlid=&termid=, with Range: bytes=N- for the rest from N
	 */
	private void httpDownload(HttpExchange exchange) throws IOException
	{
		Map<String, String> query = new HashMap<>();
		String rawQuery = exchange.getRequestURI().getRawQuery();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&"))
		{
			String[] kv = pair.split("=", 2);
			query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		String resid = query.get("resid");
		JSONObject info = find(resid);
		if (info == null)
		{
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		File data = new File(store, resid);
		long size = data.length();
		long from = 0;
		int code = 200;
		Headers headers = exchange.getResponseHeaders();
		String range = exchange.getRequestHeaders().getFirst("Range");
		if (range != null && range.matches("bytes=\\d+-"))
		{
			from = Long.parseLong(range.substring(6, range.length() - 1));
			if (from >= size)
			{
				headers.set("Content-Range", "bytes */" + size);
				exchange.sendResponseHeaders(416, -1);
				exchange.close();
				return;
			}
			code = 206;
			headers.set("Content-Range", "bytes " + from + "-" + (size - 1) + "/" + size);
		}
		for (String key : infoKeys)
		{
			String value = info.optString(key, null);
			if (value != null && !key.equals("filename"))
				headers.set(key, key.equals("exdata") ? URLEncoder.encode(value, "UTF-8") : value);
		}
		headers.set("Content-Disposition", "attachment;filename=" + info.optString("filename"));
		exchange.sendResponseHeaders(code, size == from ? -1 : size - from);
		try (RandomAccessFile raf = new RandomAccessFile(data, "r"); OutputStream out = exchange.getResponseBody())
		{
			raf.seek(from);
			byte[] buf = new byte[8192];
			int len;
			while ((len = raf.read(buf)) != -1)
				out.write(buf, 0, len);
		}
		exchange.close();
	}
}
