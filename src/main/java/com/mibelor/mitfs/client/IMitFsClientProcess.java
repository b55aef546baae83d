/*
 * Callbacks the clients fire on connect, on each progress step, and on disconnect.
 */
package com.mibelor.mitfs.client;

public interface IMitFsClientProcess {
	public void onConnect();
	public void process(String filename,int total,int current);
	public void onDisConnect();
}
