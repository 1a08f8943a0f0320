#!/usr/bin/env python3
"""Developer tool: finds the sources that compile. Starting from build-excludes.txt (or from
none with --all), it compiles, adds each file that reports an error to the list, and repeats
until the build passes. Usage: python3 tools/fixpoint.py [--all] [--no-kapt]"""
import os, re, subprocess, sys

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
SRC = "src/main/java/"
os.chdir(ROOT)

def read_excludes():
    out = {}
    if os.path.exists("build-excludes.txt"):
        for line in open("build-excludes.txt"):
            path, _, why = line.partition("#")
            if path.strip():
                out[path.strip()] = why.strip()
    return out

def write_excludes(ex):
    with open("build-excludes.txt", "w") as f:
        f.write("# Sources left out of the build (path  # why); see README.md.\n")
        for p in sorted(ex):
            f.write(f"{p}  # {ex[p] or 'does not compile yet'}\n")

def class_index():
    idx = {}
    for d, _, fs in os.walk(SRC):
        for fn in fs:
            p = os.path.join(d, fn)
            for m in re.finditer(r"^\s*(?:@\w+(?:\([^)]*\))?\s*)*(?:(?:public|internal|private|abstract|open|data|sealed|final|enum|annotation)\s+)*(?:class|interface|object)\s+(\w+)", open(p, errors="replace").read(), re.M):
                idx.setdefault(m.group(1), []).append(p)
    return idx

def main():
    ex = {} if "--all" in sys.argv else read_excludes()
    kapt = "--no-kapt" not in sys.argv
    idx = class_index()
    for rnd in range(40):
        write_excludes(ex)
        cmd = ["mvn", "-q", "compile"] + ([] if kapt else ["-Dkapt.phase=none"])
        r = subprocess.run(cmd, capture_output=True, text=True)
        log = r.stdout + r.stderr
        open("target/fixpoint.log", "w").write(log)
        if r.returncode == 0:
            print(f"round {rnd}: build passes with {len(ex)} excluded")
            return 0
        bad = {}
        for m in re.finditer(r"/target/src-main/(\S+?\.kt):? \(\d+, \d+\) (.*)", log):
            bad.setdefault(SRC + m.group(1), m.group(2)[:120])
        for m in re.finditer(r"/target/src-main/(\S+?\.java):\[\d+,\d+\] (.*)", log):
            bad.setdefault(SRC + m.group(1), m.group(2)[:120])
        for m in re.finditer(r"/target/kaptStubs/compile/(\S+?)\.java:(?:\d+: error:|\[\d+,\d+\]) (.*)", log):
            cls = m.group(1).split("/")[-1]
            for p in idx.get(cls, []):
                bad.setdefault(p, "Room: " + m.group(2)[:110])
        bad = {p: w for p, w in bad.items() if p not in ex and os.path.exists(p)}
        if not bad:
            print("build fails with no file to exclude; see target/fixpoint.log")
            return 1
        print(f"round {rnd}: excluding {len(bad)}")
        ex.update(bad)
    return 1

sys.exit(main())
