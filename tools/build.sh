#!/bin/bash
# Android build steps Maven has no plugin for: the AARs' classes, R.java and the
# resources apk (Debian's aapt), Robolectric's test config, the native stand-ins
# (gcc) and the stand-in server's HTTPS key (keytool).
set -e
T=$1; B=$2; PORT=${3:-18443}
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/native"

RES=(); PKGS=jp.co.brisarex.android.libs
for a in "$T"/aars/*.aar; do
  d=${a%.aar}
  if [ ! -d "$d" ]; then
    unzip -qo "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes" -x 'META-INF/*' 2>/dev/null
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes" -x 'META-INF/*' 2>/dev/null; done
  fi
  [ -d "$d/res" ] && RES+=(-S "$d/res")
  PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done

# the stand-in game server's port (mvn -DgamePort=N) replaces the one in urls.xml
mkdir -p "$T/port-res/values"
sed "s|127.0.0.1:18443/|127.0.0.1:$PORT/|" "$B/src/main/res/values/urls.xml" > "$T/port-res/values/urls.xml"

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$B/src/main/AndroidManifest.xml" -S "$T/port-res" -S "$B/src/main/res" "${RES[@]}" -A "$B/src/main/assets" \
  -I "$FW" --extra-packages "$PKGS" -J "$T/generated-sources/r" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_resource_apk=$T/resources.ap_
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_merged_assets=$B/src/main/assets
android_custom_package=jp.ne.d2c.venusr
P

JH=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}
for c in "$B"/stubs/native/*.c; do
  [ -f "$c" ] || continue
  n=$(basename "$c" .c)
  gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" "$c" -o "$T/native/lib$n.so" $(sed -n 's|^// LIBS: ||p' "$c")
done

[ -f "$T/server.jks" ] || keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=127.0.0.1 -ext SAN=ip:127.0.0.1,dns:localhost -keystore "$T/server.jks" \
  -storepass changeit -keypass changeit -noprompt >/dev/null 2>&1
