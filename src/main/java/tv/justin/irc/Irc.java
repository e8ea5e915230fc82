/*
 * Keeps one chat connection to a channel and the messages received on it. connect, sendMessage and
 * disconnect each hand a task to TaskHandler to run in the background. The connection library's
 * callbacks forward registration, disconnection and channel messages through postToMain, and only
 * those posted callbacks append to entries and notify listeners. ConnectTask and DisconnectTask
 * synchronize on the Irc instance, and connection stays null until connect and join have both
 * returned.
 */
package tv.justin.irc;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

import org.schwering.irc.lib.IRCConnection;
import org.schwering.irc.lib.IRCEventListener;
import org.schwering.irc.lib.IRCModeParser;
import org.schwering.irc.lib.IRCUser;

import tv.justin.account.AccountManager;
import tv.justin.thread.TaskHandler;
import tv.justin.util.JLog;
import tv.justin.util.WeakSet;

public class Irc implements IRCEventListener {

  static final String TAG = JLog.withTag(Irc.class.getSimpleName());

  ArrayList entries = new ArrayList();

  WeakSet listeners = new WeakSet();

  IRCConnection connection;

  /**
   * Nick and password come from the account manager at construction; channel carries the leading
   * "#" that IRC channel names use.
   */
  String nick, password, channel;

  /**
   * Messages from these nicks are dropped in onPrivmsg before they reach entries.
   */
  private static final HashSet ignoredNicks = new HashSet();

  static {
    Collections.addAll(ignoredNicks, "acme");
  }

  public Irc(String channel) {
    JLog.logObject(this, channel);

    AccountManager accountMgr = AccountManager.getInstance();
    this.nick = accountMgr.getUsername();
    this.password = accountMgr.getPasswordHash();
    this.channel = "#" + channel;
  }

  public IrcEntry getEntry(int index) {
    JLog.logObject(this, index);
    // The index must lie between 0 and getEntryCount() - 1, or ArrayList throws.
    return (IrcEntry) entries.get(index);
  }

  public void addListener(IrcListener listener) {
    JLog.logObject(this, listener);
    listeners.add(listener);
  }

  public int getEntryCount() {
    JLog.logObject(this);
    return entries.size();
  }

  public void connect() {
    JLog.logObject(this);
    TaskHandler.getInstance().executeInBackground(new ConnectTask(this));
  }

  public void sendMessage(String text) {
    JLog.logObject(this, text);
    TaskHandler.getInstance().executeInBackground(new MessageTask(this, text));
  }

  public void disconnect() {
    JLog.logObject(this);
    TaskHandler.getInstance().executeInBackground(new DisconnectTask(this));
  }

  @Override
  public void onDisconnected() {
    JLog.logObject(this);
    // Clearing the field lets a later connect build a new connection, since ConnectTask only
    // connects while it is null.
    connection = null;
    TaskHandler.getInstance().postToMain(new ConnectionCallback(this, false));
  }

  @Override
  public void onError(String msg) {
    JLog.logObject(this, msg);
  }

  @Override
  public void onError(int num, String msg) {
    JLog.logObject(this, num, msg);
  }

  @Override
  public void onInvite(String chan, IRCUser user, String passiveNick) {
    JLog.logObject(this, chan, user, passiveNick);
  }

  @Override
  public void onJoin(String chan, IRCUser user) {
    JLog.logObject(this, chan, user);
  }

  @Override
  public void onKick(String chan, IRCUser user, String passiveNick, String msg) {
    JLog.logObject(this, chan, user, passiveNick, msg);
  }

  @Override
  public void onMode(String chan, IRCUser user, IRCModeParser modeParser) {
    JLog.logObject(this, chan, user, modeParser);
  }

  @Override
  public void onMode(IRCUser user, String passiveNick, String mode) {
    JLog.logObject(this, user, passiveNick, mode);
  }

  @Override
  public void onNick(IRCUser user, String newNick) {
    JLog.logObject(this, user, newNick);
  }

  @Override
  public void onNotice(String target, IRCUser user, String msg) {
    JLog.logObject(this, target, user, msg);
  }

  @Override
  public void onPart(String chan, IRCUser user, String msg) {
    JLog.logObject(this, chan, user, msg);
  }

  @Override
  public void onPing(String ping) {
    JLog.logObject(this, ping);
  }

