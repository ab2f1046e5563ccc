#!/usr/bin/env bash
# Builds the game and starts it in MicroEmulator's window. The stand-in subscription server
# (stubs/SubscriptionServer.java) runs on this machine for as long as the window is open, and the
# emulator reaches it through its HTTP proxy setting.
set -e
cd "$(dirname "$0")"
mvn -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
port=${SUBSCRIPTION_PORT:-8080}
java -cp target/animal-stubs.jar SubscriptionServer "$port" &
server=$!
trap 'kill $server' EXIT
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$port" \
  -cp "$(cat target/classpath.txt):target/animal.jar:target/animal-stubs.jar" \
  org.microemu.app.Main --appclassloader relaxed Animal --propertiesjad target/classes/META-INF/MANIFEST.MF
