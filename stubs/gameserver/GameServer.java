package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the game's own server, on this machine: it logs each request with its query and
 * answers the order-id, pay callback, IMEI and machine-code requests with what the client reads.
 */
public class GameServer implements HttpHandler {
	/** Each request as "path?query", in the order it came. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private final AtomicLong nextOrder = new AtomicLong(System.currentTimeMillis());
	private final HttpServer server;

	public GameServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String request = path + "?" + exchange.getRequestURI().getRawQuery();
		requests.add(request);
		System.out.println("GameServer " + exchange.getRequestMethod() + " " + request);

		String body = "{\"status\":0,\"msg\":\"not found\"}";
		int code = 200;
		if (path.equals("/client/getcpid")) {
			body = "{\"status\":1,\"data\":{\"orderid\":\"CP" + nextOrder.incrementAndGet() + "\"}}";
		} else if (path.equals("/pay") || path.equals("/machinecode")) {
			body = "{\"status\":1}";
		} else if (path.equals("/imei")) {
			body = "{\"state\":1}";
		} else {
			code = 404;
		}
		byte[] bytes = body.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(code, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
