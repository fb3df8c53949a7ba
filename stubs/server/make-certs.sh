#!/bin/bash
# Makes the stand-in server's self-signed certificate for every app host name (server.p12), the certificate itself
# (standin.crt, for curl) and a trust store holding it (truststore.p12), in the directory given; does nothing when they exist.
set -euo pipefail
dir=${1:?usage: make-certs.sh <directory>}
[ -f "$dir/server.p12" ] && [ -f "$dir/truststore.p12" ] && [ -f "$dir/standin.crt" ] && exit 0
mkdir -p "$dir"
cd "$dir"
HOSTS="$(grep -v '^#' "$(dirname "$(readlink -f "$0")")/hosts" | cut -d' ' -f2-)"
SAN=$(for h in $HOSTS; do printf 'dns:%s,' "$h"; done)
rm -f server.p12 standin.crt truststore.p12
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=portal.example, O=Stand-in server" -ext "SAN=${SAN%,}" -ext "EKU=serverAuth" \
  -keystore server.p12 -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -alias standin -keystore server.p12 -storepass changeit -rfc -file standin.crt
keytool -importcert -noprompt -alias standin -file standin.crt \
  -keystore truststore.p12 -storetype PKCS12 -storepass changeit
