/*
 * Fetches the HLS master playlist for a channel using a previously obtained ChannelToken and
 * parses it into an HlsPlaylist. Non-200 or bodiless responses raise InvalidHttpResponseError. M3U
 * syntax errors are rethrown as M3uParseError, which carries the playlist text.
 */
package tv.justin.backend.call;

import android.util.Log;

import java.net.HttpURLConnection;
import java.util.Locale;

import tv.justin.backend.BackendApi;
import tv.justin.backend.BackendCall;
import tv.justin.backend.http.HttpRequest;
import tv.justin.backend.http.HttpResponse;
import tv.justin.error.Errors;
import tv.justin.error.InvalidHttpResponseError;
import tv.justin.error.M3uParseError;
import tv.justin.hls.ChannelToken;
import tv.justin.hls.HlsPlaylist;
import tv.justin.m3u.M3UParseError;

public class HlsPlaylistCall extends BackendCall {
	private final ChannelToken token;
	private final String channelName;

	/**
	 * Returns null only for a null body. Calls that come through parsePlaylistResponse never reach
	 * that case, because it rejects null bodies first.
	 */
	private HlsPlaylist parsePlaylist(byte[] playlist) {
		if (playlist != null) {
			final String playlistString = new String(playlist);
			try {
				return new HlsPlaylist(playlistString);
			} catch (M3UParseError e) {
				Log.d("JTV-Backend", e.getMessage());
				throw new M3uParseError(playlistString, e);
			}
		}
		return null;
	}

	private void checkChannelName(String channelName) {
		if (channelName == null || channelName.length() == 0) {
			Errors.throwInvalidChannelName(channelName);
		}
	}

	private void checkToken(ChannelToken t) {
		if (t == null) {
			Errors.throwInvalidToken(null);
		}
	}

	public HlsPlaylistCall(String channelName, ChannelToken token) {
		checkChannelName(channelName);
		checkToken(token);
		// The checks run first, so a null or empty name reaches the Errors helper before
		// toLowerCase could dereference it.
		this.channelName = channelName.toLowerCase(Locale.US);
		this.token = token;
	}

	@Override
	protected Object parseResponse(HttpResponse response) {
		return parsePlaylistResponse(response);
	}

	@Override
	protected HttpRequest createRequest() {
		HttpRequest.Builder b = HttpRequest.builder();
		// Signature and token fill the template in that order, after the channel name. The token
		// is expected to be URL-encoded already, as ChannelTokenCall produces it.
		b.setUrl(String.format(BackendApi.HLS_PLAYLIST, this.channelName, this.token.signature, this.token.token));
		return b.build();
	}

	protected HlsPlaylist parsePlaylistResponse(HttpResponse response) {
		if (response.responseCode != HttpURLConnection.HTTP_OK || response.body == null) {
			throw new InvalidHttpResponseError(
				String.format(BackendApi.HLS_PLAYLIST, this.channelName, this.token.signature, this.token.token), response);
		}

		return parsePlaylist(response.body);
	}

}
