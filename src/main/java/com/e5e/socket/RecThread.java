/*
 * Reads server lines while isRec holds and posts each to the handler, with the number before the
 * first bar as what and the rest as the object. End of stream or a read error disposes the
 * connection.
 */
package com.e5e.socket;

import java.io.BufferedReader;
import java.io.IOException;

import android.os.Handler;

/** 消息接收：服务器每行 "<what>|<text>" 交给 handler */
public class RecThread extends Thread {
	private final Handler handler;

	public RecThread(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void run() {
		while(ConnectState.isRec){
			BufferedReader reader = ConnectState.Reader();
			if(reader == null){
				try {
					Thread.sleep(100);
				} catch (InterruptedException ex) {
					return;
				}
				continue;
			}
			try {
				String line = reader.readLine();
				if(line == null){
					throw new IOException("closed by the server");
				}
				int sep = line.indexOf('|');
				// For 3|hello, what is 3 and the text is hello; a line with no bar, or one
				// starting with a bar, is skipped.
				if(sep > 0){
					handler.obtainMessage(Integer.parseInt(line.substring(0, sep)), line.substring(sep + 1)).sendToTarget();
				}
			} catch (IOException ex) {
				ConnectState.Dispose();
			} catch (NumberFormatException ex) {
				ex.printStackTrace();
			}
		}
	}
}
