#!/bin/bash
# Makes, once per build folder, what runs need to reach the web services replacement
# (stubs/web/WebServices.java) under the app's own https addresses: a key and certificate for
# every host name the app calls, a trust store holding that certificate, and a hosts file that
# points those names at this machine. Usage: web-keys.sh <target dir>
set -e
out=$1/web
mkdir -p "$out"
hosts="www.meldenix.com download.meldenix.com authcdn.meldenix.com feedback-api.example logs.example
 changer-resource.oss-cn-beijing.aliyuncs.com oss-cn-beijing.aliyuncs.com privacy.company.example privacy.vendor.example"
if [ ! -f "$out/keystore.p12" ]; then
  san=$(for h in $hosts; do printf 'dns:%s,' "$h"; done)
  keytool -genkeypair -alias web -keyalg RSA -keysize 2048 -validity 3650 -dname CN=www.meldenix.com \
    -ext "SAN=${san%,}" -keystore "$out/keystore.p12" -storetype PKCS12 -storepass changeit -keypass changeit >/dev/null
  keytool -exportcert -alias web -keystore "$out/keystore.p12" -storepass changeit -file "$out/web.crt" >/dev/null
  keytool -importcert -noprompt -alias web -file "$out/web.crt" -keystore "$out/truststore.p12" \
    -storetype PKCS12 -storepass changeit >/dev/null
fi
: > "$out/hosts"
for h in $hosts; do echo "127.0.0.1 $h" >> "$out/hosts"; done
