/*
 * Keeps one push-server connection as static state shared by the heartbeat, receiving and
 * reconnecting threads. Connect opens the socket with a five-second timeout and sends a login line
 * from the current uid and user. Send writes newline-terminated lines. Dispose closes and clears
 * everything, so the next Connect starts afresh. isRec keeps the three thread loops running.
 */
package com.e5e.socket;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;

/** 推送服务器连接的共享状态：地址取系统属性 push.host、push.port，默认为站点主机 */
public class ConnectState {
	public static volatile boolean socketState = false;
	public static volatile boolean isRec = false;
	public static String uid = "";
	public static String user = "";
	private static Socket socket = null;
	private static BufferedReader reader = null;
	private static Writer writer = null;

	//连接并登录
	static synchronized void Connect() throws IOException {
		// Returning early lets the reconnect thread call this on every pass without opening a
		// second socket.
		if(socketState){
			return;
		}
		socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(System.getProperty("push.host", "app.webapp.example"), Integer.getInteger("push.port", 8888)), 5000);
			reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			writer = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
			socketState = true;
			Send("login|" + uid + "|" + user);
		} catch (IOException ex) {
			Dispose();
			throw ex;
		}
	}

	static synchronized void Send(String line) throws IOException {
		if(writer == null){
			throw new IOException("not connected");
		}
		writer.write(line + "\n");
		writer.flush();
	}

	static BufferedReader Reader() {
		return reader;
	}

	//断开连接
	public static synchronized void Dispose() {
		socketState = false;
		try {
			if(socket != null){
				socket.close();
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		socket = null;
		reader = null;
		writer = null;
	}
}
