#!/bin/sh
# Links the app's resources, every AAR's and Capacitor's with Debian's aapt2 into the resource APK
# that Robolectric loads (assets inside), makes the libraries' R classes, keeps the ids that
# src/main/java/uz/kalki/fit/R.java gives, and puts each AAR's classes.jar on the class path.
set -e
T=target
FW=/usr/share/android-framework-res/framework-res.apk
CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf $T/flat $T/generated-sources/r && mkdir -p $T/flat $T/classes $T/test-classes $T/generated-sources/r

# R.java's ids as aapt2 stable ids: "uz.kalki.fit:color/kf_bg = 0x7f05006f"
awk '/static final class/ { t = $5 }
     /static int/ { n = $4; if (t == "style") gsub("_", ".", n); sub(";", "", $6); print "uz.kalki.fit:" t "/" n " = " $6 }' \
    src/main/java/uz/kalki/fit/R.java > $T/stable-ids.txt

pk=com.getcapacitor.android
R=
for a in $T/aar/*.aar $T/aar-test/*.aar; do
    case $a in $T/aar-test/*) out=$T/test-classes ;; *) out=$T/classes ;; esac
    d=${a%.aar}
    rm -rf $d && unzip -qo $a -d $d
    [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $out
    pk=$pk:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
    if [ -d $d/res ]; then
        # framework-res.apk is API 29; android:lStar is API 31
        find $d/res -name '*.xml' -path '*values*' -exec sed -i '/name="android:lStar"/d' {} +
        aapt2 compile --dir $d/res -o $T/flat/$(basename $d).zip
        R="$R -R $T/flat/$(basename $d).zip"
    fi
done
aapt2 compile --dir $CAP/res -o $T/flat/capacitor.zip
aapt2 compile --dir src/main/res -o $T/flat/app.zip
# this aapt2 predates <queries> (API 30); Robolectric reads the manifest itself
sed '/<queries>/,/<\/queries>/d' src/main/AndroidManifest.xml > $T/AndroidManifest.xml
aapt2 link -I $FW --manifest $T/AndroidManifest.xml -o $T/resources.apk \
    --auto-add-overlay --non-final-ids --stable-ids $T/stable-ids.txt --extra-packages $pk \
    --java $T/generated-sources/r -A src/main/assets -A $CAP/assets \
    $R -R $T/flat/capacitor.zip -R $T/flat/app.zip
# the app's own R is src/main/java/uz/kalki/fit/R.java
rm $T/generated-sources/r/uz/kalki/fit/R.java

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.apk
android_custom_package=uz.kalki.fit
END
