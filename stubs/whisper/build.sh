#!/usr/bin/env bash
# Builds the whisper stand-in (mhwhisper.c) into target/native/libmhwhisper.so for the JVM;
# put target/native on java.library.path so WhisperJni's System.loadLibrary("mhwhisper") finds it.
set -euo pipefail
cd "$(dirname "$0")/../.."
JDK="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}"
mkdir -p target/native
gcc -shared -fPIC -O2 -Wall -I"$JDK/include" -I"$JDK/include/linux" \
    stubs/whisper/mhwhisper.c -o target/native/libmhwhisper.so -lm
