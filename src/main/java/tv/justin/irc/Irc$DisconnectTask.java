package tv.justin.irc;

import tv.justin.util.JLog;

class Irc$DisconnectTask implements Runnable {
  final Irc irc;

  Irc$DisconnectTask(Irc irc) {
    super();
    this.irc = irc;
  }

  @Override
  public void run() {
    JLog.logObject(this);
    synchronized (irc) {
      if (irc.connection != null) {
        irc.connection.close();
      }
    }
  }
}
