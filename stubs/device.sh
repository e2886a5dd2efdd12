#!/usr/bin/env bash
# Device stand-in material for the tests and the start, made in <target>/device: the update-signing
# key (the app counts as signed with it), the update server's key with the trust store that trusts
# it, a hosts file that points updates.example at this machine, and update APKs made with aapt from
# tiny manifests and signed with the update-signing key. Keys and APKs are kept once made.
set -euo pipefail
out="$1/device" framework="$2" pass=changeit
mkdir -p "$out" && cd "$out"
key() { # keystore alias name [extension]
    [ -f "$1" ] || keytool -genkeypair -keystore "$1" -storetype PKCS12 -storepass $pass -alias "$2" \
        -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=$3" ${4:+-ext "$4"}
}
key update.p12 update update
if [ ! -f trust.p12 ]; then
    key server.p12 server updates.example SAN=dns:updates.example
    keytool -exportcert -keystore server.p12 -storepass $pass -alias server -file server.crt
    keytool -importcert -noprompt -keystore trust.p12 -storetype PKCS12 -storepass $pass -alias server -file server.crt
fi
printf '127.0.0.1 updates.example\n127.0.0.1 localhost\n' > hosts
apk() { # package versionCode file
    [ -f "$3" ] && return
    printf '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="%s" android:versionCode="%s"><uses-sdk android:minSdkVersion="24"/><application/></manifest>\n' "$1" "$2" > AndroidManifest.xml
    aapt package -f -M AndroidManifest.xml -I "$framework" -F "$3"
    apksigner sign --ks update.p12 --ks-pass pass:$pass --v1-signing-enabled true --v4-signing-enabled false "$3"
}
apk de.solrelix.gathraos.app 100001 app-100001.apk
apk org.example.other 100001 other-100001.apk
