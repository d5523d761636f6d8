#!/usr/bin/env bash
# Build step run by maven-antrun-plugin in generate-sources (see pom.xml):
# unzips the AARs that maven-dependency-plugin copied (classes.jar and libs/*.jar into the classes folder),
# rewrites their res/ for Debian's aapt (v1), runs aapt once (R of com.ixbevo.remoteeye, resource APK, R.txt),
# writes each library's R.java from its own R.txt with the merged ids, and makes the hub's TLS key store.
# Usage: android-res.sh <basedir> <build dir> <framework-res.apk> <resource apk>
set -euo pipefail
base=$1 out=$2 fw=$3 apk=$4
aars=$out/aars un=$out/aar classes=$out/classes gen=$out/generated-sources/aapt
mkdir -p "$un" "$classes"
rm -rf "$gen"; mkdir -p "$gen"

# unzip each AAR once per version (the folder name carries group, name and version)
for f in "$aars"/*.aar; do
  d=$un/$(basename "$f" .aar)
  if [ ! -f "$d/.done" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"
    if [ -d "$d/res" ]; then
      # aapt2 forms Debian's aapt rejects: <id name=".."/>, format on android: attrs, forward @id refs
      grep -rlE '<id name=|<attr [^>]*name="android:' "$d/res"/values* 2>/dev/null | xargs -r perl -pi -e '
        s{<id name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
        s{<id name="([^"]+)"\s*>\s*</id>}{<item type="id" name="$1"/>}g;
        s{<attr format="[^"]*" name="(android:[^"]+)"}{<attr name="$1"}g;
        s{<attr name="(android:[^"]+)" format="[^"]*"}{<attr name="$1"}g;' || true
      find "$d/res" -type f -name '*.xml' ! -path '*/values*' -print0 | xargs -0 -r grep -l '"@id/' | xargs -r sed -i 's|"@id/|"@+id/|g' || true
    fi
    touch "$d/.done"
  fi
done

# classes into the classes folder (kept up to date by jar time stamps)
resdirs=() pkgs=()
for f in "$aars"/*.aar; do
  d=$un/$(basename "$f" .aar)
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qou "$j" -d "$classes" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' || true
  done
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && resdirs+=(-S "$d/res")
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$p" ] && [ -s "$d/R.txt" ] && [ "$p" != androidx.cardview ] && pkgs+=("$p:$d/R.txt")
done

# one aapt run: app res first (it wins), then every library's res
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -I "$fw" \
  -S "$base/src/main/res" "${resdirs[@]}" -A "$base/src/main/assets" \
  -J "$gen" --custom-package com.ixbevo.remoteeye --output-text-symbols "$out" -F "$apk"

# each library's R from its R.txt, with the values of the merged R.txt (same package's R.txt files joined)
perl -e '
  my ($gen, $all, @libs) = @ARGV; my %v;
  open my $a, "<", $all or die; while (<$a>) { chomp; my ($t, $ty, $n, $val) = split / /, $_, 4; $v{"$ty $n"} = [$t, $val]; }
  my %p;
  for (@libs) { my ($pk, $f) = split /:/, $_, 2; open my $h, "<", $f or die;
    while (<$h>) { my (undef, $ty, $n) = split / /; $p{$pk}{$ty}{$n} = 1 if defined $n && exists $v{"$ty $n"}; } }
  for my $pk (keys %p) {
    (my $dir = $pk) =~ s{\.}{/}g; $dir = "$gen/$dir"; system("mkdir", "-p", $dir);
    open my $o, ">", "$dir/R.java" or die;
    print $o "package $pk;\n\npublic final class R {\n";
    for my $ty (sort keys %{$p{$pk}}) {
      print $o "  public static final class $ty {\n";
      for my $n (sort keys %{$p{$pk}{$ty}}) { my ($t, $val) = @{$v{"$ty $n"}};
        $val =~ s/^\{ *(.*?) *\}$/{ $1 }/;
        print $o "    public static final $t $n = $val;\n"; }
      print $o "  }\n";
    }
    print $o "}\n";
  }' "$gen" "$out/R.txt" "${pkgs[@]}"

# the hub server's TLS key store (the app JVM trusts it)
ks=$out/hub-tls.p12
[ -f "$ks" ] || keytool -genkeypair -keystore "$ks" -storetype PKCS12 -storepass changeit -keypass changeit \
  -alias hub -keyalg RSA -keysize 2048 -validity 36500 -dname CN=app.vendor.example \
  -ext SAN=dns:app.vendor.example,dns:app.service.example,dns:localhost >/dev/null 2>&1
