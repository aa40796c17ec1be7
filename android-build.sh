#!/usr/bin/env bash
# Android build steps Maven has no plugin for here: unpack the AARs that Maven copied to
# target/aars (runtime) and target/test-aars, patch their resources for Debian's aapt v1 (API 29),
# run aapt to make R and resources.ap_, and write each library's R class.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/generated-sources/r $T/classes $T/test-classes

unpack() { # aar file, class output folder
    local name dir
    name=$(basename "$1" .aar)
    dir=$T/aar/$name
    unzip -qo "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    return 0
}
for a in $T/aars/*.aar; do unpack "$a" $T/classes; done
for a in $T/test-aars/*.aar; do
    [ -f "$T/aars/$(basename "$a")" ] || unpack "$a" $T/test-classes
done

res_args=()
for dir in $T/aar/*/; do
    res=${dir}res
    [ -d "$res" ] || continue
    rm -rf "$res"/*-v3[0-9]* "$res"/*-v3[0-9]
    find "$res" -name '*.xml' -path '*/values*' -print0 | xargs -0 -r perl -0pi -e '
        s/<attr name="android:lStar"\s*\/>/<attr name="android_lStar" format="float"\/>/g;
        s/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;
        s/<dimen name="([^"]+)">([^<]*%)<\/dimen>/<item name="$1" type="dimen">$2<\/item>/g;
        s/<attr format="[^"]+" (name="android:)/<attr $1/g; s/(<attr name="android:[^"]+")\s+format="[^"]+"/$1/g;'
    macros=$(grep -rhoE '<macro name="[^"]+">[^<]*</macro>' "$res" || true)
    if [ -n "$macros" ]; then
        find "$res" -name '*.xml' -print0 | MACROS=$macros xargs -0 perl -0pi -e '
            BEGIN { %m = map { /name="([^"]+)">([^<]*)</ ? ($1, $2) : () } split /\n/, $ENV{MACROS} }
            s/\@macro\/([A-Za-z0-9_.]+)/$m{$1}/g; s/[ \t]*<macro name[^\n]*\n//g;'
    fi
    find "$res" -path '*/layout*' -name '*.xml' -print0 | xargs -0 -r sed -i 's/"@id\//"@+id\//g'
    res_args+=(-S "$res")
done

aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    -S src/main/res "${res_args[@]}" -I $FW -J $T/generated-sources/r \
    --output-text-symbols $T -F $T/resources.ap_

# One R class per library, holding its own symbols with the app's ids.
for dir in $T/aar/*/; do
    [ -s "${dir}R.txt" ] || continue
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${dir}AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && [ "$pkg" != space.milenix.soap2day ] || continue
    out=$T/generated-sources/r/${pkg//.//}
    mkdir -p "$out"
    awk -v pkg="$pkg" '
        FNR == NR { id[$2 " " $3] = $0; next }
        FNR == 1 { print "package " pkg ";\npublic final class R {" }
        { k = $2 " " $3; if (k in id) { split(id[k], f, " "); v = substr(id[k], length(f[1] f[2] f[3]) + 4)
          cls[$2] = cls[$2] "    public static " ($1 == "int[]" ? "final int[] " : "final int ") $3 " = " v ";\n" } }
        END { for (c in cls) print "  public static final class " c " {\n" cls[c] "  }"; print "}" }
    ' $T/R.txt "${dir}R.txt" > "$out/R.java"
done
