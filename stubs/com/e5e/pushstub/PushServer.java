// Stand-in for the site's push server, which can't be had here: takes "login|<uid>|<user>" (a second login of a uid
// sends "2|" to the earlier one) and sends each stdin line "<uid>|<what>|<text>" to that uid as "<what>|<text>".
package com.e5e.pushstub;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PushServer implements Closeable {
	private final ServerSocket server;
	private final Map<String, Socket> logins = new ConcurrentHashMap<>();

	public PushServer(int port) throws IOException {
		server = new ServerSocket(port);
		new Thread(() -> {
			try {
				while (true) {
					Socket client = server.accept();
					new Thread(() -> serve(client)).start();
				}
			} catch (IOException closed) {
				// the server was closed
			}
		}).start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	private void serve(Socket client) {
		try (Socket s = client) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			for (String line; (line = in.readLine()) != null; ) {
				String[] login = line.split("\\|", 3);
				if (login.length == 3 && login[0].equals("login")) {
					System.out.println("login " + login[1] + " (" + login[2] + ")");
					Socket earlier = logins.put(login[1], s);
					if (earlier != null) {
						write(login[1], earlier, "2|");
					}
				}
			}
		} catch (IOException dropped) {
			// the client went away
		}
		logins.values().remove(client);
	}

	public boolean hasLogin(String uid) {
		return logins.containsKey(uid);
	}

	/** Sends "<uid>|<what>|<text>" to uid as "<what>|<text>"; false when uid is not logged in. */
	public boolean send(String line) {
		String[] parts = line.split("\\|", 2);
		Socket client = parts.length == 2 ? logins.get(parts[0]) : null;
		return client != null && write(parts[0], client, parts[1]);
	}

	private synchronized boolean write(String uid, Socket client, String message) {
		try {
			client.getOutputStream().write((message + "\n").getBytes(StandardCharsets.UTF_8));
			System.out.println("sent to " + uid + ": " + message);
			return true;
		} catch (IOException ex) {
			return false;
		}
	}

	/** Drops uid's connection, as a failing link would. */
	public void drop(String uid) throws IOException {
		logins.remove(uid).close();
	}

	@Override
	public void close() throws IOException {
		server.close();
		for (Socket client : logins.values()) {
			client.close();
		}
	}

	public static void main(String[] args) throws IOException {
		PushServer server = new PushServer(args.length > 0 ? Integer.parseInt(args[0]) : 8888);
		BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = stdin.readLine()) != null; ) {
			server.send(line.trim());
		}
		server.close();
	}
}
