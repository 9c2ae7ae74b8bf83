#!/bin/bash
# Build step that Maven runs before compiling (generate-sources): unpacks the AARs that
# copy-dependencies left in target/aars, makes R and the packaged resources with Debian's aapt,
# writes the settings by which Robolectric finds them, and builds the native stand-ins in stubs/native.
set -e
cd "$(dirname "$0")"
T=target
mkdir -p $T/aar $T/classes $T/generated-sources/r $T/native $T/classes/com/android/tools src/main/assets
packages=ata.core:ata.crayfish:ata.helpfish
overlays=()
for aar in $T/aars/*.aar; do
	dir=$T/aar/$(basename "$aar" .aar)
	if [ ! -d "$dir" ]; then
		mkdir -p "$dir"
		unzip -qo "$aar" -d "$dir"
		for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
			[ -f "$jar" ] && unzip -qo "$jar" -d $T/classes -x "META-INF/*" > /dev/null
		done
		# Debian's aapt takes no <id name="x"/> in values
		[ -d "$dir/res" ] && find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
	fi
	# support-compat's resources clash with androidx.core's, which replace them: only its classes are used
	if [ -d "$dir/res" ] && [ -n "$(ls "$dir/res")" ] && [[ $dir != *support-compat* ]]; then
		overlays+=(-S "$dir/res")
		packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
	fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${overlays[@]}" \
	-A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
	-J $T/generated-sources/r -F $T/resources.ap_ --extra-packages $packages
cat > $T/classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=itembox.crayfish.x
PROPS
for c in stubs/native/*.c; do
	[ -f "$c" ] && gcc -shared -fPIC -O1 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" "$c" -o $T/native/lib$(basename "$c" .c).so
done
exit 0
