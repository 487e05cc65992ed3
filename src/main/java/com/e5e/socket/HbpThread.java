/*
 * Every 20 seconds while isRec holds, sends a heartbeat line if connected; a failed send disposes
 * the connection so the next Connect opens a new one.
 */
package com.e5e.socket;

import java.io.IOException;

/** 心跳包：每隔一段时间发送 "hbp" */
public class HbpThread extends Thread {
	private static final int INTERVAL_MS = 20000;

	@Override
	public void run() {
		while(ConnectState.isRec){
			try {
				Thread.sleep(INTERVAL_MS);
			} catch (InterruptedException ex) {
				return;
			}
			if(ConnectState.socketState){
				try {
					ConnectState.Send("hbp");
				} catch (IOException ex) {
					ConnectState.Dispose();
				}
			}
		}
	}
}
