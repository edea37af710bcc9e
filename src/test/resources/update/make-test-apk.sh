#!/bin/sh
# Makes the update tests' APK: package com.sysalix.app, version 1.3.5 (1003005), signed with a throwaway
# test key (Debian's aapt, keytool, jarsigner). Output: SysaLix-1.3.5.apk and test-signer.der (its certificate).
set -e
cd "$(dirname "$0")"
tmp=$(mktemp -d)
cat > "$tmp/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.sysalix.app"
    android:versionCode="1003005" android:versionName="1.3.5">
    <uses-sdk android:minSdkVersion="26" android:targetSdkVersion="29" />
    <application android:label="SysaLix" />
</manifest>
XML
aapt package -f -M "$tmp/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk -F "$tmp/unsigned.apk"
keytool -genkeypair -keystore "$tmp/test.jks" -storepass testpass -keypass testpass -alias test -keyalg RSA \
    -keysize 2048 -validity 10000 -dname "CN=SysaLix Test"
jarsigner -keystore "$tmp/test.jks" -storepass testpass -sigalg SHA256withRSA -digestalg SHA-256 \
    -signedjar SysaLix-1.3.5.apk "$tmp/unsigned.apk" test
keytool -exportcert -keystore "$tmp/test.jks" -storepass testpass -alias test -file test-signer.der
rm -rf "$tmp"
