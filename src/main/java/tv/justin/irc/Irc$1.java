package tv.justin.irc;

class Irc$1 {}
