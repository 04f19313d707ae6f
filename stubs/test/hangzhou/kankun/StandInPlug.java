package hangzhou.kankun;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Stand-in for the plug, a device that can't be had here, and for the server on port 45398 that
 * relays to it: a UDP server on loopback that reads and writes through WifiJniC. A request for
 * open or close gets a fresh confirm#code; the request that carries that code switches the plug.
 * A wrong password gets "retry". It prints each command it carries out. Replies that a test puts
 * in replies are sent first, one for each request.
 */
public class StandInPlug implements Closeable {
	final String mac;
	final String password;
	final List<String> commands = Collections.synchronizedList(new ArrayList<String>());
	final Queue<String> replies = new ConcurrentLinkedQueue<String>();
	private final DatagramSocket plugSocket;
	private final DatagramSocket serverSocket;
	private final WifiJniC jnic = new WifiJniC();
	private final Random random = new Random();
	private String pending;
	private String code;

	public StandInPlug(String mac, String password) throws IOException {
		this.mac = mac;
		this.password = password;
		plugSocket = serve(new DatagramSocket(0, InetAddress.getLoopbackAddress()));
		serverSocket = serve(new DatagramSocket(45398, InetAddress.getLoopbackAddress()));
	}

	int port() {
		return plugSocket.getLocalPort();
	}

	private DatagramSocket serve(final DatagramSocket socket) {
		new Thread(() -> {
			byte[] buf = new byte[1024];
			try {
				while (true) {
					DatagramPacket packet = new DatagramPacket(buf, buf.length);
					socket.receive(packet);
					String reply = answer(jnic.decode(buf, packet.getLength()).split("%"));
					byte[] out = jnic.encode(reply, reply.length());
					socket.send(new DatagramPacket(out, out.length, packet.getSocketAddress()));
				}
			} catch (IOException closed) {
			}
		}).start();
		return socket;
	}

	/**
	 * Queued replies go out before any check and never touch pending or code. Both sockets share
	 * pending and code, so a code given on one path confirms on the other, and a newer open or
	 * close replaces an unconfirmed one.
	 */
	private synchronized String answer(String[] request) {
		if (!replies.isEmpty()) {
			return replies.poll();
		}
		String state;
		if (!request[1].equals(mac) || !request[2].equals(password)) {
			state = "retry";
		} else if (request[3].equals("confirm#" + code)) {
			state = pending;
			code = null;
			commands.add(request[0] + " " + state);
			System.out.println("plug " + mac + ": " + request[0] + " " + state);
		} else if (request[3].equals("open") || request[3].equals("close")) {
			pending = request[3];
			code = String.valueOf(random.nextInt(1000000));
			state = "confirm#" + code;
		} else {
			state = "confirm#failed";
		}
		return request[0].replace("phone", "device") + "%" + mac + "%" + password + "%" + state + "%rack";
	}

	@Override
	public void close() {
		plugSocket.close();
		serverSocket.close();
	}
}
