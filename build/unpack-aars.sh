#!/bin/bash
# Unzips the classes of each AAR in folder $1 (its classes.jar and libs/*.jar) into folder $2.
set -euo pipefail
mkdir -p "$2"
tmp=$(mktemp -d)
trap 'rm -rf "$tmp"' EXIT
for aar in "$1"/*.aar; do
	rm -rf "${tmp:?}"/*
	unzip -qo "$aar" '*.jar' -d "$tmp"
	for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
		if [ -f "$jar" ]; then unzip -qo "$jar" '*.class' -d "$2"; fi
	done
done
