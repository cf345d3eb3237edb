#!/usr/bin/env bash
# Starts the HUB stand-in and Payara Micro with the example war, after the README's build command.
# Settings: HUB_PORT (8080), EXAMPLE_PORT (8081), EXAMPLE_HOME (example/target/home, the user.home
# both use; the shipped settings under example/etc are copied into it). The first Ctrl-C stops
# Payara, which unregisters the example; the HUB stand-in stays up until the second.
set -euo pipefail
cd "$(dirname "$0")/.."
HUB_PORT=${HUB_PORT:-8080}
EXAMPLE_PORT=${EXAMPLE_PORT:-8081}
EXAMPLE_HOME=${EXAMPLE_HOME:-$PWD/example/target/home}

mkdir -p "$EXAMPLE_HOME/etc"
cp -r example/etc/. "$EXAMPLE_HOME/etc/"
sed -i -e "s#^gtwMicroservice.URL=.*#gtwMicroservice.URL=http://localhost:$EXAMPLE_PORT#" \
       -e "s#^gtwMicroservice.hub.URL=.*#gtwMicroservice.hub.URL=http://localhost:$HUB_PORT#" \
       "$EXAMPLE_HOME/etc/gtw-configuration/example.properties"

java -Duser.home="$EXAMPLE_HOME" -Dhub.port="$HUB_PORT" -jar stubs/target/gateway-stubs-1.0.0.jar &
HUB_PID=$!
trap 'kill $HUB_PID 2>/dev/null' EXIT
java -Duser.home="$EXAMPLE_HOME" -jar example/target/payara-micro.jar --nocluster --port "$EXAMPLE_PORT" \
     --contextroot / --deploy example/target/example.war || true
echo "Payara stopped; the HUB stand-in is still on port $HUB_PORT (Ctrl-C stops it)"
wait $HUB_PID
