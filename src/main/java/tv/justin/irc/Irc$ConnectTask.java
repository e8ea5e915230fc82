package tv.justin.irc;

import java.io.IOException;

import org.schwering.irc.lib.IRCConnection;

import tv.justin.thread.TaskHandler;
import tv.justin.util.JLog;

class Irc$ConnectTask implements Runnable {
  final Irc irc;

  Irc$ConnectTask(Irc irc) {
    super();
    this.irc = irc;
  }

  @Override
  public void run() {
    JLog.logObject(this);
    synchronized (irc) {
      if (irc.connection == null) {
        try {
          IRCConnection connection = new IRCConnection("irc.acme.example", new int[] { 6667 },
              irc.password, irc.nick, irc.nick, irc.nick);
          connection.addIRCEventListener(irc);
          connection.setColors(false);
          connection.setPong(true);
          connection.connect();
          connection.doJoin(irc.channel);
          irc.connection = connection;
        } catch (IOException e) {
          JLog.logThrowable(Irc.TAG, e);
          TaskHandler.getInstance().postToMain(new Irc$ConnectionCallback(irc, false));
        }
      }
    }
  }
}
