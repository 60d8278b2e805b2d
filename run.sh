#!/usr/bin/env bash
# Starts the stand-in server with the built plug-in in a working folder (default: run/).
set -euo pipefail
cd "$(dirname "$0")"
dir="${1:-run}"
mkdir -p "$dir/plugins"
cp 001_mythiccrucible/target/plugin-1.0.0.jar "$dir/plugins/"
exec java -jar stubs/target/stubs-1.0.0-server.jar "$dir"
