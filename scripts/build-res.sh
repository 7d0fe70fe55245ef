#!/usr/bin/env bash
# Runs in generate-sources: unpacks the AARs that maven-dependency-plugin copied to target/aars, puts their classes
# on the class path (target/classes), builds R and target/resources.ap_ with aapt, writes Robolectric's test config
# and makes the backend replacement's certificate (stubs/).
set -euo pipefail
cd "$(dirname "$0")/.."
T="$PWD/target"
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools" "$T/stubs"
res=(-S src/main/res)
pkgs=()
for aar in "$T"/aars/*.aar; do
  d="$T/aar/$(basename "$aar" .aar)"
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes" -x 'META-INF/*'
  fi
  [ -d "$d/res" ] && res+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" \
  ${extra:+--extra-packages "$extra"} -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.bralanex.topaapp
PROPS
if [ ! -f "$T/stubs/truststore.p12" ]; then
  san=$(awk '$1 == "127.0.0.1" { for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i }' stubs/hosts)
  keytool -genkeypair -noprompt -alias backend -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext "san=$san" -storetype PKCS12 -keystore "$T/stubs/backend.p12" -storepass changeit -keypass changeit
  keytool -exportcert -alias backend -keystore "$T/stubs/backend.p12" -storepass changeit -file "$T/stubs/backend.crt"
  keytool -importcert -noprompt -alias backend -file "$T/stubs/backend.crt" -storetype PKCS12 \
    -keystore "$T/stubs/truststore.p12" -storepass changeit
fi
