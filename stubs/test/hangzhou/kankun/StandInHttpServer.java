package hangzhou.kankun;

import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the update server and the other web servers that the code names, which can't be
 * had here: HTTP on loopback port 8081 serving the bytes that the test or the run gives at each
 * path, and 404 elsewhere.
 */
public class StandInHttpServer implements Closeable {
	final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private final HttpServer server;

	public StandInHttpServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8081), 0);
		server.start();
	}

	/**
	 * Any request method gets the same body; HttpServer throws if one path is registered twice.
	 */
	public StandInHttpServer serve(final String path, final byte[] body) {
		server.createContext(path, exchange -> {
			requests.add(path);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		return this;
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
