#!/usr/bin/env bash
# Makes a fresh copy of the sample installation in the folder $1, with its keystores and SAML
# certificate, and resets the sample rows with $2 as the UEM server's url.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
home=$1
rm -rf "$home"
mkdir -p "$(dirname "$home")"
cp -r "$root/stubs/home" "$home"
mkdir -p "$home/tools/fips/conf" "$home/conf/ssl/1" "$home/conf/saml"
cp "$root/tools/fips/conf/common_fips_wrapper.conf" "$home/tools/fips/conf/"
work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT

# HTTPS keystore: the server's key entry and a trusted CA certificate entry
keytool -genkeypair -keyalg RSA -keysize 2048 -validity 365 -alias server -dname CN=localhost \
    -storetype PKCS12 -keystore "$home/conf/server.keystore" -storepass serverkeys2026
openssl req -x509 -newkey rsa:2048 -nodes -sha256 -days 365 -subj "/CN=Sample CA" \
    -keyout "$work/ca.key" -out "$work/ca.pem" 2>/dev/null
keytool -importcert -noprompt -alias ca -file "$work/ca.pem" \
    -keystore "$home/conf/server.keystore" -storepass serverkeys2026
cp "$home/conf/server.keystore" "$home/conf/calvodex.keystore"

# UEM client keystore, also its trust store, and the UEM stand-in's server keystore
keytool -genkeypair -keyalg RSA -keysize 2048 -validity 365 -alias uem -dname CN=localhost -ext SAN=dns:localhost \
    -storetype PKCS12 -keystore "$home/conf/ssl/1/DCAPIChannel.keystore" -storepass uemchannel2026

# SAML service provider certificate, signed SHA1withRSA
openssl req -x509 -newkey rsa:2048 -nodes -sha1 -days 365 -subj "/CN=Sample SAML Service Provider" \
    -keyout "$home/conf/saml/sp_private_key.pem" -out "$home/conf/saml/sp_certificate.pem" 2>/dev/null

PGPASSWORD=CalvoDex-Sample-2026 psql -q -h localhost -U sdpadmin -d servicedesk -v ON_ERROR_STOP=1 \
    -v uem_url="$2" -f "$root/stubs/sample-rows.sql"
