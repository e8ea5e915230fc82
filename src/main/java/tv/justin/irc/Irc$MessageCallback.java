package tv.justin.irc;

import tv.justin.util.JLog;

class Irc$MessageCallback implements Runnable {
  final Irc irc;

  private String sender;
  private String text;

  Irc$MessageCallback(Irc irc, String sender, String text) {
    super();
    this.irc = irc;
    this.sender = sender;
    this.text = text;
  }

  @Override
  public void run() {
    JLog.logObject(this, sender, text);

    irc.entries.add(new Irc$IrcEntry(irc, sender, text));
    for (Irc$IrcListener listener : (Iterable<Irc$IrcListener>) irc.listeners) {
      listener.onMessage(irc, sender, text);
    }
  }
}
