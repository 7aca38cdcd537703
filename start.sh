#!/usr/bin/env bash
# Builds the plug-in and starts the Eclipse IDE workbench with it, the view open; arguments go to the JVM.
set -e
cd "$(dirname "$0")"
mvn -B -q package -DskipTests dependency:copy-dependencies -DincludeScope=runtime -DoutputDirectory=target/eclipse
cd target
bundles=(branozo-1.0.0.jar batik.jar)
plain=()
for j in eclipse/*.jar; do
	if unzip -p "$j" META-INF/MANIFEST.MF | grep -q Bundle-SymbolicName; then
		[[ $j == */org.eclipse.osgi-* ]] || bundles+=("$j")
	else
		plain+=("$j")
	fi
done
# the plain jars that org.eclipse.e4.ui.css.core needs, packed as one bundle org.apache.batik.css
if [ ! -f batik.jar ]; then
	rm -rf batik && mkdir batik
	for j in "${plain[@]}"; do unzip -qo "$j" -d batik; done
	rm -rf batik/META-INF
	packages=$(cd batik && find . -name '*.class' | sed 's|^\./||; s|/[^/]*$||; s|/|.|g' | sort -u | sed 's/$/;version=1.17.0/' | paste -sd,)
	{
		printf 'Manifest-Version: 1.0\nBundle-ManifestVersion: 2\nBundle-SymbolicName: org.apache.batik.css\n'
		printf 'Bundle-Version: 1.17.0\nDynamicImport-Package: *\n'
		echo "Export-Package: $packages" | fold -w 70 | sed '2,$s/^/ /'
	} > batik.mf
	jar cfm batik.jar batik.mf -C batik .
fi
configuration=$(mktemp -d)
printf 'osgi.bundles=%s\nosgi.bundles.defaultStartLevel=4\n' "$(printf "reference:file:$PWD/%s\n" "${bundles[@]}" \
	| sed 's/\(equinox\.common\|felix\.scr\|equinox\.event\)-[^/]*\.jar$/&@2:start/; s/core\.runtime-[^/]*\.jar$/&@start/' | paste -sd,)" \
	> "$configuration/config.ini"
# the launcher stops the framework, and with it the bundle, when the workbench closes
exec java -Dosgi.framework="file:$(ls $PWD/eclipse/org.eclipse.osgi-*.jar)" "$@" -cp eclipse/org.eclipse.equinox.launcher-*.jar org.eclipse.equinox.launcher.Main -configuration "file:$configuration/" \
	-data @user.home/vayala-workspace -application org.eclipse.ui.ide.workbench -consoleLog -clean
