package tv.justin.irc;

public interface Irc$IrcListener {
  public void onMessage(Irc irc, String nick, String message);

  public void onConnectionChanged(Irc irc, boolean isConnected);
}
