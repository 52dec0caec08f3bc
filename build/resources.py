#!/usr/bin/env python3
"""Resource step of the Maven build (generate-sources).

Unpacks the AARs that the dependency plugin listed, rewrites the aapt2-only spellings in their
resources, makes the Bible text assets from Debian's bible-kjv, runs aapt over the app's and the
libraries' resources, writes R for the app and each library, and the Robolectric test config.
"""
import os
import re
import subprocess
import sys
import zipfile

FRAMEWORK = sys.argv[1]
TARGET = "target"
AARS = os.path.join(TARGET, "aars")
CLASSES = os.path.join(TARGET, "classes")
TEST_CLASSES = os.path.join(TARGET, "test-classes")
GEN_ASSETS = os.path.join(TARGET, "generated-assets")
GEN_R = os.path.join(TARGET, "generated-sources", "r")
OUT = os.path.join(TARGET, "aapt")


def listed(name):
    with open(os.path.join(TARGET, name)) as f:
        return [p for p in f.read().strip().split(os.pathsep) if p]


def fix_values(text):
    text = re.sub(r"<id\s+name=", '<item type="id" name=', text)
    text = re.sub(r'(<item type="id" name="[^"]*")\s*/>', r"\1></item>", text)
    text = re.sub(r'<dimen name="([^"]+)">([-\d.]+%)</dimen>',
                  r'<item type="dimen" format="fraction" name="\1">\2</item>', text)

    def styleable(m):
        text = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r"\1", m.group(0))
        return re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r"<attr \1", text)
    return re.sub(r"<declare-styleable.*?</declare-styleable>", styleable, text, flags=re.S)


def unpack(aar, classes_dir):
    name = os.path.basename(aar)[:-4]
    dest = os.path.join(AARS, name)
    with zipfile.ZipFile(aar) as z:
        z.extractall(dest)
    libs = os.path.join(dest, "libs")
    jars = [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith(".jar")] if os.path.isdir(libs) else []
    for jar in [os.path.join(dest, "classes.jar")] + jars:
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                for member in z.namelist():
                    if member.endswith(".class"):
                        z.extract(member, classes_dir)
    res = os.path.join(dest, "res")
    if not os.path.isdir(res):
        return None
    ids = []
    rtxt = os.path.join(dest, "R.txt")
    if os.path.exists(rtxt):
        ids = [l.split()[2] for l in open(rtxt) if l.startswith("int id ")]
    for folder in os.listdir(res):
        for f in os.listdir(os.path.join(res, folder)):
            path = os.path.join(res, folder, f)
            if folder.startswith("values") and f.endswith(".xml"):
                with open(path, encoding="utf-8") as fh:
                    text = fh.read()
                declared = set(re.findall(r'<(?:id|item type="id") name="([^"]+)"', text))
                ids = [i for i in ids if i not in declared]
                with open(path, "w", encoding="utf-8") as fh:
                    fh.write(fix_values(text))
    if ids:
        os.makedirs(os.path.join(res, "values"), exist_ok=True)
        with open(os.path.join(res, "values", "zz_forward_ids.xml"), "w") as fh:
            fh.write("<resources>\n" + "".join('<item type="id" name="%s"/>\n' % i for i in ids)
                     + "</resources>\n")
    return dest


def bible_assets():
    done = os.path.join(GEN_ASSETS, "versesinchapters_nt.txt")
    if os.path.exists(done):
        return
    os.makedirs(GEN_ASSETS, exist_ok=True)
    out = subprocess.run(["bible", "-f", "Ge1:1-Re22:21"], check=True, capture_output=True,
                         text=True).stdout
    books, counts = {}, {}
    for line in out.splitlines():
        m = re.match(r"^(\d?[A-Za-z]+)(\d+):(\d+) (.*)$", line)
        if not m:
            continue
        abbrev, chapter, verse, text = m.groups()
        book = books.setdefault(abbrev, {"n": len(books) + 1, "lines": []})
        book["lines"].append("%s:%s %s  " % (chapter, verse, re.sub(r" +", " ", text.strip())))
        counts[(book["n"], int(chapter))] = int(verse)
    for book in books.values():
        with open(os.path.join(GEN_ASSETS, "%02d.txt" % book["n"]), "w", encoding="utf-8") as fh:
            fh.write("\n".join(book["lines"]) + "\n")
    for name, low, high in (("ot", 1, 39), ("nt", 40, 66)):
        lines = ["%02d:%d:%d" % (b, c, n) for (b, c), n in sorted(counts.items()) if low <= b <= high]
        with open(os.path.join(GEN_ASSETS, "versesinchapters_%s.txt" % name), "w") as fh:
            fh.write("\n".join(lines) + "\n")


def library_r(dests, symbols):
    for dest in dests:
        rtxt = os.path.join(dest, "R.txt")
        if not os.path.exists(rtxt) or os.path.getsize(rtxt) == 0:
            continue
        package = re.search(r'package="([^"]+)"', open(os.path.join(dest, "AndroidManifest.xml")).read()).group(1)
        if package == "com.mineto.ace.kjv":
            continue
        types = {}
        for line in open(rtxt):
            parts = line.split()
            if len(parts) < 3:
                continue
            key = (parts[1], parts[2])
            if key in symbols:
                types.setdefault(parts[1], []).append(symbols[key])
        path = os.path.join(GEN_R, *package.split("."), "R.java")
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, "w") as fh:
            fh.write("package %s;\n\npublic final class R {\n" % package)
            for kind, decls in sorted(types.items()):
                fh.write("  public static final class %s {\n%s  }\n" % (kind, "".join(decls)))
            fh.write("}\n")


def main():
    os.makedirs(OUT, exist_ok=True)
    os.makedirs(GEN_R, exist_ok=True)
    main_aars = listed("aar-main.txt")
    dests = [d for d in (unpack(a, CLASSES) for a in main_aars) if d]
    for aar in listed("aar-test.txt"):
        if aar not in main_aars:
            unpack(aar, TEST_CLASSES)
    bible_assets()
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", "src/main/AndroidManifest.xml",
           "-I", FRAMEWORK, "-S", "src/main/res"]
    for dest in dests:
        cmd += ["-S", os.path.join(dest, "res")]
    for assets in ("src/main/assets", GEN_ASSETS):
        if os.path.isdir(assets):
            cmd += ["-A", assets]
    cmd += ["-J", GEN_R, "-F", os.path.join(OUT, "resources.ap_"), "--output-text-symbols", OUT]
    subprocess.run(cmd, check=True)
    symbols = {}
    for line in open(os.path.join(OUT, "R.txt")):
        parts = line.split(None, 3)
        value = parts[3].strip()
        java_type = "int[]" if parts[0] == "int[]" else "int"
        value = "{ %s }" % value.strip("{} ") if java_type == "int[]" else value
        symbols[(parts[1], parts[2])] = "    public static final %s %s = %s;\n" % (java_type, parts[2], value)
    library_r(dests, symbols)
    config = os.path.join(TEST_CLASSES, "com", "android", "tools", "test_config.properties")
    os.makedirs(os.path.dirname(config), exist_ok=True)
    with open(config, "w") as fh:
        fh.write("android_merged_manifest=%s\n" % os.path.abspath("src/main/AndroidManifest.xml"))
        fh.write("android_resource_apk=%s\n" % os.path.abspath(os.path.join(OUT, "resources.ap_")))
        fh.write("android_custom_package=com.mineto.ace.kjv\n")


if __name__ == "__main__":
    main()
