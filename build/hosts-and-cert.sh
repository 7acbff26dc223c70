#!/usr/bin/env bash
# Points every host name the app names at this machine for runs (stand-in for DNS and the servers'
# certificates): writes <target>/hosts mapping each name to 127.0.0.1 (-Djdk.net.hosts.file) and,
# with keytool, a self-signed certificate carrying all those names as SANs in
# <target>/stub-keystore.p12 (presented by stubs/server ApiServer, -Dstub.keystore) and
# <target>/stub-truststore.p12 holding it (-Djavax.net.ssl.trustStore). Password: changeit.
# The stores are kept while the list of names stays the same.
# Usage: hosts-and-cert.sh <targetdir> [java_home]
set -euo pipefail
target="$1"; keytool="${2:+$2/bin/}keytool"
root="$(cd "$(dirname "$0")/.." && pwd)"
mkdir -p "$target"

names="$(grep -rhoE '"[^"]*"' "$root/src/main/java" "$root/src/main/res" \
  | grep -oE '([a-z0-9-]+\.)+(example|welvilin\.net)\b' | sort -u)"
# Firewall bypass mode rewrites vpnservice.example to vpnservice-alt.example (MainFirewallBypass).
names="$(printf '%s\n' $names $(printf '%s\n' $names | grep 'vpnservice\.example' \
  | sed 's/vpnservice\.example/vpnservice-alt.example/g') | sort -u)"

{ echo "127.0.0.1 localhost $(hostname)"; for n in $names; do echo "127.0.0.1 $n"; done; } > "$target/hosts"

ks="$target/stub-keystore.p12"; ts="$target/stub-truststore.p12"; list="$target/stub-cert-names.txt"
if [ -f "$ks" ] && [ -f "$ts" ] && [ "$(cat "$list" 2>/dev/null)" = "$names" ]; then
  exit 0
fi
rm -f "$ks" "$ts" "$target/stub.crt"
san="$(for n in localhost $names; do printf 'dns:%s,' "$n"; done)ip:127.0.0.1"
"$keytool" -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=service.example" \
  -ext "SAN=$san" -storetype PKCS12 -keystore "$ks" -storepass changeit -keypass changeit
"$keytool" -exportcert -rfc -alias stub -keystore "$ks" -storepass changeit -file "$target/stub.crt"
"$keytool" -importcert -noprompt -alias stub -file "$target/stub.crt" -storetype PKCS12 -keystore "$ts" -storepass changeit
printf '%s\n' "$names" > "$list"
