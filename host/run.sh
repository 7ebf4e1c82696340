#!/bin/bash
# Starts the project's Eclipse 4.34 workbench (host/target/eclipse, assembled by `mvn package`) with the
# project's plug-ins installed, and plugin_customization.ini as its preference defaults.
# usage: host/run.sh [-data WORKSPACE] [more Eclipse arguments]
# The workspace defaults to host/target/workspace. Without $DISPLAY the workbench gets its own Xvfb.
# env: JAVA_HOME; HOST_VMARGS, HOST_BUNDLES (more JVM arguments and osgi.bundles entries; the tests use them)
set -u
T=$(cd "$(dirname "$0")" && pwd)/target
[ -f "$T/eclipse/configuration/config.ini" ] || { echo "no $T/eclipse: run mvn -B -q package -DskipTests" >&2; exit 1; }
CONF=$(mktemp -d "$T/configuration.XXXX")   # a fresh OSGi configuration for each start
trap 'rm -rf "$CONF"' EXIT; trap exit INT TERM
sed "s|^osgi.bundles=.*|&${HOST_BUNDLES:+,$HOST_BUNDLES}|" "$T/eclipse/configuration/config.ini" > "$CONF/config.ini"
if [ -z "${DISPLAY:-}" ]; then
  Xvfb -displayfd 3 -screen 0 "${HOST_SCREEN:-1280x1024x24}" -nolisten tcp 3>"$CONF/display" 2>"$CONF/xvfb.log" &
  XVFB=$!
  trap 'kill $XVFB 2>/dev/null; rm -rf "$CONF"' EXIT
  for i in $(seq 100); do [ -s "$CONF/display" ] && break; sleep 0.1; done
  export DISPLAY=:$(head -1 "$CONF/display")
fi
case " $* " in *" -data "*) ;; *) set -- -data "$T/workspace" "$@" ;; esac
export GDK_BACKEND=x11 NO_AT_BRIDGE=1
"${JAVA_HOME:+$JAVA_HOME/bin/}java" -Xmx1g ${HOST_VMARGS:-} -jar "$(ls "$T"/eclipse/plugins/org.eclipse.equinox.launcher_*.jar)" \
  -configuration "$CONF" -consoleLog -pluginCustomization "${T%/target}/plugin_customization.ini" \
  -application org.eclipse.ui.ide.workbench "$@"
