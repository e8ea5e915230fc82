package tv.justin.irc;

import org.schwering.irc.lib.IRCConnection;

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
    IRCConnection connection = irc.connection;
    if (connection != null) {
      connection.doPrivmsg(irc.channel, text);
      TaskHandler.getInstance().postToMain(new Irc$MessageCallback(irc, irc.nick, text));
    }
  }
}
