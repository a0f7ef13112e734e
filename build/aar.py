#!/usr/bin/env python3
"""Puts the AARs that Maven copied to target/aar/{main,test} on the class paths and links resources.

Maven resolves AARs but puts none on a class path.  This unpacks each AAR, extracts its
classes.jar and libs/*.jar into target/classes (test AARs into target/test-classes), and runs
Debian's aapt over the app's res and every main AAR's res: it writes R for the app and each AAR
package into target/generated-sources/r and packs target/resources.ap_ for Robolectric.
aapt v1 rejects some aapt2-era forms in AAR res; they are rewritten in the unpacked copy.

Usage: aar.py <project dir> <target dir> <framework-res.apk>
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

base, target, framework = sys.argv[1:4]
unpacked = os.path.join(target, "aar-unpacked")
gen = os.path.join(target, "generated-sources", "r")


def extract_jar(data, dest):
    import io
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for entry in jar.infolist():
            if entry.filename.endswith(".class") and not entry.filename.startswith("META-INF/"):
                jar.extract(entry, dest)


def unpack(aar, classes_dest):
    name = os.path.basename(aar)[:-4]
    out = os.path.join(unpacked, name)
    marker = os.path.join(out, ".done-" + os.path.basename(classes_dest))
    if os.path.exists(marker):
        return out
    os.makedirs(out, exist_ok=True)
    with zipfile.ZipFile(aar) as z:
        z.extractall(out)
        for entry in z.namelist():
            if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                extract_jar(z.read(entry), classes_dest)
    fix_res(os.path.join(out, "res"))
    open(marker, "w").close()
    return out


def fix_res(res):
    """Rewrites the aapt2-era forms that aapt v1 refuses."""
    if not os.path.isdir(res):
        return
    for folder in os.listdir(res):
        if not folder.startswith("values"):
            continue
        for f in os.listdir(os.path.join(res, folder)):
            path = os.path.join(res, folder, f)
            text = open(path, encoding="utf-8").read()
            new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            new = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', new)
            new = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r"\1", new)
            new = re.sub(r'<attr format="[^"]*"\s+(name="android:[^"]+")', r"<attr \1", new)
            if new != text:
                open(path, "w", encoding="utf-8").write(new)


def package_of(manifest):
    m = re.search(r'package="([^"]+)"', open(manifest, encoding="utf-8").read())
    return m.group(1) if m else None


def main():
    res_dirs, packages, ids = [], [], set()
    for scope, dest in (("main", "classes"), ("test", "test-classes")):
        folder = os.path.join(target, "aar", scope)
        if not os.path.isdir(folder):
            continue
        classes_dest = os.path.join(target, dest)
        os.makedirs(classes_dest, exist_ok=True)
        for aar in sorted(os.listdir(folder)):
            if not aar.endswith(".aar"):
                continue
            out = unpack(os.path.join(folder, aar), classes_dest)
            if scope != "main":
                continue
            manifest = os.path.join(out, "AndroidManifest.xml")
            pkg = package_of(manifest) if os.path.exists(manifest) else None
            if pkg and pkg not in packages:
                packages.append(pkg)
            res = os.path.join(out, "res")
            if os.path.isdir(res) and os.listdir(res):
                res_dirs.append(res)
                for root, _, files in os.walk(res):
                    for f in files:
                        if f.endswith(".xml"):
                            ids.update(re.findall(r'@\+id/([A-Za-z0-9_.]+)', open(os.path.join(root, f), encoding="utf-8").read()))
    # aapt v1 refuses a forward @id: declare every @+id of the AARs up front.
    ids_res = os.path.join(target, "aar-ids", "res")
    os.makedirs(os.path.join(ids_res, "values"), exist_ok=True)
    with open(os.path.join(ids_res, "values", "aar_ids.xml"), "w") as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
        for i in sorted(ids):
            f.write('    <item type="id" name="%s"/>\n' % i)
        f.write("</resources>\n")
    if os.path.isdir(gen):
        shutil.rmtree(gen)
    os.makedirs(gen)
    main_dir = os.path.join(base, "src", "main")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", os.path.join(main_dir, "AndroidManifest.xml"), "-I", framework,
           "-S", os.path.join(main_dir, "res")]
    for res in res_dirs + [ids_res]:
        cmd += ["-S", res]
    assets = os.path.join(main_dir, "assets")
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    if packages:
        cmd += ["--extra-packages", ":".join(packages)]
    cmd += ["-J", gen, "-F", os.path.join(target, "resources.ap_")]
    run = subprocess.run(cmd, capture_output=True, text=True)
    if run.returncode != 0:
        sys.stderr.write(run.stdout + run.stderr)
        sys.exit(run.returncode)


main()
