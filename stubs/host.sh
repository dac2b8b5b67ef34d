#!/usr/bin/env bash
# Starts the console host, the stand-in for a Paper server, with the plug-in; lines come from standard input.
# Usage: bash stubs/host.sh [DATA_FOLDER] < script.txt   (the data folder defaults to run/)
set -eu
cd "$(dirname "$0")/.."
export JAVA_HOME="${JAVA_HOME_25:-$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -n 1)}"
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt < /dev/null >&2
exec "$JAVA_HOME/bin/java" -Djava.util.concurrent.ForkJoinPool.common.parallelism=4 \
    -cp "target/classes:$(cat target/classpath.txt)" console.ConsoleHost "${1:-run}"
