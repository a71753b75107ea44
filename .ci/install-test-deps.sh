#!/usr/bin/env bash
# Installs the Debian packages that the build and the tests need; does nothing when all are there.
set -euo pipefail
pkgs=(
  aapt android-framework-res  # resources: aapt compiles them against the framework's
  unzip                       # tools/prepare-aars.sh
  ffmpeg                      # test media: HLS files, published and Icecast sources
  nginx libnginx-mod-rtmp     # RTMP server of the RTMP player tests
  icecast2                    # Icecast server of the local player tests
  gcc libc6-dev               # stubs/srt: the stand-in of the native SRT libraries
)
missing=()
for p in "${pkgs[@]}"; do dpkg -s "$p" >/dev/null 2>&1 || missing+=("$p"); done
if [ ${#missing[@]} -gt 0 ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${missing[@]}" >/dev/null
fi
