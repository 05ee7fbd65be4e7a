# Unpacks AAR classes and links all resources into target/res.apk with aapt.
set -e
cap=node_modules/@capacitor/android/capacitor/src/main
t=$PWD/target
rm -rf $t/aar-res $t/r $t/assets
mkdir -p $t/aar-res $t/classes/com/android/tools $t/r $t/assets
res=(-S src/main/res -S $cap/res)
pkgs=com.getcapacitor.android
for a in $t/aar/*.aar; do
  d=$t/aar-res/$(basename $a .aar)
  unzip -qo $a -d $d
  [ ! -f $d/classes.jar ] || unzip -qo $d/classes.jar -d $t/classes
  if [ -d $d/res ]; then
    # This aapt knows no <id> tag and no attribute newer than API 29.
    find $d/res -name '*.xml' -exec sed -i 's/<id \(name="[^"]*"\)/<item type="id" \1/; /android:lStar/d' {} +
    res+=(-S $d/res)
  fi
  pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
cp -r src/main/assets/. $cap/assets/. $t/assets
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  "${res[@]}" -A $t/assets -m -J $t/r --custom-package ${pkgs%%:*} --extra-packages ${pkgs#*:} -F $t/res.apk
printf 'android_merged_manifest=%s\nandroid_merged_assets=%s\nandroid_resource_apk=%s\n' \
  $PWD/src/main/AndroidManifest.xml $t/assets $t/res.apk > $t/classes/com/android/tools/test_config.properties
