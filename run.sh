#!/usr/bin/env bash
# Starts IMHere as a user runs it: builds it, starts the stand-ins of stubs/ (the servers' stand-in), opens the
# MIDlet in MicroEmulator's window with the JVM's HTTP proxy pointing every host the code names at the stand-in,
# and ends what it started when the window closes.
#   ./run.sh              the first user's window (record stores of emulator id "user1")
#   ./run.sh --user bob   another user's window with its own record stores, using the stand-ins already running
set -euo pipefail
cd "$(dirname "$0")"
user=user1
[ "${1:-}" = "--user" ] && user="${2:?a name after --user}"
run=target/run
if [ "$user" = user1 ] || [ ! -f "$run/port" ]; then
    mvn -q -B -ntp -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
fi
cp="target/classes:$(cat target/classpath.txt)"
pids=()
cleanup() { for p in "${pids[@]}"; do kill "$p" 2>/dev/null || true; done; [ "$user" = user1 ] && rm -rf "$run"; }
trap cleanup EXIT
mkdir -p "$run"
if [ ! -f "$run/port" ]; then
    java -Djava.awt.headless=true -cp "$cp" stubs.BridgeServer 0 stubs/data outbox > "$run/server.log" 2>&1 &
    pids+=($!)
    until grep -q '^port ' "$run/server.log"; do sleep 0.2; done
    sed -n 's/^port //p' "$run/server.log" > "$run/port"
fi
port=$(cat "$run/port")
echo "stand-in server on 127.0.0.1:$port (mail outbox: outbox/)"
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$port" \
    -cp "$cp" org.microemu.app.Main --id "$user" com.funrungames.eMSNLite.Main.MSN
