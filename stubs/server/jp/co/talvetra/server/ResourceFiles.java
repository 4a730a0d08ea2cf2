/*
 * Stand-in server, the resources under /resource/: the list that core/ResourceDownloader reads
 * (a JSON array of id, type 0 for music or 1 for a sound effect, and url) and its files, tiny
 * real WAV sounds made here (8 kHz, 8 bit, mono tones). Part of StandInServer.
 */
package jp.co.talvetra.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ResourceFiles implements HttpHandler {
	/** One listed resource. */
	public static final class Resource {
		public final String id;
		public final int type;
		public final String name;
		public final byte[] bytes;

		Resource(String id, int type, String name, byte[] bytes) {
			this.id = id;
			this.type = type;
			this.name = name;
			this.bytes = bytes;
		}
	}

	/** id → resource, in list order */
	public static final Map<String, Resource> resources = new LinkedHashMap<String, Resource>();
	/** File names the server answers 404 for, though the list names them (for the tests). */
	public static final Set<String> missing = ConcurrentHashMap.newKeySet();

	static {
		add("bgm-title", 0, "bgm_title.wav", wav(440, 2000));
		add("bgm-battle", 0, "bgm_battle.wav", wav(330, 2400));
		add("9003-017-B", 1, "se_9003_017_b.wav", wav(880, 400));
	}

	private static void add(String id, int type, String name, byte[] bytes) {
		resources.put(id, new Resource(id, type, name, bytes));
	}

	/** A WAV file (RIFF, PCM, 8000 Hz, 8 bit, mono) of a sine tone of the given samples. */
	static byte[] wav(int hz, int samples) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes("RIFF".getBytes());
		le(out, 36 + samples, 4);
		out.writeBytes("WAVEfmt ".getBytes());
		le(out, 16, 4);
		le(out, 1, 2); // PCM
		le(out, 1, 2); // mono
		le(out, 8000, 4);
		le(out, 8000, 4); // bytes per second
		le(out, 1, 2); // block align
		le(out, 8, 2); // bits per sample
		out.writeBytes("data".getBytes());
		le(out, samples, 4);
		for (int i = 0; i < samples; i++) {
			out.write(128 + (int) Math.round(100 * Math.sin(2 * Math.PI * hz * i / 8000.0)));
		}
		return out.toByteArray();
	}

	private static void le(ByteArrayOutputStream out, int value, int bytes) {
		for (int i = 0; i < bytes; i++) {
			out.write((value >> (8 * i)) & 0xff);
		}
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		StandInServer.record(ex);
		String path = ex.getRequestURI().getPath();
		if (path.equals("/resource/list")) {
			List<String> items = new ArrayList<String>();
			for (Resource r : resources.values()) {
				items.add(StandInServer.object("id", r.id, "type", String.valueOf(r.type),
						"url", "http://localhost:" + StandInServer.PORT + "/resource/files/" + r.name));
			}
			StandInServer.send(ex, 200, "application/json; charset=UTF-8", StandInServer.array(items));
			return;
		}
		for (Resource r : resources.values()) {
			if (path.equals("/resource/files/" + r.name) && !missing.contains(r.name)) {
				StandInServer.send(ex, 200, "audio/wav", r.bytes);
				return;
			}
		}
		StandInServer.json(ex, 404, "error", "not found");
	}
}
