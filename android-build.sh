#!/usr/bin/env bash
# Build step of pom.xml (generate-sources): unpacks the AARs that maven-dependency-plugin copied
# (classes onto the class path, resources into the link), links the app's resources, manifest and
# assets with Debian's aapt into the resource apk that Robolectric reads, compiles the libraries'
# R classes (the app keeps its own R.java) and makes the certificate of the HTTPS stand-in in stubs/.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf aar/x r tls && mkdir -p aar/x r tls classes test-classes/com/android/tools
packages=() resources=()
for aar in aar/all/*.aar; do
  name=$(basename "$aar" .aar) out=classes
  [ -e "aar/main/$name.aar" ] || out=test-classes
  unzip -qo "$aar" -d "aar/x/$name"
  [ ! -f "aar/x/$name/classes.jar" ] || unzip -qo "aar/x/$name/classes.jar" -d "$out"
  if [ "$out" = classes ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "aar/x/$name/AndroidManifest.xml")")
    [ ! -d "aar/x/$name/res" ] || resources+=(-S "aar/x/$name/res")
  fi
done
# Debian's aapt (API 29) knows neither android:lStar nor <id name=.../>.
find aar/x -path '*/res/values*/*.xml' -exec sed -i -e '/android:lStar/d' -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${resources[@]}" \
  -A ../src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J r -F resources.apk
rm r/ru/obdarix/obdarix_android/R.java
javac -nowarn -d classes $(find r -name R.java)
cat > test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/../src/main/AndroidManifest.xml
android_resource_apk=$PWD/resources.apk
android_custom_package=ru.obdarix.obdarix_android
END
keytool -genkeypair -alias server -keyalg EC -groupname secp256r1 -dname CN=sample.example -validity 30 \
  -ext SAN=dns:sample.example,dns:player-api.smotrim.ru -storetype PKCS12 -keystore tls/server.p12 -storepass changeit
keytool -exportcert -rfc -alias server -keystore tls/server.p12 -storepass changeit -file tls/server.cer
keytool -importcert -noprompt -alias server -file tls/server.cer -storetype PKCS12 -keystore tls/trust.p12 -storepass changeit
