#!/usr/bin/env python3
"""Resource step of the Maven build (phase generate-sources).

maven-dependency-plugin copies the AARs into target/aar-files/<artifact>.aar. This script
- unpacks each into target/aars/<artifact>/,
- puts each AAR's classes.jar into target/classes (test-only AARs into target/test-classes),
- copies each AAR's res/ with the three rewrites that Debian's aapt (v1) needs,
- compiles the app's res/ and the libraries' into one table with aapt and framework-res.apk,
  writing R for the app and for every library package (and zendesk.support, whose R the app imports),
- merges the assets and writes com/android/tools/test_config.properties for Robolectric.
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile
import xml.etree.ElementTree as ET

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, "target")
AAR_FILES = os.path.join(TARGET, "aar-files")
AARS = os.path.join(TARGET, "aars")
MAIN = os.path.join(ROOT, "src", "main")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
TEST_ONLY_AARS = ("monitor",)
# Packages whose R the code imports although no AAR here holds resources for them.
EXTRA_R_PACKAGES = ("zendesk.support",)
ANDROID_NS = "{http://schemas.android.com/apk/res/android}"


def unpack(aar, name):
    """Unpacks the AAR once, and its classes.jar into the class output folder."""
    aar_dir = os.path.join(AARS, name)
    stamp = os.path.join(aar_dir, ".unpacked")
    if os.path.isfile(stamp) and os.path.getmtime(stamp) >= os.path.getmtime(aar):
        return aar_dir
    if os.path.isdir(aar_dir):
        shutil.rmtree(aar_dir)
    with zipfile.ZipFile(aar) as z:
        for entry in z.namelist():
            if entry in ("classes.jar", "AndroidManifest.xml") or entry.startswith(("res/", "assets/")):
                z.extract(entry, aar_dir)
    jar = os.path.join(aar_dir, "classes.jar")
    if os.path.isfile(jar):
        dest = os.path.join(TARGET, "test-classes" if name in TEST_ONLY_AARS else "classes")
        with zipfile.ZipFile(jar) as z:
            for entry in z.namelist():
                if entry.endswith(".class"):
                    z.extract(entry, dest)
    open(stamp, "w").close()
    return aar_dir


def rewrite_values(text):
    # <id name="x"/> -> <item type="id" name="x"/>
    text = re.sub(r"<id(\s+name=\"[^\"]+\")\s*/>", r'<item type="id"\1/>', text)

    # no format on an android: attr inside <declare-styleable>
    def strip_format(block):
        return re.sub(r"<attr\s[^>]*name=\"android:[^>]*>",
                      lambda tag: re.sub(r"\s+format=\"[^\"]*\"", "", tag.group(0)), block.group(0))
    return re.sub(r"<declare-styleable.*?</declare-styleable>", strip_format, text, flags=re.S)


def copy_library_res(aar_dir, name):
    src = os.path.join(aar_dir, "res")
    if not os.path.isdir(src) or not os.listdir(src):
        return None
    dest = os.path.join(TARGET, "aar-res", name)
    if os.path.isdir(dest):
        shutil.rmtree(dest)
    for folder in os.listdir(src):
        for file in os.listdir(os.path.join(src, folder)):
            path = os.path.join(src, folder, file)
            out = os.path.join(dest, folder, file)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            if file.endswith(".xml") and (folder.startswith("values") or folder.startswith("layout")):
                text = open(path, encoding="utf-8").read()
                if folder.startswith("values"):
                    text = rewrite_values(text)
                else:
                    text = re.sub(r"\"@id/", "\"@+id/", text)
                open(out, "w", encoding="utf-8").write(text)
            else:
                shutil.copyfile(path, out)
    return dest


def package_of(aar_dir):
    manifest = os.path.join(aar_dir, "AndroidManifest.xml")
    if not os.path.isfile(manifest):
        return None
    return ET.parse(manifest).getroot().get("package")


def merge_assets(asset_dirs):
    dest = os.path.join(TARGET, "merged-assets")
    if os.path.isdir(dest):
        shutil.rmtree(dest)
    os.makedirs(dest)
    for folder in asset_dirs:
        if os.path.isdir(folder):
            shutil.copytree(folder, dest, dirs_exist_ok=True)
    return dest


def main():
    if not os.path.isfile(FRAMEWORK):
        sys.exit("missing " + FRAMEWORK + ": apt-get install aapt android-framework-res")
    res_dirs, packages, asset_dirs = [os.path.join(MAIN, "res")], [], []
    for file in sorted(os.listdir(AAR_FILES)):
        name = file[:-len(".aar")]
        aar_dir = unpack(os.path.join(AAR_FILES, file), name)
        if name in TEST_ONLY_AARS:
            continue
        res = copy_library_res(aar_dir, name)
        package = package_of(aar_dir)
        if res:
            res_dirs.append(res)
            if package and package not in packages:
                packages.append(package)
        asset_dirs.append(os.path.join(aar_dir, "assets"))
    packages.extend(EXTRA_R_PACKAGES)
    asset_dirs.append(os.path.join(MAIN, "assets"))
    assets = merge_assets(asset_dirs)

    gen = os.path.join(TARGET, "generated-sources", "r")
    if os.path.isdir(gen):
        shutil.rmtree(gen)
    os.makedirs(gen)
    apk = os.path.join(TARGET, "resources.ap_")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", os.path.join(MAIN, "AndroidManifest.xml"), "-I", FRAMEWORK,
           "-A", assets, "-J", gen, "-F", apk, "--extra-packages", ":".join(packages)]
    for res in res_dirs:
        cmd += ["-S", res]
    result = subprocess.run(cmd, capture_output=True, text=True)
    if result.returncode != 0:
        sys.stderr.write(result.stdout + result.stderr)
        sys.exit("aapt failed")

    config = os.path.join(TARGET, "test-classes", "com", "android", "tools", "test_config.properties")
    os.makedirs(os.path.dirname(config), exist_ok=True)
    with open(config, "w") as out:
        out.write("android_resource_apk=%s\n" % apk)
        out.write("android_merged_manifest=%s\n" % os.path.join(MAIN, "AndroidManifest.xml"))
        out.write("android_merged_assets=%s\n" % assets)
        out.write("android_custom_package=com.belnenex.nsa\n")


if __name__ == "__main__":
    main()
