/*
 * Tests MitFsClient against an in-process MitFsStubServer. Each test gets a fresh server, with its
 * store in a temporary folder, and a client aimed at that server's TCP port; both are shut down
 * after the test. The tests upload random files, download them into new folders, and then check
 * the bytes, names, metadata, listener events and result codes. The static helpers are reused by
 * MitFsHttpClientTest.
 */
package com.mibelor.mitfs.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.mibelor.mitfs.client.bean.MitFsException;
import com.mibelor.mitfs.client.bean.MitFsRequest;
import com.mibelor.mitfs.client.bean.MitFsResponse;
import com.mibelor.mitfs.stub.MitFsStubServer;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MitFsClientTest
{
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	private MitFsStubServer server;
	private MitFsClient client;

	@Before
	public void startServer() throws IOException
	{
		server = startServer(temp);
		client = new MitFsClient("127.0.0.1", server.getTcpPort());
	}

	@After
	public void stopServer() throws IOException
	{
		client.disConnect();
		server.stop();
	}

	static MitFsStubServer startServer(TemporaryFolder temp) throws IOException
	{
		// Port 0 for both TCP and HTTP lets the system pick free ports, which the tests then read
		// through getTcpPort and getHttpPort.
		MitFsStubServer server = new MitFsStubServer(temp.newFolder(), 0, 0);
		server.start();
		return server;
	}

	/** A file of random bytes, bigger than one 128 KiB part when size says so */
	static File randomFile(TemporaryFolder temp, String name, int size) throws IOException
	{
		byte[] data = new byte[size];
		// Seeding Random with the size makes the content repeatable. Two files of the same size
		// get identical bytes. A 300000-byte file is served by the stub as parts of 131072, 131072
		// and 37856 bytes.
		new Random(size).nextBytes(data);
		File file = temp.newFile(name);
		Files.write(file.toPath(), data);
		return file;
	}

	static MitFsRequest downloadBean(String resid, File dir)
	{
		// The sys, tl and term values are fixed, so only the resid and the target folder vary
		// between downloads.
		return MitFsRequest.CreateDownLoadReqBean("sys", "tl1", "term1", resid, dir.getPath());
	}

	static byte[] bytes(File file) throws IOException
	{
		return Files.readAllBytes(file.toPath());
	}

	/** Runs a download on its own thread, so that a download that never ends fails the test */
	static MitFsResponse within30s(Callable<MitFsResponse> download) throws Exception
	{
		ExecutorService thread = Executors.newSingleThreadExecutor();
		try
		{
			// If the download is still running at 30 s, get throws TimeoutException and the test
			// fails. shutdownNow then interrupts the worker thread.
			return thread.submit(download).get(30, TimeUnit.SECONDS);
		} finally
		{
			thread.shutdownNow();
		}
	}

	@Test
	public void connectFailsWhereNothingListens() throws Exception
	{
		// Binding port 0 and closing it at once yields a port that was just free. Connect is
		// therefore expected to be refused and to return false rather than throw.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		assertFalse(new MitFsClient("127.0.0.1", port).Connect());
	}

	@Test
	public void uploadsAndDownloadsOverTcp() throws Exception
	{
		final List<String> events = new ArrayList<>();
		client.setMitFsClientProcessListener(new IMitFsClientProcess()
		{
			public void onConnect()
			{
				events.add("connect");
			}

			public void process(String filename, int total, int current)
			{
				// Only calls where current reaches a nonzero total are recorded. Each finished
				// transfer therefore adds exactly one entry, however many progress calls came
				// before it.
				if (total > 0 && current == total)
					events.add(filename + " " + total);
			}

			public void onDisConnect()
			{
				events.add("disconnect");
			}
		});
		assertTrue(client.Connect());
		File big = randomFile(temp, "big.bin", 300000);
		MitFsRequest up = MitFsRequest.CreateUploadReqBean("sys", "tl1", "term1", "seq1", big);
		// Non-ASCII exdata checks that the value survives the trip through the JSON header and the
		// stub's stored info.
		up.setExdata("备注");
		String bigId = client.upload(up).getResid();
		File small = randomFile(temp, "small.txt", 1000);
		// The extra name argument becomes the stored filename, so the download below arrives as
		// renamed.txt, not small.txt.
		String smallId = client.upload(
				MitFsRequest.CreateUploadReqBean("sys", "tl2", "term2", "seq2", small, "renamed.txt")).getResid();

		File dir = temp.newFolder();
		MitFsResponse got = client.download(downloadBean(bigId, dir));
		assertEquals("00", got.getResultCode());
		assertArrayEquals(bytes(big), bytes(got.getLocalFile()));
		assertEquals("big.bin", got.getLocalFile().getName());
		assertEquals("tl1", got.getTlid());
		assertEquals("term1", got.getTermid());
		assertEquals("seq1", got.getTransSeq());
		assertEquals("备注", got.getExdata());
		got = client.download(downloadBean(smallId, dir));
		assertEquals("00", got.getResultCode());
		assertArrayEquals(bytes(small), bytes(got.getLocalFile()));
		assertEquals("renamed.txt", got.getLocalFile().getName());
		assertEquals("tl2", got.getTlid());

		client.disConnect();
		// The expected order is one connect, the two uploads, the two downloads and one
		// disconnect. Both the upload and the download of the small file are reported under the
		// stored name renamed.txt.
		assertEquals(Arrays.asList("connect", "big.bin 300000", "renamed.txt 1000", "big.bin 300000",
				"renamed.txt 1000", "disconnect"), events);
	}

	@Test
	public void downloadingAgainNumbersTheCopy() throws Exception
	{
		client.Connect();
		String resid = client.upload(MitFsRequest.CreateUploadReqBean("sys", "tl1", "term1", "seq1",
				randomFile(temp, "a.txt", 10))).getResid();
		File dir = temp.newFolder();
		client.download(downloadBean(resid, dir));
		// The second download into the same folder inserts the counter before the extension: a.txt
		// becomes a(2).txt.
		assertEquals("a(2).txt", client.download(downloadBean(resid, dir)).getLocalFile().getName());

		String noDot = client.upload(MitFsRequest.CreateUploadReqBean("sys", "tl1", "term1", "seq1",
				randomFile(temp, "notes", 10))).getResid();
		client.download(downloadBean(noDot, dir));
		// A name without a dot gets the counter at its end. The call runs under within30s so that
		// this case fails rather than stalls if it never ends.
		assertEquals("notes(2)", within30s(() -> client.download(downloadBean(noDot, dir))).getLocalFile().getName());
	}

	@Test
	public void resumesTcpDownloadFromItsPartFile() throws Exception
	{
		client.Connect();
		File big = randomFile(temp, "big.bin", 300000);
		String resid = client.upload(MitFsRequest.CreateUploadReqBean("sys", "tl1", "term1", "seq1", big)).getResid();
		File dir = temp.newFolder();
		// A .fsdownload file holding the first 100000 correct bytes acts as an interrupted
		// download. The client must continue from it and end with the full 300000 bytes.
		Files.write(new File(dir, "big.bin.fsdownload").toPath(), Arrays.copyOf(bytes(big), 100000));
		MitFsResponse got = client.download(downloadBean(resid, dir));
		assertEquals("00", got.getResultCode());
		assertArrayEquals(bytes(big), bytes(got.getLocalFile()));

		File wrong = temp.newFolder();
		// A part file of zeros makes the final MD5 differ. The test expects result 98 and an empty
		// folder, so neither the part file nor a result file may remain.
		Files.write(new File(wrong, "big.bin.fsdownload").toPath(), new byte[100000]);
		assertEquals("98", client.download(downloadBean(resid, wrong)).getResultCode());
		assertEquals(0, wrong.list().length);
	}

	@Test
	public void reportsServerAndLocalErrors() throws Exception
	{
		client.Connect();
		MitFsException unknown = assertThrows(MitFsException.class,
				() -> client.download(downloadBean("nosuchresid", temp.newFolder())));
		// For an unknown resid the stub answers with txcode 99 and an errmsg. The client is
		// expected to throw, with a message beginning "99:".
		assertTrue(unknown.getMessage(), unknown.getMessage().startsWith("99:"));

		File changed = randomFile(temp, "changed.bin", 2000);
		MitFsRequest up = MitFsRequest.CreateUploadReqBean("sys", "tl1", "term1", "seq1", changed);
		// The file is zeroed after the bean is built. The stub replies 99 with "MD5 mismatch" when
		// the uploaded bytes do not hash to the request's filemd5.
		Files.write(changed.toPath(), new byte[2000]);
		MitFsException mismatch = assertThrows(MitFsException.class, () -> client.upload(up));
		assertTrue(mismatch.getMessage(), mismatch.getMessage().startsWith("99:"));

		// This file is never created, and the upload must fail as MitFsException rather than a raw
		// IOException.
		File missing = new File(temp.getRoot(), "missing.bin");
		assertThrows(MitFsException.class, () -> client.upload(
				MitFsRequest.CreateUploadReqBean("sys", "tl1", "term1", "seq1", missing)));
	}
}
