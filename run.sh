#!/usr/bin/env bash
# Runs one class of the build: ./run.sh [-Dprop=value ...] <main class> [args...]
# Compiles first, then starts java with the class path and the JDK exports the code needs.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >&2
jvm=()
while [[ $# -gt 0 && $1 == -D* ]]; do jvm+=("$1"); shift; done
exec java --add-exports java.base/sun.security.util=ALL-UNNAMED \
  --add-exports java.base/sun.security.x509=ALL-UNNAMED \
  --add-exports java.base/sun.security.pkcs=ALL-UNNAMED \
  --add-exports java.base/sun.security.provider=ALL-UNNAMED \
  "${jvm[@]}" -cp "target/classes:$(cat target/classpath.txt)" "$@"
