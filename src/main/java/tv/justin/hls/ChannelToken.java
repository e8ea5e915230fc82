/*
 * Immutable value holding a channel name, its access token and the token's signature. The
 * constructor rejects null or empty values for any of the three, so equals and hashCode can
 * dereference every field directly. HlsChannel caches one instance and passes it to
 * HlsPlaylistCall.
 */
package tv.justin.hls;

import tv.justin.error.Errors;
import tv.justin.util.Tested;

/**
 * Container for a channel token data.
 */
@Tested
public class ChannelToken
{
    /**
     * The name of the live channel.
     */
    public final String channel;

    /**
     * The actual token.
     */
    public final String token;

    /**
     * The signature to the token.
     */
    public final String signature;

    public ChannelToken(String channelName, String tokenData, String sig)
    {
        channel = channelName;
        token = tokenData;
        signature = sig;
        // Runs after all three assignments because it checks the fields. It checks in the order
        // channel, token, signature, and the first failure sets the message; an empty token gives
        // "Invalid token: ".
        validate();
    }

    private void validate()
    {
        if ((channel == null) || (channel.length() == 0))
        {
            Errors.throwInvalidArgument("channel", channel);
        }
        if ((token == null) || (token.length() == 0))
        {
            Errors.throwInvalidArgument("token", token);
        }
        if ((signature == null) || (signature.length() == 0))
        {
            Errors.throwInvalidArgument("signature", signature);
        }
    }

    @Override
    public boolean equals(Object object)
    {
        boolean result;

        if (object == this)
        {
            result = true;
        }
        else if (!(object instanceof ChannelToken))
        {
            result = false;
        }
        else
        {
            ChannelToken t = (ChannelToken) object;
            // No null checks are needed here, since construction has already failed for any null
            // field.
            result =
                (channel.equals(t.channel)) &&
                (token.equals(t.token)) &&
                (signature.equals(t.signature));
        }

        return result;
    }

    @Override
    public int hashCode()
    {
        // Combines the fields in the same order equals compares them, so equal tokens produce
        // equal hashes.
        int result = 17;
        result = 31 * result + channel.hashCode();
        result = 31 * result + token.hashCode();
        result = 31 * result + signature.hashCode();
        return result;
    }

}
