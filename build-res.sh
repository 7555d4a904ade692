#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the aars that copy-dependencies left in target/aar,
# puts their classes on the classpath, and has aapt make R and the resource package that
# Robolectric reads.
set -euo pipefail
t=target
mkdir -p $t/aar-x $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
for dir in main test; do
    classes=$t/classes; [ $dir = test ] && classes=$t/test-classes
    for aar in $t/aar/$dir/*.aar; do
        x=$t/aar-x/$(basename "$aar" .aar)
        [ -d "$x" ] || unzip -q -o "$aar" -d "$x"
        [ -f "$x/classes.jar" ] && unzip -q -o "$x/classes.jar" -d "$classes" -x 'META-INF/*'
    done
done
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res -S $t/aar-x/appcompat-v7/res -S $t/aar-x/drawee/res \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages android.support.v7.appcompat:android.support.v4:com.facebook.drawee \
    -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
PROPS
