#!/usr/bin/env python3
"""Packs src/main/res with Debian's aapt2 and makes R, every id pinned to the hand-written R.java.

Run by the build (generate-sources) from the project's root. It
1. writes target/aapt/stable-ids.txt from R.java (a name with a dot in res is written with '_' in R),
2. compiles src/main/res and links it with the manifest and src/main/assets into target/app.ap_,
   the R that javac builds going to target/generated-sources/r,
3. fails when an id that both R.java and the generated R name differs.
"""
import glob, os, re, subprocess, sys

PKG = "com.galtedex.coshipdialer"
HAND_R = "src/main/java/com/galtedex/coshipdialer/R.java"
RES, ASSETS, MANIFEST = "src/main/res", "src/main/assets", "src/main/AndroidManifest.xml"
OUT = "target/aapt"
APK = "target/app.ap_"
GEN = "target/generated-sources/r"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def read_r(path):
    """{(type, name): value} with styleable arrays as tuples."""
    ids, cur = {}, None
    text = open(path, encoding="utf-8").read()
    for m in re.finditer(r"static final class (\w+)|static final int\s*(?:\[\])?\s*(\w+)\s*(\[\])?\s*=\s*(\{[^}]*\}|[^;]+);", text):
        if m.group(1):
            cur = m.group(1)
        elif m.group(3) or (m.group(4) or "").lstrip().startswith("{"):
            ids[(cur, m.group(2))] = tuple(int(v, 0) for v in re.findall(r"0[xX][0-9a-fA-F]+|\d+", m.group(4)))
        else:
            ids[(cur, m.group(2))] = int(m.group(4).strip(), 0)
    return ids


def dotted_names():
    """R's name -> res's name for the resources whose names hold a dot."""
    names = {}
    for f in glob.glob(RES + "/values*/*.xml"):
        for n in re.findall(r'\bname="([^"]+\.[^"]+)"', open(f, encoding="utf-8").read()):
            names[n.replace(".", "_")] = n
    return names


def run(*cmd):
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode:
        sys.exit("%s failed:\n%s%s" % (cmd[0], r.stdout, r.stderr))


def main():
    hand = read_r(HAND_R)
    dots = dotted_names()
    os.makedirs(OUT, exist_ok=True)
    stable = os.path.join(OUT, "stable-ids.txt")
    with open(stable, "w") as f:
        for (typ, name), value in sorted(hand.items()):
            if typ != "styleable":
                f.write("%s:%s/%s = 0x%08x\n" % (PKG, typ, dots.get(name, name), value))
    flat = os.path.join(OUT, "res.zip")
    link = ["aapt2", "link", "-I", FRAMEWORK, "--manifest", MANIFEST, "--stable-ids", stable,
            "--java", GEN, "-o", APK]
    if os.path.isdir(RES):
        run("aapt2", "compile", "--dir", RES, "-o", flat)
        link.append(flat)
    if os.path.isdir(ASSETS):
        link += ["-A", ASSETS]
    run(*link)
    made = read_r(os.path.join(GEN, PKG.replace(".", "/"), "R.java"))
    wrong = ["%s.%s: R.java %s, aapt %s" % (t, n, hand[(t, n)], v)
             for (t, n), v in sorted(made.items()) if (t, n) in hand and hand[(t, n)] != v]
    if wrong:
        sys.exit("ids differ from R.java:\n" + "\n".join(wrong))


main()
