#!/usr/bin/env bash
# Run by the build: puts each AAR's classes on the class path and makes every R and the
# resource package (target/resources.ap_) with Debian's aapt.
set -e
cap=node_modules/@capacitor/android/capacitor/src/main
res=() pkgs=com.getcapacitor.android
mkdir -p target/classes target/generated-sources/r
for a in target/aar/*.aar; do
    d=${a%.aar}
    unzip -qo "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d target/classes -x 'META-INF/*'
    [ -d "$d/res" ] || continue
    # aapt 1 reads ids only in the <item type="id"> form.
    sed -i 's/<id name=/<item type="id" name=/' "$d"/res/values/values.xml 2>/dev/null || true
    res+=(-S "$d/res")
    pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S $cap/res "${res[@]}" \
    -A $cap/assets -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
    -F target/resources.ap_ --extra-packages "$pkgs"
# The app keeps its committed R with fixed ids.
rm target/generated-sources/r/com/zenrolor/app/R.java
