#!/usr/bin/env bash
# Installs MariaDB from Debian's packages where it is missing, starts it on 127.0.0.1:3306
# and creates the platform database `dxp` with its user (settings: app/src/main/resources/application.properties).
set -euo pipefail
if ! command -v mariadbd >/dev/null 2>&1; then
  export DEBIAN_FRONTEND=noninteractive
  apt-get update -qq
  apt-get install -y -qq mariadb-server >/dev/null
fi
# The code names tables in upper, lower and mixed case alike: table names are matched regardless of case.
conf=/etc/mysql/mariadb.conf.d/99-dxp.cnf
if [ ! -f "$conf" ]; then
  printf '[mysqld]\nlower_case_table_names=1\n' > "$conf"
  mariadb-admin shutdown >/dev/null 2>&1 || true
  sleep 2
fi
if ! mariadb-admin ping >/dev/null 2>&1; then
  mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld 2>/dev/null || true
  (mariadbd-safe --bind-address=127.0.0.1 --port=3306 >/dev/null 2>&1 &)
  for _ in $(seq 1 60); do mariadb-admin ping >/dev/null 2>&1 && break; sleep 1; done
fi
mariadb -e "CREATE DATABASE IF NOT EXISTS dxp DEFAULT CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'dxp'@'127.0.0.1' IDENTIFIED BY 'dxp';
CREATE USER IF NOT EXISTS 'dxp'@'localhost' IDENTIFIED BY 'dxp';
GRANT ALL PRIVILEGES ON *.* TO 'dxp'@'127.0.0.1' WITH GRANT OPTION;
GRANT ALL PRIVILEGES ON *.* TO 'dxp'@'localhost' WITH GRANT OPTION;
FLUSH PRIVILEGES;"
