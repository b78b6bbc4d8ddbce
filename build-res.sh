# Links the app's and the support libraries' resources with Debian's aapt: R.java for each package
# and the resource apk that Robolectric loads; unpacks the AARs' classes into the class folders.
set -e
T=target
mkdir -p $T/classes $T/generated-sources/r
S=''; P=''
for f in $T/aar/*.aar; do
  d=${f%.aar}; rm -rf $d; mkdir -p $d; unzip -q -o $f -d $d
  [ -f $d/classes.jar ] && unzip -q -o $d/classes.jar -d $T/classes -x 'META-INF/*'
  if [ -d $d/res ] && [ -n "$(ls $d/res)" ]; then S="$S -S $d/res"; P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"; fi
done
A=''; [ -d src/main/assets ] && A='-A src/main/assets'
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S $A --extra-packages ${P#:} \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_
mkdir -p $T/test-classes
for f in $T/testaar/*.aar; do unzip -p $f classes.jar > $T/testaar/tmp.jar; unzip -q -o $T/testaar/tmp.jar -d $T/test-classes -x 'META-INF/*'; done
