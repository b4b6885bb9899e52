#!/usr/bin/env bash
# Starts IMHere as a user runs it: builds it, starts the stand-ins of stubs/ (the servers' stand-in, BlueCove's
# Bluetooth emulator and the Bluetooth GPS), opens the MIDlet in MicroEmulator's window with the JVM's HTTP proxy
# pointing every host the code names at the stand-in server, and ends what it started when the window closes.
#   ./run.sh              the first user's window (its record stores in ~/.imhere/user1)
#   ./run.sh --user bob   another user's window with its own record stores, using the stand-ins already running
# Steer the GPS while it runs: echo "52.37 4.89" > target/run/gps.in   (also "nofix" and "fix")
set -euo pipefail
cd "$(dirname "$0")"
user=user1
[ "${1:-}" = "--user" ] && user="${2:?a name after --user}"
run=target/run
first=false
[ -f "$run/port" ] || first=true
if $first; then
    mvn -q -B -ntp -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
fi
cp="target/classes:$(cat target/classpath.txt)"
bt_cp="target/classes:$(tr ':' '\n' < target/classpath.txt | grep bluecove | paste -sd:)"
pids=()
cleanup() {
    for ((i = ${#pids[@]} - 1; i >= 0; i--)); do kill "${pids[i]}" 2>/dev/null || true; sleep 1; kill -9 "${pids[i]}" 2>/dev/null || true; done
    if $first; then rm -rf "$run"; fi
}
trap cleanup EXIT
if $first; then
    mkdir -p "$run"
    java -Djava.awt.headless=true -cp "$cp" stubs.BridgeServer 0 stubs/data outbox > "$run/server.log" 2>&1 &
    pids+=($!)
    bt_port=$(python3 -c 'import socket; s=socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])')
    java -cp "$bt_cp" com.intel.bluetooth.emu.EmuServer --port "$bt_port" > "$run/bluetooth.log" 2>&1 &
    pids+=($!)
    sleep 2
    mkfifo "$run/gps.in"
    java -Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryHost=localhost -Dbluecove.emu.rmiRegistryPort="$bt_port" \
        -cp "$bt_cp" stubs.GpsDevice 40.7580 -73.9855 < "$run/gps.in" > "$run/gps.log" 2>&1 &
    pids+=($!)
    exec 3<>"$run/gps.in"
    until grep -q '^port ' "$run/server.log"; do sleep 0.2; done
    echo "$bt_port" > "$run/bluetooth.port"
    sed -n 's/^port //p' "$run/server.log" > "$run/port"
fi
port=$(cat "$run/port")
echo "stand-in server on 127.0.0.1:$port (mail outbox: outbox/); Bluetooth emulator on port $(cat "$run/bluetooth.port")"
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$port" \
    -Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryHost=localhost -Dbluecove.emu.rmiRegistryPort="$(cat "$run/bluetooth.port")" \
    -Dmicroedition.location.version=1.0 -Dimhere.location=40.7614,-73.9776 \
    -Duser.home="$HOME/.imhere/$user" -cp "$cp" org.microemu.app.Main com.funrungames.eMSNLite.Main.MSN
