#!/usr/bin/env bash
# Make the AARs of pom.xml's dependency tree usable by plain Maven.
#  1. installs the tiny build extension local.build:aar-as-jar:1 (a plexus components.xml that maps
#     <type>aar</type> to the file extension .jar and puts it on class paths) into the local repository
#  2. lists the dependency tree (dependency:collect: POMs only, no files)
#  3. for every artifact whose POM says <packaging>aar</packaging>: fetches the .aar (one Maven run),
#     writes its classes.jar (with any libs/*.jar merged in) as <local repo>/G/A/V/A-V.jar (central has
#     no .jar for an AAR; an untracked file in the local repository counts as locally installed)
#     and unpacks res/, AndroidManifest.xml, R.txt into .aar-repo/G/A/V/aar/
#  4. writes .aar-repo/aars.txt: the unpacked AAR folders of this tree, for tools/aapt.sh
# Idempotent; rerun whenever dependencies change. Needs: mvn, jar (JDK), unzip.
set -euo pipefail
cd "$(dirname "$0")/.."
ROOT=$PWD
REPO=$ROOT/.aar-repo
M2=${MAVEN_REPO_LOCAL:-$HOME/.m2/repository}
MVN="mvn -B -q ${MAVEN_REPO_LOCAL:+-Dmaven.repo.local=$MAVEN_REPO_LOCAL}"
DEP=org.apache.maven.plugins:maven-dependency-plugin:3.8.1

ext=$M2/local/build/aar-as-jar/1
rm -rf "$ext" && mkdir -p "$ext"
(cd tools/aar-ext && jar cf "$ext/aar-as-jar-1.jar" META-INF)
printf '<project><modelVersion>4.0.0</modelVersion><groupId>local.build</groupId><artifactId>aar-as-jar</artifactId><version>1</version></project>\n' > "$ext/aar-as-jar-1.pom"

mkdir -p target "$REPO"
# gridpad: its POM imports a compose BOM that is not served, so its classes come from the AAR alone
if [ ! -f "$REPO/gridpad-1.1.0.jar" ]; then
  rm -rf target/gridpad && mkdir -p target/gridpad
  (cd target/gridpad && $MVN org.apache.maven.plugins:maven-dependency-plugin:2.8:get -Dartifact=com.touchlane:gridpad:1.1.0:aar -Dtransitive=false && unzip -qo "$M2/com/touchlane/gridpad/1.1.0/gridpad-1.1.0.aar" classes.jar)
  mv target/gridpad/classes.jar "$REPO/gridpad-1.1.0.jar"
fi
$MVN $DEP:collect -DoutputFile=target/aar-collect.txt
# lines like "   androidx.core:core:jar:1.16.0:compile"
grep -oE '^\s+[A-Za-z0-9_.-]+:[A-Za-z0-9_.-]+:(jar|aar):[^:]+:(compile|runtime|test|provided)' target/aar-collect.txt \
  | awk '{print $1}' | sort -u > target/aar-all.txt

: > target/aar-needed.txt
while IFS=: read -r g a t v s; do
  pom="$M2/${g//.//}/$a/$v/$a-$v.pom"
  [ -f "$pom" ] || { echo "prepare-aars: no POM for $g:$a:$v" >&2; continue; }
  grep -q '<packaging>aar</packaging>' "$pom" || continue
  echo "$g:$a:$v" >> target/aar-needed.txt
done < target/aar-all.txt

todo=()
while IFS=: read -r g a v; do
  [ -f "$REPO/${g//.//}/$a/$v/aar/.done" ] && [ -f "$M2/${g//.//}/$a/$v/$a-$v.jar" ] || todo+=("$g:$a:$v")
done < target/aar-needed.txt
if [ ${#todo[@]} -gt 0 ]; then
  # fetch the .aar files with one Maven run, outside this project (so without the extension)
  mkdir -p target/aar-fetch
  {
    echo '<project><modelVersion>4.0.0</modelVersion><groupId>local.build</groupId><artifactId>aar-fetch</artifactId><version>1</version><dependencies>'
    for c in "${todo[@]}"; do IFS=: read -r g a v <<<"$c"
      echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
    done
    echo '</dependencies></project>'
  } > target/aar-fetch/pom.xml
  (cd target/aar-fetch && $MVN $DEP:resolve >/dev/null)
  for c in "${todo[@]}"; do IFS=: read -r g a v <<<"$c"
    aar="$M2/${g//.//}/$a/$v/$a-$v.aar"
    dir="$REPO/${g//.//}/$a/$v"
    rm -rf "$dir" && mkdir -p "$dir/aar" "$dir/cls"
    (cd "$dir/aar" && unzip -qo "$aar" && rm -rf jni lint.jar annotations.zip)
    [ -f "$dir/aar/classes.jar" ] && (cd "$dir/cls" && unzip -qo ../aar/classes.jar && rm ../aar/classes.jar)
    for j in "$dir"/aar/libs/*.jar; do [ -f "$j" ] && (cd "$dir/cls" && unzip -qo "$j" && rm -f META-INF/MANIFEST.MF); done
    m2d="$M2/${g//.//}/$a/$v"
    jar cf "$m2d/$a-$v.jar" -C "$dir/cls" .
    # untracked = locally installed, found whatever repository the resolver asks
    rm -f "$m2d/$a-$v.jar.lastUpdated"; [ -f "$m2d/_remote.repositories" ] && sed -i "/^$a-$v\.jar>/d" "$m2d/_remote.repositories"
    # aapt (v1) does not know aapt2's short <id name=".."/>, nor android:lStar (API 31; its framework is API 29)
    [ -d "$dir/aar/res" ] && find "$dir/aar/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"[[:space:]]*/>##g; s#android:lStar="[^"]*"##g' {} +
    rm -rf "$dir/cls"; touch "$dir/aar/.done"
  done
fi

# the AAR folders of this tree, for aapt
: > "$REPO/aars.txt"
while IFS=: read -r g a v; do echo "$REPO/${g//.//}/$a/$v/aar" >> "$REPO/aars.txt"; done < target/aar-needed.txt
echo "prepare-aars: $(wc -l < target/aar-needed.txt) AARs ready"
