/*
 * Static helpers that reach into a MamaServer's store and its override fields, letting tests check
 * which devices are registered, and to whom, or force a canned answer or a 503 for every request,
 * none of which the app's endpoints expose.
 */
package cn.lorrelix.mama.server;

/** What the tests read of (or set on) the replacement server that no endpoint of the app shows. */
public class ServerState {
	public static boolean deviceRegistered(MamaServer server, String deviceToken) {
		return server.store.devices.containsKey(deviceToken);
	}

	/** The uid of the account a device token was last registered with ("" for a visitor). */
	public static String deviceUser(MamaServer server, String deviceToken) {
		Store.User u = server.store.devices.get(deviceToken);
		// A token that was never registered also yields "", so pair this with deviceRegistered to
		// tell that case apart.
		return u == null ? "" : String.valueOf(u.uid);
	}

	/** Makes the server answer the next request to path with text instead of its own answer. */
	public static void answerOnce(MamaServer server, String path, String text) {
		server.cannedAnswer = text;
		server.cannedPath = path;
	}

	/** Makes the server answer every request 503 (down) or serve again. */
	public static void setDown(MamaServer server, boolean down) {
		server.down = down;
	}
}
