#!/usr/bin/env bash
# Starts Debian's Chromium as PATH_TO_CHROMIUM for the program: adds what Chromium needs on this
# machine (no sandbox as root, no background networking, a fresh profile, local ICE candidates
# with plain addresses) to the arguments WebRtcLauncher passes, less the empty ones (headless
# Chromium takes an empty argument for a second page and refuses to start).
args=()
for a in "$@"; do [ -n "$a" ] && args+=("$a"); done
profile="$(mktemp -d)"
exec /usr/bin/chromium --no-sandbox --disable-gpu --disable-quic --no-first-run \
    --disable-background-networking --disable-component-update --disable-sync \
    --allow-loopback-in-peer-connection --disable-features=WebRtcHideLocalIpsWithMdns \
    --user-data-dir="$profile" "${args[@]}"
