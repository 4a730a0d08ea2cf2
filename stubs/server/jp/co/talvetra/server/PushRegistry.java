/*
 * Stand-in server part, filled in by its issue. Part of StandInServer.
 */
package jp.co.talvetra.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

final class PushRegistry implements HttpHandler {
	@Override
	public void handle(HttpExchange ex) throws IOException {
		StandInServer.record(ex);
		StandInServer.json(ex, 404, "error", "not found");
	}
}
