#!/usr/bin/env bash
# Installs (where missing) and starts PostgreSQL with PostGIS on localhost, and creates the
# database the PostgreSQL viewer and the tests use: user viewer, password viewer, database spatialdb.
set -eu
if ! dpkg -s postgresql postgresql-15-postgis-3 xvfb >/dev/null 2>&1; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql postgresql-15-postgis-3 xvfb >/dev/null
fi
pg_lsclusters -h | grep -q . || pg_createcluster 15 main
pg_ctlcluster 15 main start >/dev/null 2>&1 || true
for i in $(seq 1 30); do pg_isready -q -h localhost && break; sleep 1; done
psql_su() { su postgres -c "PGOPTIONS=--client-min-messages=warning psql -v ON_ERROR_STOP=1 -qAt $*"; }
[ "$(psql_su "-c \"SELECT 1 FROM pg_roles WHERE rolname='viewer'\"")" = 1 ] ||
  psql_su "-c \"CREATE ROLE viewer\""
psql_su "-c \"ALTER ROLE viewer LOGIN PASSWORD 'viewer'\""
[ "$(psql_su "-c \"SELECT 1 FROM pg_database WHERE datname='spatialdb'\"")" = 1 ] ||
  psql_su "-c \"CREATE DATABASE spatialdb OWNER viewer\""
psql_su "-d spatialdb -c \"CREATE EXTENSION IF NOT EXISTS postgis; CREATE EXTENSION IF NOT EXISTS postgis_raster; GRANT ALL ON SCHEMA public TO viewer\""
