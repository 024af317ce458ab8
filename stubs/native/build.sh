#!/usr/bin/env bash
# Builds the native stand-ins into system/lib/ of the directory given (default: the current one),
# the folder the program is started from.
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
target="${1:-.}/system/lib"
java_home="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}"
mkdir -p "$target"
for pair in "libDragonfly2Native.so dragonfly_standin.c" "libCalibrationNative.so calibration_standin.c"; do
    set -- $pair
    gcc -shared -fPIC -O2 -Wall -Wno-unused-parameter -I"$java_home/include" -I"$java_home/include/linux" \
        -o "$target/$1" "$here/$2" -lpthread -lm
done
