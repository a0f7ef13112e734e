#!/usr/bin/env bash
# Compiles the whole tree, the excludes list ignored, and counts the errors that remain, by file.
# Not part of CI: it measures the work left.  Usage: build/whole-tree.sh [report file]
cd "$(dirname "$0")/.." || exit 1
report=${1:-target/whole-tree.txt}
mvn -B -q generate-sources dependency:build-classpath -Dmdep.outputFile=target/whole-tree.cp >/dev/null || exit 1
mkdir -p target/whole-tree
# Kotlin first (its classes serve the Java files); its errors are counted too.
mvn -B -Pwhole-tree process-sources > target/whole-tree/kotlin.log 2>&1
grep -E '^\[ERROR\] /.*\.kt: \(' target/whole-tree/kotlin.log | sed -E 's#^\[ERROR\] .*/included-src/([^:]+): .*#\1#' > target/whole-tree/errors.txt
find src/main/java -name '*.java' > target/whole-tree/files.txt
javac -nowarn -proc:none -Xmaxerrs 1000000 -encoding UTF-8 --release 17 -d target/whole-tree/classes \
    -cp "$(cat target/whole-tree.cp):target/classes" -sourcepath target/generated-sources/r \
    @target/whole-tree/files.txt > target/whole-tree/javac.log 2>&1
grep -oE '^src/main/java/[^:]+\.java:[0-9]+: error' target/whole-tree/javac.log \
    | sed -E 's#^src/main/java/([^:]+):[0-9]+: error#\1#' >> target/whole-tree/errors.txt
sort target/whole-tree/errors.txt | uniq -c | sort -rn > "$report"
echo "errors: $(wc -l < target/whole-tree/errors.txt) in $(wc -l < "$report") files (by file: $report)"
# Put the normal build's sources back.
mvn -B -q initialize >/dev/null
