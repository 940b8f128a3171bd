#!/usr/bin/env python3
"""Rewrites the compiler plugin's exclude list in pom.xml: every file under src/main/java that does
not compile, together with all it uses, from the other files that do.

Run from the project's root: python3 .ci/excludes.py [--check]
It compiles the whole tree, keeps the files javac reported no error in, and compiles those again
alone until none of them reports an error. --check only prints what would change.
"""
import os, re, subprocess, sys, tempfile

ROOT = "src/main/java/"
work = tempfile.mkdtemp()
subprocess.run(["mvn", "-q", "-B", "dependency:build-classpath", "-Dmdep.outputFile=" + work + "/cp"],
               capture_output=True)
cp = open(work + "/cp").read().strip() if os.path.exists(work + "/cp") else ""


def broken(files, out_dir="/classes", path=cp):
    open(work + "/files", "w").write("\n".join(os.path.abspath(f) for f in sorted(files)))
    out = subprocess.run(["javac", "-nowarn", "-Xmaxerrs", "10000000", "-proc:none", "-implicit:none",
                          "-XDshould-stop.ifError=FLOW", "-d", work + out_dir, "-cp", path or work,
                          "@" + work + "/files"], capture_output=True, text=True, cwd=work).stderr
    bad = set()
    for line in out.splitlines():
        m = re.match(r"^(/\S+\.java):\d+: error:", line)
        if m:
            bad.add(os.path.relpath(m.group(1)))
    if "error" in out and not bad:
        sys.exit("javac failed without naming a file:\n" + out[-3000:])
    return bad


files = {os.path.join(d, f) for d, _, fs in os.walk(ROOT) for f in fs if f.endswith(".java")}
good = files - broken(files)
while True:
    bad = broken(good)
    if not bad:
        break
    good -= bad
# tests compile against the built classes; a test whose classes are not built yet waits too
broken(good, "/main")
tests = {os.path.join(d, f) for d, _, fs in os.walk("src/test/java") for f in fs if f.endswith(".java")}
good_tests = set(tests)
while good_tests:
    bad = broken(good_tests, "/tests", work + "/main:" + cp)
    if not bad:
        break
    good_tests -= bad
git = ["git", "-C", os.environ.get("GIT_REPO", ".")]  # GIT_REPO: run on a copy of that repo's index
root_commit = subprocess.run(git + ["rev-list", "--max-parents=0", "HEAD"], capture_output=True,
                             text=True).stdout.split()[-1]
first = set(subprocess.run(git + ["ls-tree", "-r", "--name-only", root_commit],
                           capture_output=True, text=True).stdout.split())
# a first-commit file that was renamed or moved counts as first-commit at its new path
for line in subprocess.run(git + ["diff", "-M", "--name-status", "--diff-filter=R", root_commit]
                           + (["--cached"] if "GIT_REPO" in os.environ else []),
                           capture_output=True, text=True).stdout.splitlines():
    first.add(line.split("\t")[-1])
excluded = sorted(f[len(ROOT):] for f in files - good)
old = [f for f in excluded if ROOT + f in first]
new = [f for f in excluded if ROOT + f not in first]
pad = "            "
block = (pad + "<!-- BEGIN EXCLUDES -->\n"
         + "".join(pad + "<exclude>" + f + "</exclude>\n" for f in old)
         + (pad + "<!-- added files that wait on first-commit files above -->\n" if new else "")
         + "".join(pad + "<exclude>" + f + "</exclude>\n" for f in new)
         + pad + "<!-- END EXCLUDES -->")
test_block = (pad + "<!-- BEGIN TEST EXCLUDES -->\n"
              + "".join(pad + "<testExclude>" + f[len("src/test/java/"):] + "</testExclude>\n"
                        for f in sorted(tests - good_tests))
              + pad + "<!-- END TEST EXCLUDES -->")
pom = open("pom.xml").read()
updated = re.sub(r"[ \t]*<!-- BEGIN EXCLUDES -->.*<!-- END EXCLUDES -->", lambda m: block, pom, flags=re.S)
updated = re.sub(r"[ \t]*<!-- BEGIN TEST EXCLUDES -->.*<!-- END TEST EXCLUDES -->", lambda m: test_block, updated,
                 flags=re.S)
print(f"{len(good)} of {len(files)} files compile; excluded: {len(old)} first-commit, {len(new)} added; "
      f"tests waiting: {len(tests - good_tests)} of {len(tests)}")
if "--check" not in sys.argv and updated != pom:
    open("pom.xml", "w").write(updated)
