#!/bin/bash
# Makes the project's network namespace if it is missing: loopback only.
ns=${QS_NETNS:-qself}
if ! ip netns list | grep -qw "$ns"; then
  ip netns add "$ns" && ip netns exec "$ns" ip link set lo up
fi
