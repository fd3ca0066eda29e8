#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AAR dependencies onto the class path,
# runs aapt to make R.java and the binary resource package, and writes the file through which
# Robolectric finds them.
set -euo pipefail
base="$1"
target="$base/target"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/aar-unpacked"

res_args=()
packages=()
for aar in "$target"/aar/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar)
  dir="$target/aar-unpacked/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
  fi
  classes="$target/classes"
  case "$name" in androidx.test.*) classes="$target/test-classes" ;; esac
  if [ -f "$dir/classes.jar" ]; then
    unzip -q -o "$dir/classes.jar" -d "$classes"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

# The app's assets: the files of src/main/assets and the SQLite files made from the schemas in src/main/db.
assets="$target/assets"
mkdir -p "$assets"
cp -r "$base/src/main/assets/." "$assets/"
for name in Norvivel hi_Norvivel sho_Norvivel chumoshi_Norvivel; do
  db="$assets/$name.sqlite"
  rm -f "$db"
  python3 -c 'import sqlite3,sys; c=sqlite3.connect(sys.argv[1]); c.executescript(open(sys.argv[2]).read()); c.commit()' "$db" "$base/src/main/db/Norvivel.sql"
done
rm -f "$assets/FAQ_Master.sqlite"
python3 -c 'import sqlite3,sys; c=sqlite3.connect(sys.argv[1]); c.executescript(open(sys.argv[2]).read()); c.commit()' "$assets/FAQ_Master.sqlite" "$base/src/main/db/FAQ_Master.sql"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay ${extra:+--extra-packages "$extra"} \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -A "$assets" -I "$framework"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
PROPS

# The stub server's self-signed certificate for the hosts the app names, a trust store holding
# it, and a hosts file that maps those names to this machine (see README).
stub="$target/stub"
mkdir -p "$stub"
if [ ! -f "$stub/keystore.p12" ]; then
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -storetype PKCS12 \
    -keystore "$stub/keystore.p12" -storepass changeit -keypass changeit -dname "CN=stub" \
    -ext "SAN=dns:service.example,dns:gateway.example,dns:api-gw.example,dns:help.example,dns:app-support.example,dns:portal.example,ip:127.0.0.1" >/dev/null 2>&1
  keytool -exportcert -alias stub -keystore "$stub/keystore.p12" -storepass changeit -rfc -file "$stub/stub.crt" >/dev/null 2>&1
  rm -f "$stub/truststore.p12"
  keytool -importcert -noprompt -alias stub -file "$stub/stub.crt" -storetype PKCS12 \
    -keystore "$stub/truststore.p12" -storepass changeit >/dev/null 2>&1
fi
echo "127.0.0.1 service.example gateway.example api-gw.example help.example app-support.example portal.example" > "$stub/hosts"

# The native stand-ins of stubs/native, built for this machine (see README).
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p "$target/native"
for src in "$base"/stubs/native/*.c; do
  lib="$target/native/lib$(basename "$src" .c).so"
  if [ ! -f "$lib" ] || [ "$src" -nt "$lib" ]; then
    gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -o "$lib" "$src" -ltiff -lpng -ljpeg
  fi
done
