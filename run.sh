#!/usr/bin/env bash
# Builds the plug-in and starts the admin program in its host: an Eclipse 4.38 workbench run by
# the Equinox launcher. Needs a display (under no desktop: xvfb-run -a ./run.sh).
# Arguments: -Dkey=value settings go to the Java VM (they win over jhaven.properties), the rest to
# the launcher. Example: ./run.sh -Djhaven.db.dir=/tmp/jhaven-db -Djhaven.client.mode=true
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B package -DskipTests

# Each start gets its own install dir (copies of the bundles, configuration, workspace), so that
# several starts can run at once and a later build does not change the jars of a running one.
install_dir="$PWD/target/run/$$"
rm -rf "$install_dir"
mkdir -p "$install_dir/plugins" "$install_dir/configuration"
trap 'rm -rf "$install_dir"' EXIT
cp target/bundles/*.jar target/com.eldano.jhaven.admin-*.jar "$install_dir/plugins/"

bundles=""
for jar in "$install_dir"/plugins/*.jar; do
	case "$(basename "$jar")" in
	org.eclipse.osgi-*|org.eclipse.equinox.launcher-*) continue ;;
	org.apache.felix.scr-*|org.eclipse.equinox.common-*|org.eclipse.equinox.event-*) start="@2:start" ;;
	org.eclipse.core.runtime-*) start="@4:start" ;;
	*) start="" ;;
	esac
	bundles="$bundles${bundles:+,}reference:file:$jar$start"
done
cat > "$install_dir/configuration/config.ini" <<EOF
eclipse.application=com.eldano.jhaven.admin.application
osgi.bundles.defaultStartLevel=4
osgi.bundles=$bundles
EOF

vm_args=()
launcher_args=()
for arg in "$@"; do
	case "$arg" in
	-D*) vm_args+=("$arg") ;;
	*) launcher_args+=("$arg") ;;
	esac
done
java "${vm_args[@]}" -Dosgi.framework="file:$(echo "$install_dir"/plugins/org.eclipse.osgi-*.jar)" \
	-jar "$(echo "$install_dir"/plugins/org.eclipse.equinox.launcher-*.jar)" \
	-install "$install_dir" -configuration "$install_dir/configuration" -data "$install_dir/workspace" \
	-consoleLog -clearPersistedState "${launcher_args[@]}"
