#!/usr/bin/env bash
# Starts the player (MainActivity under Robolectric) against the stand-in server and takes the
# TV's commands from standard input: see src/test/java/ru/syvilor/player/TvLauncher.java.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/test.classpath >/dev/null </dev/null
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED \
    -cp "target/test-classes:target/classes:$(cat target/test.classpath)" \
    org.junit.runner.JUnitCore ru.syvilor.player.TvLauncher
