#!/usr/bin/env python3
"""The Android step of the Maven build (generate-sources), for a build without the Android SDK.

Unpacks the AARs that maven-dependency-plugin copied to <target>/aars/{main,test}, puts their
classes into target/classes (test AARs into target/test-classes), runs Debian's aapt v1 over the
app's resources and the AARs' resources (giving R.java for the app and resources.ap_ for
Robolectric), and writes an R class for each library package with the app's values.

The pre-AndroidX AARs (com.android.support, uCrop) share attribute and layout names with the
AndroidX ones: their attributes already defined become plain references, and their layouts are
renamed legacy_<name> (their R classes keep the old names, pointing at the renamed layouts).

Usage: android_resources.py <project dir> <build dir> <framework-res.apk>
"""
import glob
import hashlib
import os
import re
import shutil
import subprocess
import sys
import xml.etree.ElementTree as ET
import zipfile

base, target, framework = sys.argv[1:4]
APP_PACKAGE = "com.synoro.satyam.controller"
LEGACY = ("com.android.support.", "com.yalantis.")
manifest = os.path.join(base, "src/main/AndroidManifest.xml")
app_res = os.path.join(base, "src/main/res")
unpacked = os.path.join(target, "aar-unpacked")
out = os.path.join(target, "android")
gen = os.path.join(target, "generated-sources/r")

for prefix, uri in (("android", "http://schemas.android.com/apk/res/android"),
                    ("tools", "http://schemas.android.com/tools"),
                    ("xliff", "urn:oasis:names:tc:xliff:document:1.2")):
    ET.register_namespace(prefix, uri)


def stamp(paths):
    h = hashlib.sha1()
    for p in sorted(paths):
        st = os.stat(p)
        h.update(("%s %d %d\n" % (p, st.st_size, st.st_mtime_ns)).encode())
    return h.hexdigest()


def files_under(d):
    return [os.path.join(r, f) for r, _, fs in os.walk(d) for f in fs] if os.path.isdir(d) else []


def unpack(scope, classes_dir):
    """Unzips each AAR of a scope; extracts its jars' classes; returns the unpacked folders."""
    dirs = []
    for aar in sorted(glob.glob(os.path.join(target, "aars", scope, "*.aar"))):
        name = os.path.basename(aar)[:-4]
        d = os.path.join(unpacked, name)
        dirs.append(d)
        if os.path.isdir(d):
            continue
        with zipfile.ZipFile(aar) as z:
            z.extractall(d)
        jars = [os.path.join(d, "classes.jar")] + glob.glob(os.path.join(d, "libs", "*.jar"))
        for jar in filter(os.path.isfile, jars):
            with zipfile.ZipFile(jar) as z:
                z.extractall(classes_dir, [n for n in z.namelist() if not n.startswith("META-INF")])
        for values in glob.glob(os.path.join(d, "res", "values*", "*.xml")):
            with open(values, encoding="utf-8") as f:
                text = f.read()
            fixed = re.sub(r'<id name="([^"]+)"\s*(/>|>\s*</id>)', r'<item type="id" name="\1"/>', text)
            if fixed != text:
                with open(values, "w", encoding="utf-8") as f:
                    f.write(fixed)
    return dirs


def defined_attrs(root):
    """Names of the attributes an XML values root defines (with a format or enum/flag values)."""
    names = set()
    for attr in root.iter("attr"):
        if attr.get("format") is not None or len(attr):
            names.add(attr.get("name"))
    return names


def adapt_legacy(d, known_attrs, renamed):
    """Turns attributes defined elsewhere into references; renames layouts to legacy_<name>."""
    res = os.path.join(d, "res")
    for values in glob.glob(os.path.join(res, "values*", "*.xml")):
        tree = ET.parse(values)
        root = tree.getroot()
        for child in list(root):
            if child.tag == "attr" and child.get("name") in known_attrs:
                root.remove(child)
            elif child.tag == "declare-styleable":
                for attr in child.findall("attr"):
                    if attr.get("name") in known_attrs:
                        for k in list(attr.attrib):
                            if k != "name":
                                del attr.attrib[k]
                        for sub in list(attr):
                            attr.remove(sub)
        tree.write(values, encoding="utf-8", xml_declaration=True)
    for layout in glob.glob(os.path.join(res, "layout*", "*.xml")):
        name = os.path.basename(layout)[:-4]
        if not name.startswith("legacy_"):
            renamed.add(name)
            os.rename(layout, os.path.join(os.path.dirname(layout), "legacy_" + name + ".xml"))


