#!/usr/bin/env bash
# Starts MariaDB (installing it where missing) and then the platform.
set -euo pipefail
cd "$(dirname "$0")/.."
bash bin/db.sh
mvn -q -B install -DskipTests
exec java -jar app/target/dxp-app-1.0.0.jar "$@"
