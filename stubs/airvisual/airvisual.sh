#!/bin/bash
# Stand-in for the AirVisual air sensor on the LAN (the device can't be had): a Samba share
# [airvisual] (smb.conf beside this script), user airvisual with the app's placeholder password,
# in a network namespace of its own, "<ns>air", joined by a veth pair to the namespace <ns> the
# caller runs in (QS_NETNS, else qself): there av0 is 10.77.17.1/30, in the sensor's namespace
# av1 is 10.77.17.2/30. av0 has a broadcast address, as the app scans the subnets of those.
#   airvisual.sh up DIR    serves DIR/share (the caller puts the values files there)
#   airvisual.sh down      stops smbd and removes the namespace, and with it the veth pair
set -e
ns=${QS_NETNS:-qself}air
if [ "$1" = down ]; then
  # smbd and the children it forked for the clients end first, so that the clients see their
  # connections closed; then the link goes at once (a dying namespace takes its time)
  pids=$(ip netns pids "$ns" 2>/dev/null) || true
  [ -n "$pids" ] && kill $pids
  while [ -n "$(ip netns pids "$ns" 2>/dev/null)" ]; do sleep 0.1; done
  ip link delete av0 2>/dev/null || true
  ip netns delete "$ns" 2>/dev/null || true
  exit 0
fi
dir=$(mkdir -p "$2" && cd "$2" && pwd)
mkdir -p "$dir"/{share,private,lock,state,cache,pid,ncalrpc}
chmod -R a+rX "$dir/share"
sed "s|@DIR@|$dir|g" "$(dirname "$0")/smb.conf" > "$dir/smb.conf"
id airvisual >/dev/null 2>&1 || useradd --system --no-create-home --shell /usr/sbin/nologin airvisual
printf 'YOUR_AV_PASSWORD\nYOUR_AV_PASSWORD\n' | smbpasswd -c "$dir/smb.conf" -s -a airvisual >/dev/null
ip netns delete "$ns" 2>/dev/null || true
ip netns add "$ns"
ip link add av0 type veth peer name av1 netns "$ns"
ip addr add 10.77.17.1/30 brd + dev av0 && ip link set av0 up
ip netns exec "$ns" sh -c 'ip link set lo up && ip addr add 10.77.17.2/30 dev av1 && ip link set av1 up'
ip netns exec "$ns" smbd -D -s "$dir/smb.conf"
for _ in $(seq 100); do ip netns exec "$ns" bash -c '</dev/tcp/10.77.17.2/445' 2>/dev/null && exit 0; sleep 0.1; done
echo "smbd did not start in $ns; see $dir/smbd.log" >&2
exit 1
