#!/usr/bin/env bash
# Stand-in for the league server: builds the database file that DataAdapter.dwDB downloads
# (the app's own schema, src/main/assets/schema.sql, plus sample.sql) with sqlite3 and serves it
# at http://127.0.0.1:8080/goles.db with python3's http.server until it is stopped.
set -e
here=$(cd "$(dirname "$0")" && pwd)
out="$here/../../target/league"
mkdir -p "$out"
rm -f "$out/goles.db"
cat "$here/../../src/main/assets/schema.sql" "$here/sample.sql" | sqlite3 "$out/goles.db"
exec python3 -m http.server 8080 --bind 127.0.0.1 --directory "$out"
