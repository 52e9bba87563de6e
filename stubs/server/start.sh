#!/bin/bash
# Starts the server replacements for a run: the project's network namespace with its RabbitMQ
# broker (build/netns.sh), then, inside it, the HTTPS replacement of stubs/server on port 443.
# Needs `mvn -B test-compile` first (its classes, certificate and class path under target/).
set -euo pipefail
base=$(cd "$(dirname "$0")/../.." && pwd)
"$base/build/netns.sh"
exec ip netns exec "${QS_NETNS:-qself}" java -Djdk.net.hosts.file="$base/stubs/server/hosts" \
  -cp "$base/target/test-classes:$(cat "$base/target/stubs/classpath")" stubserver.Launcher "$base"
