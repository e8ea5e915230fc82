#!/usr/bin/env bash
# The start command: runs the video-site replacement (stubs/server) and the chat server (ngircd),
# launches the app under Robolectric (stubs/start/AppStart.java), prints each screen it shows,
# then stops what it started.
# Usage: stubs/start.sh [launch URI, e.g. streaming.example://registration/successful/NAME]
set -u
cd "$(dirname "$0")/.."
port=${VIDEOSITE_PORT:-8642}
java stubs/server/VideoSite.java "$port" >/dev/null & site=$!
irc=
if ! (exec 3<>/dev/tcp/127.0.0.1/6667) 2>/dev/null; then
	ngircd -n -f "$PWD/stubs/ngircd.conf" >/dev/null 2>&1 & irc=$!
fi
trap 'kill $site $irc 2>/dev/null' EXIT
for i in $(seq 100); do (exec 3<>/dev/tcp/127.0.0.1/"$port") 2>/dev/null && break; sleep 0.2; done
mvn -B -ntp -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false \
	-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$port" -Dstart.uri="${1:-}"
