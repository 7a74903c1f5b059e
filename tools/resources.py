#!/usr/bin/env python3
"""Unpacks the libraries' AARs and compiles the resources with Debian's aapt v1; Maven runs it in generate-sources.

Maven puts no AAR on a class path, so each AAR's classes.jar and libs/*.jar are unpacked into target/classes
(the test AARs into target/test-classes). Each AAR's res/ gets the rewrites that aapt v1 needs
(../shared/BUILD.md), then aapt links the app's res first and the libraries' after, against Android 14.
Each library package gets an R class with aapt's ids, and test_config.properties tells Robolectric
where the resources and the manifest are.
"""
import glob, io, os, re, subprocess, zipfile

T = "target"
OWN_R = {"com.prinetec.app", "androidx.recyclerview"}  # their R.java are committed under src/main/java


def aars(listing):
    text = open(os.path.join(T, listing)).read().strip()
    return [p for p in text.split(os.pathsep) if p]


def unpack(aar, classes):
    """Unpacks the AAR's jars into classes and its res/ and R.txt into target/aar/NAME; returns that folder."""
    out = os.path.join(T, "aar", os.path.basename(aar)[:-4])
    if os.path.isdir(out):
        return out
    with zipfile.ZipFile(aar) as z:
        for n in z.namelist():
            if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar")):
                zipfile.ZipFile(io.BytesIO(z.read(n))).extractall(classes)
            elif n.startswith("res/") or n in ("R.txt", "AndroidManifest.xml"):
                z.extract(n, out)
    os.makedirs(out, exist_ok=True)
    return out


def rewrite(files, macros):
    """The rewrites aapt v1 needs: macros inlined, <id> as <item>, no format on android: attrs, % dimens."""
    for f in files:
        s = old = open(f, encoding="utf-8").read()
        s = re.sub(r"\s*<macro name=\"[^\"]+\">.*?</macro>", "", s, flags=re.S)
        while "@macro/" in s:
            s = re.sub(r"@macro/([\w.]+)", lambda m: macros[m[1]], s)
        s = re.sub(r"<id name=\"([^\"]+)\"\s*/>", r'<item type="id" name="\1"/>', s)
        s = re.sub(r"<attr format=\"[^\"]*\" (name=\"android:)|(<attr name=\"android:[^\"]+\") format=\"[^\"]*\"",
                   lambda m: "<attr " + m[1] if m[1] else m[2], s)
        s = re.sub(r"<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", r'<item type="dimen" name="\1">\2</item>', s)
        if s != old:
            open(f, "w", encoding="utf-8").write(s)


def symbols(path):
    """R.txt lines by (type, name): 'int id list 0x7f08..' -> ('id', 'list') -> ('int', '0x7f08..')."""
    out = {}
    if os.path.exists(path):
        for line in open(path):
            kind, typ, name, value = line.rstrip("\n").split(" ", 3)
            out[(typ, name)] = (kind, value)
    return out


def write_r(package, names, ids):
    """An R class for one library package holding its own names with the linked ids."""
    body = []
    for typ in sorted({t for t, _ in names}):
        body.append(f"  public static final class {typ} {{")
        for t, name in sorted(n for n in names if n[0] == typ):
            kind, value = ids[(t, name)]
            body.append(f"    public static {kind} {name} = {value};")
        body.append("  }")
    path = os.path.join(T, "generated-sources", "r", *package.split("."), "R.java")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    open(path, "w").write(f"package {package};\n\npublic final class R {{\n" + "\n".join(body) + "\n}\n")


def main():
    libs = [unpack(a, os.path.join(T, "classes")) for a in aars("aars-main.txt")]
    for a in aars("aars-test.txt"):
        unpack(a, os.path.join(T, "test-classes"))
    res = [os.path.join(lib, "res") for lib in libs if os.path.isdir(os.path.join(lib, "res"))]

    files = glob.glob("src/main/res/**/*.xml", recursive=True)
    lib_files = [f for r in res for f in glob.glob(r + "/**/*.xml", recursive=True)]
    macros = {}
    for f in lib_files:
        for m in re.finditer(r"<macro name=\"([^\"]+)\">(.*?)</macro>", open(f, encoding="utf-8").read(), re.S):
            macros[m[1]] = m[2].strip()
    rewrite(lib_files, macros)

    # aapt v1 can't refer forward to an id: every id that any XML names is declared in one values file.
    ids = set()
    for f in files + lib_files + ["src/main/AndroidManifest.xml"]:
        ids.update(re.findall(r"@\+?id/([\w.]+)", open(f, encoding="utf-8").read()))
    os.makedirs(os.path.join(T, "ids", "values"), exist_ok=True)
    open(os.path.join(T, "ids", "values", "ids.xml"), "w").write(
        "<resources>\n" + "".join(f'  <item type="id" name="{i}"/>\n' for i in sorted(ids)) + "</resources>\n")

    cmd = ["aapt", "package", "-f", "--auto-add-overlay", "-M", "src/main/AndroidManifest.xml",
           "-I", os.path.join(T, "android-14.jar"), "-S", "src/main/res"]
    for r in res + [os.path.join(T, "ids")]:
        cmd += ["-S", r]
    os.makedirs(os.path.join(T, "r"), exist_ok=True)
    subprocess.run(cmd + ["-F", os.path.join(T, "resources.ap_"), "--output-text-symbols", os.path.join(T, "r"),
                    "-J", os.path.join(T, "r")],
                   check=True)

    linked = symbols(os.path.join(T, "r", "R.txt"))
    packages = {}
    for lib in libs:
        manifest = os.path.join(lib, "AndroidManifest.xml")
        package = re.search(r"package=\"([^\"]+)\"", open(manifest).read())[1]
        names = [n for n in symbols(os.path.join(lib, "R.txt")) if n in linked]
        if package not in OWN_R and names:
            packages.setdefault(package, set()).update(names)
    for package, names in packages.items():
        write_r(package, names, linked)

    config = os.path.join(T, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    os.makedirs(os.path.join(T, "assets"), exist_ok=True)
    here = os.getcwd()
    open(os.path.join(config, "test_config.properties"), "w").write(
        f"android_resource_apk={here}/{T}/resources.ap_\n"
        f"android_merged_manifest={here}/src/main/AndroidManifest.xml\n"
        f"android_merged_assets={here}/{T}/assets\n"
        "android_custom_package=com.prinetec.app\n")


if __name__ == "__main__":
    main()
