#!/bin/bash
# Rebuilds src/main/assets/trial_assets/trialu01l01.zip (the offline trial lesson) from
# stubs/server/data/lessons/trialu01l01.json and data/media, in the same format the stub server
# serves its lesson zips. Needs Gson 2.10.1 (GSON_JAR, default: the local Maven repository).
set -e
cd "$(dirname "$0")/../.."
GSON_JAR=${GSON_JAR:-$HOME/.m2/repository/com/google/code/gson/gson/2.10.1/gson-2.10.1.jar}
OUT=$(mktemp -d)
javac -d "$OUT" -cp "$GSON_JAR" stubs/server/stubserver/StubServer.java
java -cp "$OUT:$GSON_JAR" -Dnsa.server.data=stubs/server/data stubserver.StubServer zip trialu01l01 src/main/assets/trial_assets/trialu01l01.zip
rm -rf "$OUT"
