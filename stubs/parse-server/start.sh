#!/bin/sh
# Local stand-in for the ixneza app's Parse backend: idempotent start.
# Starts PostgreSQL, makes role/database ixneza, runs node index.js in the background
# (pid in server.pid, logs in server.log) and waits for http://127.0.0.1/parse/health.
cd "$(dirname "$0")" || exit 1

up() { curl -sf -o /dev/null --max-time 3 "$1"; }

if up http://127.0.0.1:80/; then
  echo "already running"
  exit 0
fi

ver=$(ls /etc/postgresql | sort -n | tail -1)
pg_ctlcluster "$ver" main start >/dev/null 2>&1 || true
i=0
until pg_isready -q -h localhost; do
  i=$((i + 1))
  [ $i -gt 30 ] && { echo "PostgreSQL $ver does not start"; exit 1; }
  sleep 1
done

sql() { runuser -u postgres -- psql -qtAc "$1"; }
[ "$(sql "SELECT 1 FROM pg_roles WHERE rolname = 'ixneza'")" = 1 ] ||
  sql "CREATE ROLE ixneza LOGIN PASSWORD 'ixneza'" || exit 1
[ "$(sql "SELECT 1 FROM pg_database WHERE datname = 'ixneza'")" = 1 ] ||
  sql "CREATE DATABASE ixneza OWNER ixneza" || exit 1

[ -d node_modules ] || npm ci --no-audit --no-fund || exit 1

if ! { [ -f server.pid ] && kill -0 "$(cat server.pid)" 2>/dev/null; }; then
  nohup node index.js >> server.log 2>&1 < /dev/null &
  echo $! > server.pid
fi

i=0
until up http://127.0.0.1/parse/health; do
  i=$((i + 1))
  if [ $i -gt 60 ] || ! kill -0 "$(cat server.pid)" 2>/dev/null; then
    echo "Parse Server did not come up; end of server.log:"
    tail -n 30 server.log
    exit 1
  fi
  sleep 1
done
echo "Parse Server up at http://127.0.0.1/parse (pid $(cat server.pid))"
