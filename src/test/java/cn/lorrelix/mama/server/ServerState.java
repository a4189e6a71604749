package cn.lorrelix.mama.server;

/** What the tests read of the replacement server's state that no endpoint of the app shows. */
public class ServerState {
	public static boolean deviceRegistered(MamaServer server, String deviceToken) {
		return server.store.devices.containsKey(deviceToken);
	}
}
