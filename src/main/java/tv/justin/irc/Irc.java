package tv.justin.irc;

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

  String nick, password, channel;

  private static final HashSet ignoredNicks = new HashSet();

  static {
    Collections.addAll(ignoredNicks, new String[] { "acme" });
  }

  public Irc(String channel) {
    super();
    JLog.logObject(this, channel);

    AccountManager accountMgr = AccountManager.getInstance();
    this.nick = accountMgr.getUsername();
    this.password = accountMgr.getPasswordHash();
    this.channel = "#" + channel;
  }

  public Irc$IrcEntry getEntry(int index) {
    JLog.logObject(this, index);
    return (Irc$IrcEntry) entries.get(index);
  }

  public void addListener(Irc$IrcListener listener) {
    JLog.logObject(this, listener);
    listeners.add(listener);
  }

  public int getEntryCount() {
    JLog.logObject(this);
    return entries.size();
  }

  public void connect() {
    JLog.logObject(this);
    TaskHandler.getInstance().executeInBackground(new Irc$ConnectTask(this));
  }

  public void sendMessage(String text) {
    JLog.logObject(this, text);
    TaskHandler.getInstance().executeInBackground(new Irc$MessageTask(this, text));
  }

  public void disconnect() {
    JLog.logObject(this);
    TaskHandler.getInstance().executeInBackground(new Irc$DisconnectTask(this));
  }

  @Override
  public void onDisconnected() {
    JLog.logObject(this);
    connection = null;
    TaskHandler.getInstance().postToMain(new Irc$ConnectionCallback(this, false));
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
    if (!ignoredNicks.contains(user.getNick())) {
      TaskHandler.getInstance().postToMain(new Irc$MessageCallback(this, user.getNick(), msg));
    }
  }

  @Override
  public void onQuit(IRCUser user, String msg) {
    JLog.logObject(this, user, msg);
  }

  @Override
  public void onRegistered() {
    JLog.logObject(this);
    TaskHandler.getInstance().postToMain(new Irc$ConnectionCallback(this, true));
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

}
