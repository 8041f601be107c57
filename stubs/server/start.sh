#!/bin/bash
# Starts the stand-in for the platform API server (stubs/server/src) on https://127.0.0.1:443, detached.
# Idempotent: exits 0 at once when something already answers on 127.0.0.1:443.
# Makes, when absent, under target/server/: keystore.p12 (key pair + self-signed certificate for the SDK's three
# host names, localhost and 127.0.0.1), server.crt, truststore.p12 (password changeit) and hosts (for
# -Djdk.net.hosts.file); compiles the server into target/server/classes; logs to target/server/server.log.
set -euo pipefail
cd "$(dirname "$0")/../.."
OUT=target/server
HOSTS="api.game-platform.example imgupload.game-platform.example sb1-api.game-platform.example"

up() { timeout 2 bash -c 'exec 3<>/dev/tcp/127.0.0.1/443' 2>/dev/null; }
if up; then exit 0; fi

mkdir -p "$OUT"
if [ ! -f "$OUT/keystore.p12" ]; then
  rm -f "$OUT/truststore.p12" "$OUT/server.crt"
  SAN="ip:127.0.0.1,dns:localhost"
  for h in $HOSTS; do SAN="$SAN,dns:$h"; done
  keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=api.game-platform.example" \
    -ext "SAN=$SAN" -keystore "$OUT/keystore.p12" -storetype PKCS12 -storepass changeit -keypass changeit >/dev/null 2>&1
fi
if [ ! -f "$OUT/truststore.p12" ]; then
  keytool -exportcert -rfc -alias server -keystore "$OUT/keystore.p12" -storepass changeit -file "$OUT/server.crt" >/dev/null 2>&1
  keytool -importcert -noprompt -alias server -file "$OUT/server.crt" -keystore "$OUT/truststore.p12" -storetype PKCS12 \
    -storepass changeit >/dev/null 2>&1
fi
{ echo "127.0.0.1 localhost"; for h in $HOSTS; do echo "127.0.0.1 $h"; done; } > "$OUT/hosts"

SRC=stubs/server/src
if [ ! -f "$OUT/classes/platformstub/Server.class" ] || [ -n "$(find "$SRC" -newer "$OUT/classes/platformstub/Server.class" -name '*.java')" ]; then
  rm -rf "$OUT/classes"
  javac -encoding UTF-8 -nowarn -d "$OUT/classes" $(find "$SRC" -name '*.java')
fi

setsid nohup java -Dstub.keystore="$OUT/keystore.p12" -cp "$OUT/classes" platformstub.Server \
  > "$OUT/server.log" 2>&1 < /dev/null &

for _ in $(seq 60); do
  if up; then exit 0; fi
  sleep 0.5
done
echo "the platform API stand-in did not start; see $OUT/server.log:" >&2
tail -n 20 "$OUT/server.log" >&2
exit 1
