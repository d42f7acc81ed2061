#!/usr/bin/env bash
# Starts the CC management server. This folder is the install dir: Runable/ (where it runs), Web/ (Tomcat), security/.
#   ./cc.sh APPLICATION   console mode: type device, manager, proxy, tomcat, ldap or exit
#   ./cc.sh               service mode (Tanuki wrapper without its native part): stops on SIGTERM
#   ./cc.sh install       only the first-start steps below
# First start does what the installer did: builds the classes, makes the key store in security/ and
# Runable/conf/adsinit.ldif (this server's record, with a new server ID) from its template.
# CC_HOME: another install dir; CC_HTTP_PORT, CC_HTTPS_PORT, CC_ADMIN_PORT, CC_DEVICE_PORT, CC_VIEWER_PORT:
# the ports written in this server's record (the settings' defaults otherwise); JAVA_OPTS: JVM options.
set -e
root=$(cd "$(dirname "$0")" && pwd)
home=${CC_HOME:-$root}
if [ ! -f "$root/target/classpath.txt" ] || [ ! -d "$root/target/classes/jcc" ]; then
	(cd "$root" && mvn -B -q -DskipTests package)
fi
if [ ! -f "$home/Runable/conf/adsinit.ldif" ]; then
	mkdir -p "$home/Runable/conf" "$home/security" "$home/Web/temp"
	touch "$home/Runable/register.txt"	# the registration request a slave uploads to its master
	if [ "$home" != "$root" ]; then cp -r "$root/Runable/source" "$home/Runable/"; cp -r "$root/Web/." "$home/Web/"; fi
	[ -f "$home/security/.keystore" ] || keytool -genkeypair -alias tomcat -keyalg RSA -keysize 2048 -storetype JKS \
		-validity 3650 -dname "CN=$(hostname)" -keystore "$home/security/.keystore" -storepass changeit -keypass changeit
	sed -e "s/REPL_SERVID/$(printf '%08X' "$(date +%s)")/g" -e "s/REPL_SERVNAME/$(hostname)/g" \
		-e "s/REPL_CURTIMESTAMP/$(date +%s)000/g" -e "s/REPL_HTTPPORT/${CC_HTTP_PORT:-80}/g" \
		-e "s/REPL_HTTPSPORT/${CC_HTTPS_PORT:-443}/g" -e "s/REPL_MANAGEPORT/${CC_ADMIN_PORT:-9001}/g" \
		-e "s/REPL_DEVICEPORT/${CC_DEVICE_PORT:-9000}/g" -e "s/REPL_VIEWERPORT/${CC_VIEWER_PORT:-9003}/g" \
		"$home/Runable/source/adsinit.ldif.src" > "$home/Runable/conf/adsinit.ldif"
fi
[ "$1" = install ] && exit 0
cd "$home/Runable"
exec java $JAVA_OPTS -cp "$root/target/classes:$(cat "$root/target/classpath.txt")" jcc.manager.Main "$@"
