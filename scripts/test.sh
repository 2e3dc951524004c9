#!/usr/bin/env bash
# Builds the project and runs all tests: installs and starts what they need where it is missing
# (PostgreSQL with PostGIS, Xvfb), then runs Maven's tests under a virtual display.
set -eu
cd "$(dirname "$0")/.."
bash scripts/setup-postgres.sh
xvfb-run -a -s "-screen 0 1280x1024x24" mvn -B test
