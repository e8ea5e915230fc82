package tv.justin.irc;

import tv.justin.util.JLog;

class Irc$ConnectionCallback implements Runnable {
  final Irc irc;

  private boolean connected;

  Irc$ConnectionCallback(Irc irc, boolean connected) {
    super();
    this.irc = irc;
    this.connected = connected;
  }

  @Override
  public void run() {
    JLog.logObject(this, connected);
    for (Irc$IrcListener listener : (Iterable<Irc$IrcListener>) irc.listeners) {
      listener.onConnectionChanged(irc, connected);
    }
  }
}
