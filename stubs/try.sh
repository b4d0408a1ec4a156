#!/usr/bin/env bash
# Builds, prepares a fresh copy of the sample installation in target/try-home, starts the UEM
# stand-in and runs the FIPS configuration on the copy, answering its prompt from the terminal.
# Optional argument: the build number that the UEM stand-in reports (113242701 by default).
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
classpath="$PWD/target/classes:$(cat target/classpath.txt)"
home="$PWD/target/try-home"
port=$(python3 -c 'import socket; s = socket.socket(); s.bind(("localhost", 0)); print(s.getsockname()[1])')
stubs/prepare.sh "$home" "https://localhost:$port" > /dev/null

java -cp "$classpath" uem.UEMServer "$port" "$home/conf/ssl/1/DCAPIChannel.keystore" uemchannel2026 \
    uem-sample-access-token "${1:-113242701}" &
uem=$!
trap 'kill $uem' EXIT
until (exec 3<> "/dev/tcp/localhost/$port") 2> /dev/null; do
    sleep 0.2
done

status=0
(cd "$home/bin" && java -cp "$classpath" com.zoho.mickey.fips.ConfigureFIPS) || status=$?
echo "Sample installation: $home"
exit $status
