#!/bin/bash
# Starts the stand-in server by itself, in the foreground, on ports 80 and 443 of the loopback address (needs root):
# compiles stubs/server/src with javac against Gson from ~/.m2 into target/standin-classes and makes the certificates
# in target/standin when missing. Optional arguments: other HTTP and HTTPS ports.
set -euo pipefail
root=$(cd "$(dirname "$0")/../.." && pwd)
gson=$HOME/.m2/repository/com/google/code/gson/gson/2.10.1/gson-2.10.1.jar
out=$root/target/standin-classes
mkdir -p "$out"
javac -nowarn -d "$out" -cp "$gson" $(find "$root/stubs/server/src" -name '*.java' ! -name ServerListener.java)
bash "$root/stubs/server/make-certs.sh" "$root/target/standin"
exec java -cp "$out:$gson" standin.StandInServer "$root/stubs/server/seed.json" "$root/target/standin/server.p12" changeit "$@"
