#!/usr/bin/env bash
# Starts MariaDB (installing it where missing) and then the platform; -Dkey=value (and -X…) arguments go to the JVM.
set -euo pipefail
cd "$(dirname "$0")/.."
bash bin/db.sh
mvn -q -B install -DskipTests
jvm=() args=()
for a in "$@"; do case "$a" in -D*|-X*) jvm+=("$a") ;; *) args+=("$a") ;; esac; done
exec java ${jvm[@]+"${jvm[@]}"} -jar app/target/dxp-app-1.0.0.jar ${args[@]+"${args[@]}"}
