/*
 * While isRec holds, calls Connect every three seconds and logs failures; Connect does nothing
 * while connected, so only dropped links reopen.
 */
package com.e5e.socket;

/** 断线重连：未连接时立即连接，之后每隔几秒再试 */
public class ReconnThread extends Thread {
	private static final int RETRY_MS = 3000;

	@Override
	public void run() {
		while(ConnectState.isRec){
			try {
				ConnectState.Connect();
			} catch (Exception ex) {
				System.err.println("push connect: " + ex);
			}
			try {
				Thread.sleep(RETRY_MS);
			} catch (InterruptedException ex) {
				return;
			}
		}
	}
}
