#!/usr/bin/env bash
# Starts the stand-in server with the built plug-in in a working folder (default: run/).
# The game's asset download is served by the local stand-in on ASSETS_PORT (default 25590).
set -euo pipefail
cd "$(dirname "$0")"
dir="${1:-run}"
port="${ASSETS_PORT:-25590}"
jar=stubs/target/stubs-1.0.0-server.jar
mkdir -p "$dir/plugins"
cp 001_mythiccrucible/target/plugin-1.0.0.jar "$dir/plugins/"
java -cp "$jar" standin.assets.AssetsServer "$port" &
assets=$!
trap 'kill $assets 2>/dev/null || true' EXIT
java -Dcrucible.vanillaAssets.url="http://127.0.0.1:$port/mc/game/version_manifest_v2.json" -jar "$jar" "$dir"
