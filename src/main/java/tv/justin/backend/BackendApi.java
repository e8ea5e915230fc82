/*
 * Builds the backend endpoint URLs once, in the static initializer, by joining fixed host prefixes
 * with API paths. Several results are String.format templates whose %s slots callers fill in, such
 * as the channel name or the token values.
 */
package tv.justin.backend;

public class BackendApi {
	public static final String CATEGORY_LIST;
	public static final String LOGIN;

	public static final String CHANNEL_ACCESS_TOKEN;
	public static final String HLS_PLAYLIST;

	public static final String FAN_CREATE; // format with login
	public static final String FAN_DESTROY; // format with login

	private static String justinApiUrl(String path) {
		return "http://api.videosite.example/api/" + path;
	}

	private static String justinSecureApiUrl(String path) {
		return "https://api.videosite.example/api/" + path;
	}

	private static String twitchApiUrl(String path) {
		return "http://api.gamesite.example/api/" + path;
	}

	private static String usherUrl(String path) {
		return "http://usher.videosite.example/api/" + path;
	}

	public enum Expiration {
		Immediate, Short, Long,
	}

	static {
		/* content */
		CATEGORY_LIST = justinApiUrl("category/list.json");

		/* user/login */
		LOGIN = justinApiUrl("user/login.json");

		/* playback */
		CHANNEL_ACCESS_TOKEN = twitchApiUrl("channels/%s/access_token");
		// Takes three %s values in order: channel name, signature, then token.
		HLS_PLAYLIST = usherUrl("channel/hls/%s.m3u8?sig=%s&token=%s");

		FAN_CREATE = justinApiUrl("fan/create/%s.json");
		FAN_DESTROY = justinApiUrl("fan/destroy/%s.json");
	}
}
