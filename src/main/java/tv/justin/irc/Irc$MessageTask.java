package tv.justin.irc;

import tv.justin.thread.TaskHandler;
import tv.justin.util.JLog;

class Irc$MessageTask implements Runnable {
  final Irc irc;

  private String text;

  Irc$MessageTask(Irc irc, String text) {
    super();
    this.irc = irc;
    this.text = text;
  }

  @Override
  public void run() {
    JLog.logObject(this, text);
    if (irc.connection != null) {
      irc.connection.doPrivmsg(irc.channel, text);
      TaskHandler.getInstance().postToMain(new Irc$MessageCallback(irc, irc.nick, text));
    }
  }
}
