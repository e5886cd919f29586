#!/usr/bin/env bash
# Starts the relay stand-in (RelayStandIn.java) on the port given (default 8443).
# Lines typed here are sent to the linked installation; what it sends is printed.
set -euo pipefail
cd "$(dirname "$0")/../.."
mvn -B -q dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/relay.classpath
exec java -cp "$(cat target/relay.classpath)" stubs/relay/RelayStandIn.java "${1:-8443}"
