#!/bin/bash
# Starts the RabbitMQ broker of the crowdsourcing service replacement inside the network namespace
# $1, unless it is up already: node rabbit@localhost with its own files under /tmp/$1-rabbitmq and
# the settings of rabbitmq.conf beside this script (loopback, vhost, user). Waits until it takes
# connections.
ns=$1
up() { ip netns exec "$ns" bash -c '</dev/tcp/127.0.0.1/5672' 2>/dev/null; }
up && exit 0
dir=/tmp/$ns-rabbitmq
mkdir -p "$dir" && echo '[].' > "$dir/enabled_plugins"
ip netns exec "$ns" env HOME="$dir" RABBITMQ_NODENAME=rabbit@localhost RABBITMQ_MNESIA_BASE="$dir/mnesia" \
  RABBITMQ_LOG_BASE="$dir/log" RABBITMQ_PID_FILE="$dir/rabbit.pid" RABBITMQ_ENABLED_PLUGINS_FILE="$dir/enabled_plugins" \
  RABBITMQ_CONFIG_FILE="$(cd "$(dirname "$0")" && pwd)/rabbitmq.conf" \
  setsid /usr/lib/rabbitmq/bin/rabbitmq-server > "$dir/server.log" 2>&1 < /dev/null &
for _ in $(seq 120); do up && exit 0; sleep 0.5; done
echo "RabbitMQ did not start in $ns; see $dir" >&2
exit 1
