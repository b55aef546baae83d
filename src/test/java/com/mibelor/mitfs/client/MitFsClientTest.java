package com.mibelor.mitfs.client;

import static org.junit.Assert.assertFalse;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MitFsClientTest
{
	@Test
	public void connectFailsWhereNothingListens() throws Exception
	{
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		assertFalse(new MitFsClient("127.0.0.1", port).Connect());
	}
}
