#!/usr/bin/env python3
"""Unpacks androidx.test:monitor's classes.jar from the .aar that the build copied (target/monitor),
and packages src/main/res with Debian's aapt into target/resources.ap_, with each resource's id pinned
to the value that the committed R.java gives it, and points Robolectric at the result.

The pins (values/public.xml) and the id items are generated here from R.java and res/ so that they
always match; the generated R of aapt is not used."""
import os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
R_JAVA = os.path.join(ROOT, "src/main/java/com/elvatix/qexpress/R.java")
RES = os.path.join(ROOT, "src/main/res")
MANIFEST = os.path.join(ROOT, "src/main/AndroidManifest.xml")
TARGET = os.path.join(ROOT, "target")
MERGED = os.path.join(TARGET, "res")
ASSETS = os.path.join(TARGET, "assets")
APK = os.path.join(TARGET, "resources.ap_")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
VALUE_TAGS = {"string": "string", "color": "color", "dimen": "dimen", "style": "style",
              "string-array": "array", "integer-array": "array", "array": "array",
              "attr": "attr", "bool": "bool", "integer": "integer", "plurals": "plurals"}


def r_ids():
    """{type: {name: id}} from R.java."""
    ids, kind = {}, None
    for line in open(R_JAVA, encoding="utf-8"):
        m = re.search(r"public static final class (\w+)", line)
        if m:
            kind = m.group(1)
            ids.setdefault(kind, {})
            continue
        m = re.search(r"public static final int (\w+)\s*=\s*(-?\w+);", line)
        if m and kind:
            ids[kind][m.group(1)] = int(m.group(2), 0)
    return ids


def defined():
    """{type: set(name)} of the resources that res/ holds."""
    found = {}
    for folder in os.listdir(RES):
        kind = folder.split("-")[0]
        path = os.path.join(RES, folder)
        if kind != "values":
            for f in os.listdir(path):
                found.setdefault(kind, set()).add(f.split(".")[0])
            continue
        for f in os.listdir(path):
            for el in ET.parse(os.path.join(path, f)).getroot():
                name = el.get("name")
                item_kind = el.get("type") if el.tag == "item" else VALUE_TAGS.get(el.tag)
                if name and item_kind:
                    found.setdefault(item_kind, set()).add(name.replace(".", "_"))
    return found


def main():
    monitor = os.path.join(TARGET, "monitor")
    with zipfile.ZipFile(os.path.join(monitor, "monitor.aar")) as aar:
        aar.extract("classes.jar", monitor)
    ids = r_ids()
    have = defined()
    shutil.rmtree(MERGED, ignore_errors=True)
    shutil.copytree(RES, MERGED)
    os.makedirs(ASSETS, exist_ok=True)
    values = os.path.join(MERGED, "values")
    os.makedirs(values, exist_ok=True)
    with open(os.path.join(values, "ids_generated.xml"), "w", encoding="utf-8") as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
        for name in sorted(ids.get("id", {})):
            if name not in have.get("id", set()):
                f.write('    <item type="id" name="%s"/>\n' % name)
        f.write("</resources>\n")
    with open(os.path.join(values, "public.xml"), "w", encoding="utf-8") as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
        for kind, names in sorted(ids.items()):
            for name, value in sorted(names.items(), key=lambda e: e[1]):
                if kind == "id" or name in have.get(kind, set()):
                    f.write('    <public type="%s" name="%s" id="0x%08x"/>\n' % (kind, name, value))
        f.write("</resources>\n")
    subprocess.run(["aapt", "package", "-f", "-M", MANIFEST, "-S", MERGED, "-A", ASSETS,
                    "-I", FRAMEWORK, "-F", APK], check=True)
    config = os.path.join(TARGET, "test-classes/com/android/tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\n"
                "android_custom_package=com.elvatix.qexpress\n" % (APK, MANIFEST, ASSETS))


if __name__ == "__main__":
    sys.exit(main())
