#!/usr/bin/env bash
# Stands in for the network under tests: runs "$@" while server.js (the app's HTTPS/wss servers)
# listens on 127.0.0.1:443, then stops it and exits with the command's exit code.
# Makes a throwaway certificate and truststore.p12 (password "standins") in target/standins.
set -u
stubs="$(cd "$(dirname "$0")" && pwd)"
mkdir -p "$stubs/../target/standins" || exit 1
dir="$(cd "$stubs/../target/standins" && pwd)"
names="game-api.example contact-api.example downloads.petapp-vendor.example updates.sample-vendor.example"

if [ ! -s "$dir/key.pem" ] || [ ! -s "$dir/truststore.p12" ] \
    || ! openssl x509 -checkend 86400 -noout -in "$dir/cert.pem" >/dev/null 2>&1; then
  rm -f "$dir/key.pem" "$dir/cert.pem" "$dir/truststore.p12"
  san="$(printf 'DNS:%s,' $names)"
  openssl req -x509 -newkey rsa:2048 -nodes -days 30 -subj "/CN=petapp stand-ins" \
    -keyout "$dir/key.pem" -out "$dir/cert.pem" -addext "subjectAltName=${san%,}" 2>/dev/null \
    && keytool -importcert -noprompt -storetype PKCS12 -alias standins -file "$dir/cert.pem" \
      -keystore "$dir/truststore.p12" -storepass standins >/dev/null 2>&1 \
    || { echo "run.sh: could not make the certificate or truststore" >&2; exit 1; }
fi
if [ ! -d "$stubs/node_modules/ws" ]; then
  (cd "$stubs" && npm install --no-audit --no-fund >&2) || exit 1
fi

STANDINS_DIR="$dir" node "$stubs/server.js" >"$dir/server.log" 2>&1 &
server=$!
stop() { kill "$server" 2>/dev/null; wait "$server" 2>/dev/null; }
trap stop EXIT
trap 'exit 130' INT
trap 'exit 143' TERM
for _ in $(seq 1 100); do
  if ! kill -0 "$server" 2>/dev/null; then
    echo "run.sh: the stand-in server stopped:" >&2; cat "$dir/server.log" >&2; exit 1
  fi
  grep -q '^listening' "$dir/server.log" && (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && break
  sleep 0.1
done
grep -q '^listening' "$dir/server.log" || { echo "run.sh: the stand-in server did not start" >&2; exit 1; }

# In the background, so that a TERM or INT reaches the traps at once; stdin stays the caller's.
"$@" <&0 &
command=$!
trap 'kill "$command" 2>/dev/null; exit 130' INT
trap 'kill "$command" 2>/dev/null; exit 143' TERM
wait "$command"
