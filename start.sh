#!/usr/bin/env bash
# Builds if needed, starts the search server's stand-in (stubs/) in the background, opens
# EnterMIDlet in MicroEmulator's window pointed at it, and stops the stand-in when the window closes.
set -eu
cd "$(dirname "$0")"
port=${PORT:-8088}
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
java stubs/SearchServer.java "$port" &
server=$!
trap 'kill "$server"' EXIT
java -Dhttp.proxyHost=localhost -Dhttp.proxyPort="$port" -cp "target/classes:$(cat target/classpath.txt)" \
    org.microemu.app.Main com.melsazo.j2me.EnterMIDlet
