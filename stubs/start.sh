#!/bin/sh
# The app's start under Robolectric, its host here: stubs/start.sh [full|guide]
# Builds the app, then runs com.elbedor.standin.Start on the flavour's resources.
set -e
cd "$(dirname "$0")/.."
flavour=${1:-full}
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test
java -Drobolectric.usePreinstrumentedJars=false -Djava.library.path=target/native \
    -cp "target/flavours/$flavour/classpath:target/classes:$(cat target/classpath.txt)" com.elbedor.standin.Start