def rewrite_layout_refs(d, renamed):
    for xml in glob.glob(os.path.join(d, "res", "*", "*.xml")):
        with open(xml, encoding="utf-8") as f:
            text = f.read()
        fixed = re.sub(r"@layout/(\w+)",
                       lambda m: "@layout/legacy_" + m.group(1) if m.group(1) in renamed else m.group(0), text)
        if fixed != text:
            with open(xml, "w", encoding="utf-8") as f:
                f.write(fixed)


def read_symbols(path):
    """R.txt lines 'int type name value' / 'int[] styleable name { ... }' as {(type, name): line}."""
    symbols = []
    with open(path) as f:
        for line in f:
            parts = line.split(None, 3)
            if len(parts) == 4:
                symbols.append((parts[0], parts[1], parts[2], parts[3].strip()))
    return symbols


def write_r(package, entries, path):
    by_type = {}
    for java_type, res_type, name, value in entries:
        by_type.setdefault(res_type, []).append("        public static %s %s = %s;" % (
            java_type, name, value))
    lines = ["package %s;" % package, "", "public final class R {"]
    for res_type in sorted(by_type):
        lines.append("    public static final class %s {" % res_type)
        lines.extend(by_type[res_type])
        lines.append("    }")
    lines.append("}")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w") as f:
        f.write("\n".join(lines) + "\n")


main_dirs = unpack("main", os.path.join(target, "classes"))
unpack("test", os.path.join(target, "test-classes"))

inputs = files_under(app_res) + [manifest, os.path.abspath(__file__)] + \
    glob.glob(os.path.join(target, "aars", "main", "*.aar"))
state = stamp(inputs)
stamp_file = os.path.join(out, "stamp")
if os.path.isfile(stamp_file) and open(stamp_file).read() == state:
    sys.exit(0)

legacy = [d for d in main_dirs if os.path.basename(d).startswith(LEGACY)]
modern = [d for d in main_dirs if d not in legacy]
renamed = set()
legacy_stamp = os.path.join(unpacked, "legacy-adapted")
if not os.path.isfile(legacy_stamp):
    known = set()
    for d in modern:
        for values in glob.glob(os.path.join(d, "res", "values*", "*.xml")):
            known |= defined_attrs(ET.parse(values).getroot())
    for d in legacy:
        adapt_legacy(d, known, renamed)
        for values in glob.glob(os.path.join(d, "res", "values*", "*.xml")):
            known |= defined_attrs(ET.parse(values).getroot())
    for d in legacy:
        rewrite_layout_refs(d, renamed)
    with open(legacy_stamp, "w") as f:
        f.write("\n".join(sorted(renamed)))
else:
    with open(legacy_stamp) as f:
        renamed = set(f.read().split())

shutil.rmtree(out, ignore_errors=True)
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(out)
os.makedirs(gen)
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
       "-M", manifest, "-I", framework, "-S", app_res]
for d in modern + legacy:
    if files_under(os.path.join(d, "res")):
        cmd += ["-S", os.path.join(d, "res")]
cmd += ["-J", gen, "--output-text-symbols", out, "-F", os.path.join(out, "resources.ap_")]
result = subprocess.run(cmd)
if result.returncode != 0:
    sys.exit(result.returncode)

app_symbols = {(t, n): (j, v) for j, t, n, v in read_symbols(os.path.join(out, "R.txt"))}
packages = {}
for d in main_dirs:
    r_txt = os.path.join(d, "R.txt")
    if not os.path.isfile(r_txt) or os.path.getsize(r_txt) == 0:
        continue
    with open(os.path.join(d, "AndroidManifest.xml"), encoding="utf-8") as f:
        package = re.search(r'package="([^"]+)"', f.read()).group(1)
    if package == APP_PACKAGE:
        continue
    is_legacy = d in legacy
    entries = packages.setdefault(package, {})
    for java_type, res_type, name, _ in read_symbols(r_txt):
        key = (res_type, "legacy_" + name if is_legacy and res_type == "layout" and name in renamed else name)
        if key in app_symbols:
            entries[(res_type, name)] = (app_symbols[key][0], res_type, name, app_symbols[key][1])
for package, entries in packages.items():
    write_r(package, entries.values(), os.path.join(gen, package.replace(".", "/"), "R.java"))

with open(stamp_file, "w") as f:
    f.write(state)
