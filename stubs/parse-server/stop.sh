#!/bin/sh
# Local stand-in for the ixneza app's Parse backend: stops the server started by start.sh.
cd "$(dirname "$0")" || exit 1
[ -f server.pid ] || { echo "not running (no server.pid)"; exit 0; }
pid=$(cat server.pid)
if kill "$pid" 2>/dev/null; then
  i=0
  while kill -0 "$pid" 2>/dev/null && [ $i -lt 10 ]; do i=$((i + 1)); sleep 1; done
  kill -9 "$pid" 2>/dev/null
fi
rm -f server.pid
echo "stopped"
