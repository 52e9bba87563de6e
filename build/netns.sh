#!/bin/bash
# Makes the project's network namespace if it is missing: loopback only. Then starts in it, if it
# is not up yet, the RabbitMQ broker of the crowdsourcing service replacement (stubs/server).
ns=${QS_NETNS:-qself}
if ! ip netns list | grep -qw "$ns"; then
  ip netns add "$ns" && ip netns exec "$ns" ip link set lo up
fi
"$(dirname "$0")/../stubs/server/rabbitmq.sh" "$ns"
