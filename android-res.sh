#!/bin/bash
# Unpacks the AARs that aars.txt lists (the pom fetches them into target/aar), packages the app's
# and their resources with aapt into target/app.ap_, which Robolectric reads, and compiles every
# package's R class and the AARs' classes into target/classes.
set -e
shopt -s nullglob
cd target/aar
for a in */*.aar; do unzip -qo "$a" -d "${a%/*}"; done
# Debian's aapt reads no <id> tags, and its framework has no android:lStar.
sed -i -e 's/<id name=/<item type="id" name=/g' -e 's#</id>#</item>#g' -e 's#<attr name="android:lStar"/>##g' */res/values*/*.xml
mkdir -p ../r ../classes
aapt package -f -m --auto-add-overlay --non-constant-id -I /usr/share/android-framework-res/framework-res.apk \
  -M ../../src/main/AndroidManifest.xml -S ../../src/main/res $(printf -- '-S %s ' */res) \
  --extra-packages "$(sed -n 's/.*package="\([^"]*\)".*/\1/p' */AndroidManifest.xml | paste -sd:)" -J ../r -F ../app.ap_
javac -nowarn -d ../classes $(find ../r -name R.java)
for j in */classes.jar */libs/*.jar; do unzip -qo "$j" -d ../classes; done
