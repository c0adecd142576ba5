#!/usr/bin/env bash
# Makes R and target/resources.ap_ with Debian's aapt from the app's res and the AARs that Maven
# copied to target/aar, and puts the AARs' classes into target/classes (Maven puts no .aar on a
# classpath). Called by the pom in generate-sources.
set -euo pipefail
cd "$(dirname "$0")/.."
rm -rf target/aar-unpacked && mkdir -p target/aar-unpacked target/classes target/generated-sources/r
res=()
for aar in target/aar/*.aar; do
    dir=target/aar-unpacked/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d target/classes; fi
    [ -d "$dir/res" ] || continue
    # aapt 1 reads no API 31 framework colours and a few newer spellings: rewrite them plainly
    rm -rf "$dir"/res/*-v31
    find "$dir/res" -name '*.xml' -exec sed -i \
        -e 's/<id name=/<item type="id" name=/g' \
        -e '/<declare-styleable/,/<\/declare-styleable>/s/\(<attr\) format="[^"]*"\( name="android:\)/\1\2/g' \
        -e '/<declare-styleable/,/<\/declare-styleable>/s/\(<attr name="android:[^"]*"\) format="[^"]*"/\1/g' \
        -e 's/"@id\//"@+id\//g' \
        -e 's/<dimen name="\([^"]*\)">\([^<]*%\)<\/dimen>/<item type="dimen" format="fraction" name="\1">\2<\/item>/g' {} +
    res+=(-S "$dir/res")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    -J target/generated-sources/r -F target/resources.ap_ --extra-packages \
androidx.appcompat:androidx.appcompat.resources:androidx.cardview:androidx.constraintlayout.widget:\
androidx.coordinatorlayout:androidx.core:androidx.drawerlayout:androidx.fragment:androidx.lifecycle.runtime:\
androidx.lifecycle.viewmodel:androidx.recyclerview:androidx.savedstate:androidx.transition:androidx.viewpager2:\
com.google.android.material
