#!/usr/bin/env bash
# Starts the back-office stand-in on this machine and the app under Robolectric, pointed at it.
# Usage: bash build/start.sh [ActivityClass [key=value,...]]   (data folder: target/backoffice)
set -euo pipefail
cd "$(dirname "$0")/.."
port=${PORT:-8080}
data=target/backoffice
mvn -q compile
mkdir -p "$data"
[ -f "$data/database.db" ] || cp src/main/assets/databases/database.db "$data/"
mvn -q exec:java -Dexec.mainClass=backoffice.BackOfficeServer -Dexec.args="$port $data" &
server=$!
trap 'kill $server 2>/dev/null' EXIT
sleep 5
args=(-Dlegendr.backoffice="http://127.0.0.1:$port")
[ $# -ge 1 ] && args+=(-Dlaunch.activity="com.torrarix.legendr.$1")
[ $# -ge 2 ] && args+=(-Dlaunch.extras="$2")
mvn -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false "${args[@]}"
