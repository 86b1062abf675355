#!/bin/sh
# Builds the native stand-ins libwdg-jni.so and libffmpeg-jni.so into the given folder
# (default target/native). Needs gcc, a JDK and the stb headers (Debian package libstb-dev).
set -e
OUT=${1:-target/native}
HERE=$(cd "$(dirname "$0")" && pwd)
if [ -z "$JAVA_HOME" ]; then
    JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
fi
mkdir -p "$OUT"
CFLAGS="-O2 -fPIC -shared -w -I$JAVA_HOME/include -I$JAVA_HOME/include/linux"
# each library is written beside and then moved in place: a JVM that still runs (a test fork)
# keeps the library it loaded instead of crashing on a file rewritten under it
gcc $CFLAGS -o "$OUT/libwdg-jni.so.new" "$HERE/wdg_jni.c" -lm
gcc $CFLAGS -o "$OUT/libffmpeg-jni.so.new" "$HERE/ffmpeg_jni.c"
mv -f "$OUT/libwdg-jni.so.new" "$OUT/libwdg-jni.so"
mv -f "$OUT/libffmpeg-jni.so.new" "$OUT/libffmpeg-jni.so"
