#!/bin/sh
# Builds the stand-in of the native SRT libraries (see srtsender.c) with the machine's gcc.
# Usage: build.sh <output dir> <java home>; the build runs it into target/srt.
set -e
out="$1"
java_home="$2"
src="$(dirname "$0")"
mkdir -p "$out"
gcc -shared -fPIC -O2 -Wall -Wno-unused-parameter -I"$java_home/include" -I"$java_home/include/linux" \
    -o "$out/libsrtsender.so" "$src/srtsender.c"
# The libraries libsrtsender would link to: empty, they only have to load.
for name in c++_shared mbedcrypto mbedx509 mbedtls srt rist; do
    gcc -shared -fPIC -o "$out/lib$name.so" -x c /dev/null
done
