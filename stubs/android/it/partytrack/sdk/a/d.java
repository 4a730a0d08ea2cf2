// Stand-in for the Partytrack ad-tracking SDK's shared state: the parameters it is given and a
// record of the events its workers (k) ran. Nothing is sent.
package it.partytrack.sdk.a;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class d {
	/** Tracking on/off. */
	public static boolean n = true;
	/** Identifiers (advertiser_id). */
	public static final Map<String, String> q = Collections.synchronizedMap(new HashMap<String, String>());
	/** Parameters. */
	public static final Map<String, String> r = Collections.synchronizedMap(new HashMap<String, String>());

	private static final List<String> events = new ArrayList<String>();

	static synchronized void record(String event) {
		events.add(event);
	}

	/** The events recorded so far, oldest first. */
	public static synchronized List<String> events() {
		return new ArrayList<String>(events);
	}

	public static synchronized void clear() {
		events.clear();
		q.clear();
		r.clear();
		n = true;
	}
}
