#!/bin/sh
# Starts one program in the host stand-in:  ./run.sh <program> [baseDir]
# Programs: base, remote, mail, reader, music, radio, mixtape, video, phone, photos.
# Extra JVM settings (host settings) go in PEPPER_OPTS, e.g. PEPPER_OPTS=-Dpepper.debug=true
set -e
cd "$(dirname "$0")"
case "$1" in
  base) mod=002_base ;;
  remote) mod=001_remoteControl ;;
  mail) mod=003_mailwriter ;;
  reader) mod=004_mobireader ;;
  music|radio|mixtape|video) mod=005_music ;;
  phone) mod=006_phone ;;
  photos) mod=007_photolibrary ;;
  *) echo "usage: ./run.sh <base|remote|mail|reader|music|radio|mixtape|video|phone|photos> [baseDir]" >&2; exit 2 ;;
esac
# The host puts the program's base dir on its class path (programs find their files as resources).
base="${2:-$HOME/.pepper/$1}"
mkdir -p "$base"
if [ ! -d "$mod/target/lib" ]; then
  mvn -q -B package -DskipTests -pl "$mod" -am >&2
fi
exec java -Djava.library.path=stubs/target/native $PEPPER_OPTS \
  -cp "$mod/target/classes:$mod/target/lib/*:$base" com.pelnono.platform.host.PepperHost "$mod/src/main/package/$1" "$base"
