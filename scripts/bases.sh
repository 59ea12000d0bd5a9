#!/bin/sh
# Prepara las bases de prueba (Debian 12, como root): PostgreSQL y MariaDB
# con la base `backend` del usuario `backend` (clave `backend`) en localhost.
set -e
cd "$(dirname "$0")/.."

pg_ctlcluster 15 main start || true
su postgres -c "psql -tAc \"select 1 from pg_roles where rolname='backend'\"" | grep -q 1 ||
    su postgres -c "psql -c \"create user backend password 'backend'\""
su postgres -c "psql -tAc \"select 1 from pg_database where datname='backend'\"" | grep -q 1 ||
    su postgres -c "createdb -O backend backend"
PGPASSWORD=backend psql -h localhost -U backend -d backend -q -f stubs/dbms_application_info.sql

if ! command -v mariadbd >/dev/null; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi
service mariadb start
mariadb -e "create database if not exists backend;
create user if not exists 'backend'@'localhost' identified by 'backend';
grant all on backend.* to 'backend'@'localhost';"
