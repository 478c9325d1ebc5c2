#!/bin/bash
# Builds the stub server into target/stub-server and makes its self-signed certificate (for every
# host in stubs/hosts) and the trust store that the app's JVM is given. Run by Maven.
set -e
cd "$(dirname "$0")/../.."
D=${1:-target}/stub-server; mkdir -p $D
SAN=$(grep -v '^#' stubs/hosts | tr -s ' \t' '\n' | grep -v '^127\.' | grep -v '^$' | sed 's/^/dns:/' | paste -sd, -),ip:127.0.0.1
if [ ! -f $D/stub-trust.p12 ]; then
  rm -f $D/stub-server.p12
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=api.store.example, O=Stub server" \
    -ext "SAN=$SAN" -storetype PKCS12 -keystore $D/stub-server.p12 -storepass stubpass -keypass stubpass
  keytool -exportcert -alias stub -rfc -keystore $D/stub-server.p12 -storepass stubpass -file $D/stub-server.pem
  keytool -importcert -noprompt -alias stub -file $D/stub-server.pem -storetype PKCS12 -keystore $D/stub-trust.p12 -storepass stubpass
fi
javac -encoding UTF-8 -d $D stubs/server/*.java
