/*
 * Tests MitFsHttpClient downloads. Before each test, a random file is uploaded over TCP to a fresh
 * stub server and the client is pointed at the stub's /download HTTP context. The tests check the
 * content, the exdata, the numbering of repeat downloads, 404 handling and resuming with Range.
 * One test swaps in a local HttpServer that sends no Content-Length.
 */
package com.mibelor.mitfs.client;

import static com.mibelor.mitfs.client.MitFsClientTest.bytes;
import static com.mibelor.mitfs.client.MitFsClientTest.downloadBean;
import static com.mibelor.mitfs.client.MitFsClientTest.within30s;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.mibelor.mitfs.client.bean.MitFsRequest;
import com.mibelor.mitfs.client.bean.MitFsResponse;
import com.mibelor.mitfs.stub.MitFsStubServer;
import com.mibelor.mitfs.utils.MD5FileUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MitFsHttpClientTest
{
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	private MitFsStubServer server;
	private MitFsHttpClient http;
	private File file;
	private String resid;

	@Before
	public void uploadFile() throws Exception
	{
		server = MitFsClientTest.startServer(temp);
		http = new MitFsHttpClient("http://127.0.0.1:" + server.getHttpPort() + "/download");
		// "photo" has no extension, and at 300000 bytes it is big enough to resume partway
		// through.
		file = MitFsClientTest.randomFile(temp, "photo", 300000);
		MitFsRequest up = MitFsRequest.CreateUploadReqBean("sys", "tl1", "term1", "seq1", file);
		// The stub URL-encodes exdata in its response headers, so the space and the non-ASCII text
		// test that the client decodes it back.
		up.setExdata("备注 带空格");
		MitFsClient client = new MitFsClient("127.0.0.1", server.getTcpPort());
		client.Connect();
		resid = client.upload(up).getResid();
		client.disConnect();
	}

	@After
	public void stopServer() throws IOException
	{
		server.stop();
	}

	@Test
	public void downloadsOverHttp() throws Exception
	{
		File dir = temp.newFolder();
		MitFsResponse got = http.download(downloadBean(resid, dir));
		assertEquals("00", got.getResultCode());
		assertArrayEquals(bytes(file), bytes(got.getLocalFile()));
		assertEquals("备注 带空格", got.getExdata());
		// Unlike the TCP client, which names the second copy a(2).txt, the HTTP client numbers the
		// first repeat (1).
		assertEquals("photo(1)", within30s(() -> http.download(downloadBean(resid, dir))).getLocalFile().getName());

		// The stub's 404 does not throw: it comes back as result 98 with the status code as the
		// message.
		MitFsResponse missing = http.download(downloadBean("nosuchresid", dir));
		assertEquals("98", missing.getResultCode());
		assertEquals("404", missing.getResultMessage());
	}

	@Test
	public void resumesHttpDownloadFromItsTmpFile() throws Exception
	{
		File dir = temp.newFolder();
		// The HTTP resume file is named after the resid with .tmp, not after the filename as over
		// TCP. With 100000 bytes present, the client asks for the rest with Range, and the stub's
		// 206 shows up as the message.
		Files.write(new File(dir, resid + ".tmp").toPath(), Arrays.copyOf(bytes(file), 100000));
		MitFsResponse got = http.download(downloadBean(resid, dir));
		assertEquals("00", got.getResultCode());
		assertEquals("206", got.getResultMessage());
		assertArrayEquals(bytes(file), bytes(got.getLocalFile()));
	}

	@Test
	public void downloadsAndResumesWithoutContentLength() throws Exception
	{
		byte[] data = bytes(file);
		String md5 = MD5FileUtil.getFileMD5String(file);
		HttpServer chunked = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		chunked.createContext("/download", exchange ->
		{
			String range = exchange.getRequestHeaders().getFirst("Range");
			// All non-digits are stripped from the Range value, so "bytes=100000-" gives 100000.
			int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
			exchange.getResponseHeaders().set("Content-Disposition", "attachment;filename=photo");
			exchange.getResponseHeaders().set("filemd5", md5);
			// A response length of 0 makes the JDK HttpServer send a chunked body with no
			// Content-Length, which is the case this test covers.
			exchange.sendResponseHeaders(range == null ? 200 : 206, 0);
			exchange.getResponseBody().write(data, from, data.length - from);
			exchange.close();
		});
		chunked.start();
		try
		{
			http = new MitFsHttpClient("http://127.0.0.1:" + chunked.getAddress().getPort() + "/download");
			File dir = temp.newFolder();
			assertArrayEquals(data, bytes(http.download(downloadBean(resid, dir)).getLocalFile()));
			Files.write(new File(dir, resid + ".tmp").toPath(), Arrays.copyOf(data, 100000));
			MitFsResponse resumed = http.download(downloadBean(resid, dir));
			assertEquals("206", resumed.getResultMessage());
			assertArrayEquals(data, bytes(resumed.getLocalFile()));
		} finally
		{
			chunked.stop(0);
		}
	}
}
