#!/bin/sh
# What the Android build tools would do, for Maven: unpacks the AARs that Maven copied to target/aars,
# puts their classes on the class path, merges the assets and has Debian's aapt build the resource
# apk and the libraries' R classes from the app's, Capacitor's and every AAR's resources.
set -e
cd "$(dirname "$0")/.."
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf $t/aar $t/assets $t/gen
mkdir -p $t/classes $t/assets $t/gen
res="-S src/main/res -S $cap/res"
packages=com.getcapacitor.android
for f in $t/aars/*.aar; do
    d=$t/aar/$(basename "$f" .aar)
    mkdir -p "$d"
    unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d $t/classes
    done
    if [ -d "$d/res/values" ]; then
        # Debian's aapt reads no <id/> element and knows no android:lStar.
        sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' "$d"/res/values/values.xml
        res="$res -S $d/res"
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
    fi
done
cp -r src/main/assets/. $cap/assets/. $t/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $res -A $t/assets \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/gen -F $t/app.ap_ --extra-packages "$packages"
# The app's own R class is the committed one.
rm $t/gen/com/evtario/wallet/R.java
