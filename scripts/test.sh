#!/usr/bin/env bash
# Installs MariaDB when it is missing, starts it on 127.0.0.1:3306 with binary logging in ROW
# format and the user the tests connect as, then runs the Maven tests.
set -euo pipefail
cd "$(dirname "$0")/.."
export PATH="$PATH:/usr/sbin:/sbin"
if ! command -v mariadbd >/dev/null; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
cat > /etc/mysql/mariadb.conf.d/99-veltelin.cnf <<'CNF'
[mariadbd]
bind-address = 127.0.0.1
port = 3306
server-id = 1
log-bin = mysql-bin
binlog-format = ROW
CNF
service mariadb restart
mariadb -e "CREATE USER IF NOT EXISTS 'veltelin'@'%' IDENTIFIED BY 'veltelin'; GRANT ALL ON *.* TO 'veltelin'@'%';"
mvn -B test
