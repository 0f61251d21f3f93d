#!/usr/bin/env bash
# Runs before Kotlin compiles: unpacks the AARs that Maven copied to target/aars, puts their classes
# on the class path (target/classes), and makes R for the app and every library with Debian's aapt,
# plus the BuildConfig that Android's build would write.
set -euo pipefail
cd "$(dirname "$0")/.."
# copy-dependencies fills target/aars anew each build: an AAR of an older version left there breaks aapt
trap 'rm -rf target/aars' EXIT
out=target/aar-unpacked
gen=target/generated-sources/android
rm -rf "$out" "$gen"
mkdir -p "$out" "$gen/online/evtaro/app" target/classes
res=()
pkgs=()
for aar in target/aars/*.aar; do
    dir="$out/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d target/classes; fi
    if [ -d "$dir/res" ]; then
        # aapt v1 reads ids as <item type="id">, not in aapt2's <id> form
        find "$dir/res" -path '*/values*' -name '*.xml' \
            -exec sed -i 's#<id name="\([^"]*\)"[^>]*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$dir/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F target/resources.ap_ \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
cat > "$gen/online/evtaro/app/BuildConfig.java" <<'JAVA'
package online.evtaro.app;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
}
JAVA
javac -nowarn -d target/classes $(find "$gen" -name '*.java')
