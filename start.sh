#!/usr/bin/env bash
# The start (README): chrony serves NTP on this machine, then the Robolectric host starts the stand-ins
# from stubs/ (device agent, metadata server) and the app from its launcher intent, and prints the home screen.
set -euo pipefail
cd "$(dirname "$0")"
pgrep -x chronyd >/dev/null || chronyd -x -f "$PWD/.ci/chrony.conf"
mvn -B -q --no-transfer-progress test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