  @Override
  public void onPrivmsg(String target, IRCUser user, String msg) {
    JLog.logObject(this, target, user, msg);
    // Only the sender is checked, not the target, so any private message from a nick that is not
    // ignored gets posted.
    if (!ignoredNicks.contains(user.getNick())) {
      TaskHandler.getInstance().postToMain(new MessageCallback(this, user.getNick(), msg));
    }
  }

  @Override
  public void onQuit(IRCUser user, String msg) {
    JLog.logObject(this, user, msg);
  }

  @Override
  public void onRegistered() {
    JLog.logObject(this);
    // Registration, not the socket connect, is what reports the connection as up to listeners.
    TaskHandler.getInstance().postToMain(new ConnectionCallback(this, true));
  }

  @Override
  public void onReply(int num, String value, String msg) {
    JLog.logObject(this, num, value, msg);
  }

  @Override
  public void onTopic(String chan, IRCUser user, String topic) {
    JLog.logObject(this, chan, user, topic);
  }

  @Override
  public void unknown(String prefix, String command, String middle, String trailing) {
    JLog.logObject(this, prefix, command, middle, trailing);
  }

  static class ConnectTask implements Runnable {
    final Irc irc;

    ConnectTask(Irc irc) {
      this.irc = irc;
    }

    @Override
    public void run() {
      JLog.logObject(this);
      // Holding the Irc lock stops a DisconnectTask from running while the connection is being
      // built. The null check makes repeated connect calls do nothing once a connection exists.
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
            // Assigned only after connect and join succeed, so MessageTask drops any text sent
            // before then.
            irc.connection = connection;
          } catch (IOException e) {
            JLog.logThrowable(TAG, e);
            // Listeners learn of a failed connect through the same callback that reports a
            // disconnect.
            TaskHandler.getInstance().postToMain(new ConnectionCallback(irc, false));
          }
        }
      }
    }
  }

  static class ConnectionCallback implements Runnable {
    final Irc irc;

    private boolean connected;

    ConnectionCallback(Irc irc, boolean connected) {
      this.irc = irc;
      this.connected = connected;
    }

    @Override
    public void run() {
      JLog.logObject(this, connected);
      // The cast lets the for-each loop read the WeakSet's members as listeners.
      for (IrcListener listener : (Iterable<IrcListener>) irc.listeners) {
        listener.onConnectionChanged(irc, connected);
      }
    }
  }

  static class DisconnectTask implements Runnable {
    final Irc irc;

    DisconnectTask(Irc irc) {
      this.irc = irc;
    }

    @Override
    public void run() {
      JLog.logObject(this);
      synchronized (irc) {
        if (irc.connection != null) {
          // The field is not cleared here; onDisconnected does that when the library reports the
          // close.
          irc.connection.close();
        }
      }
    }
  }

  public static class IrcEntry {
    final Irc irc;
    final String sender;
    final String text;

    IrcEntry(Irc irc, String sender, String text) {
      this.irc = irc;
      this.sender = sender;
      this.text = text;
    }
  }

  public interface IrcListener {
    public void onMessage(Irc irc, String nick, String message);

    public void onConnectionChanged(Irc irc, boolean isConnected);
  }

  static class MessageCallback implements Runnable {
    final Irc irc;

    private String sender;
    private String text;

    MessageCallback(Irc irc, String sender, String text) {
      this.irc = irc;
      this.sender = sender;
      this.text = text;
    }

    @Override
    public void run() {
      JLog.logObject(this, sender, text);

      // Appending and notifying in one callback keeps getEntryCount in step with what listeners
      // have been told.
      irc.entries.add(new IrcEntry(irc, sender, text));
      for (IrcListener listener : (Iterable<IrcListener>) irc.listeners) {
        listener.onMessage(irc, sender, text);
      }
    }
  }

  static class MessageTask implements Runnable {
    final Irc irc;

    private String text;

    MessageTask(Irc irc, String text) {
      this.irc = irc;
      this.text = text;
    }

    @Override
    public void run() {
      JLog.logObject(this, text);
      // Reads the field once into a local, so onDisconnected setting it to null cannot slip in
      // between the check and the send.
      IRCConnection connection = irc.connection;
      if (connection != null) {
        connection.doPrivmsg(irc.channel, text);
        // IRC servers do not echo a client's own PRIVMSG back, so the sent text is recorded
        // locally under the user's own nick.
        TaskHandler.getInstance().postToMain(new MessageCallback(irc, irc.nick, text));
      }
    }
  }
}
