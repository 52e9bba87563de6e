#!/bin/bash
# Makes once, under <target>/stubs, the key and certificate of the server replacement
# (stubs/server) for every host name in stubs/server/hosts, and the trust store that the test and
# run JVMs use to trust it (-Djavax.net.ssl.trustStore).
set -euo pipefail
dir=$1/stubs
base=$(cd "$(dirname "$0")/.." && pwd)
[ -f "$dir/truststore.p12" ] && exit 0
mkdir -p "$dir"
san=$(awk '!/^#/ { for (i = 2; i <= NF; i++) printf "dns:%s,", $i }' "$base/stubs/server/hosts")
keytool -genkeypair -keystore "$dir/server.p12" -storetype PKCS12 -storepass changeit -alias server \
  -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost -ext "SAN=${san}ip:127.0.0.1"
keytool -exportcert -keystore "$dir/server.p12" -storepass changeit -alias server -rfc -file "$dir/server.crt"
keytool -importcert -noprompt -keystore "$dir/truststore.p12" -storetype PKCS12 -storepass changeit \
  -alias server -file "$dir/server.crt"
