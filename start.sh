#!/usr/bin/env bash
# Starts PicoFinance as a user runs it: builds it, starts the proxy stand-in
# (stubs/proxy) on a free local port, and runs the MIDlet in MicroEmulator's
# window with a JAD that points it at the stand-in. Without a display: xvfb-run ./start.sh
set -e
cd "$(dirname "$0")"
mvn -B -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP=target/classes:target/test-classes:$(cat target/classpath.txt)
rm -f target/proxy.port
java -cp "$CP" picoproxy.PicoProxy 0 stubs/data > target/proxy.port &
PROXY=$!
trap 'kill $PROXY' EXIT
while [ ! -s target/proxy.port ]; do sleep 0.2; done
echo "PicoFinance-Server: http://127.0.0.1:$(cat target/proxy.port)" > target/PicoFinance.jad
java -cp "$CP" org.microemu.app.Main --appclassloader system com.weldatec.picofinance.PicoFinance \
	--propertiesjad target/PicoFinance.jad "$@"
