package tv.justin.irc;

public class Irc$IrcEntry {
  final Irc irc;
  final String sender;
  final String text;

  Irc$IrcEntry(Irc irc, String sender, String text) {
    super();
    this.irc = irc;
    this.sender = sender;
    this.text = text;
  }
}
