#!/usr/bin/env bash
# Starts the local PostgreSQL cluster when it is down and (re)creates the sample installation's
# roles, database and schema. Runs as root, with no input, any number of times.
set -euo pipefail
cd "$(dirname "$0")/.."

pg_lsclusters --no-header | while read -r version cluster _ status _; do
    if [ "$status" != online ]; then
        pg_ctlcluster "$version" "$cluster" start
    fi
done

runuser -u postgres -- psql -q -v ON_ERROR_STOP=1 <<'SQL'
DROP DATABASE IF EXISTS servicedesk WITH (FORCE);
DROP ROLE IF EXISTS sdpadmin;
DROP ROLE IF EXISTS sdpreader;
CREATE ROLE sdpadmin LOGIN SUPERUSER PASSWORD 'CalvoDex-Sample-2026';
SET password_encryption = 'md5';
CREATE ROLE sdpreader LOGIN PASSWORD 'reader2026';
CREATE DATABASE servicedesk OWNER sdpadmin;
SQL
runuser -u postgres -- psql -q -v ON_ERROR_STOP=1 -d servicedesk < src/main/resources/schema.sql
