#!/usr/bin/env python3
"""Does the Android build steps that Maven has no plugin for, run by exec-maven-plugin in
generate-sources: unpacks the copied AARs and jars onto the class paths, makes the libraries' R
classes and the resources apk with Debian's aapt, and writes the test_config.properties through
which Robolectric finds the apk, the manifest and the assets.
Usage: android.py CAPACITOR_SRC_MAIN (run from the project's root)."""
import os, re, shutil, subprocess, sys, zipfile

capacitor = sys.argv[1]
target = "target"
framework = "/usr/share/android-framework-res/framework-res.apk"


def unpack_classes(jar, into):
    """Copies a jar's classes (and service files) into a class folder."""
    for entry in jar.namelist():
        if entry.endswith("/") or entry.endswith("module-info.class"):
            continue
        if entry.startswith("META-INF/") and not entry.startswith("META-INF/services/"):
            continue
        path = os.path.join(into, entry)
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, "wb") as out:
            out.write(jar.read(entry))


def fix_res(name, text):
    """Mends on a copy what aapt 1 against API 29 refuses in library res."""
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item name="\1" type="id"/>', text)
    # android:lStar is API 31: a local attr that gives the R field the same name
    text = text.replace('<attr name="android:lStar"/>', '<attr format="float" name="android_lStar"/>')
    if name.startswith("values-v31"):
        text = re.sub(r'<item name="android:windowSplashScreen\w*">[^<]*</item>', "", text)
    return text


def unpack_aar(path, classes, res_root):
    """Unpacks an AAR: its jars into classes, its res into res_root/NAME; returns its package."""
    name = os.path.basename(path)[:-4]
    with zipfile.ZipFile(path) as aar:
        for entry in aar.namelist():
            if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                with aar.open(entry) as inner, zipfile.ZipFile(inner) as jar:
                    unpack_classes(jar, classes)
            elif entry.startswith("res/") and not entry.endswith("/"):
                data = aar.read(entry)
                folder = entry.split("/")[1]
                if entry.endswith(".xml"):
                    data = fix_res(folder, data.decode("utf-8")).encode("utf-8")
                out = os.path.join(res_root, name, entry)
                os.makedirs(os.path.dirname(out), exist_ok=True)
                with open(out, "wb") as f:
                    f.write(data)
        manifest = aar.read("AndroidManifest.xml").decode("utf-8")
    return re.search(r'package="([^"]+)"', manifest).group(1)


def main():
    classes = os.path.join(target, "classes")
    res_root = os.path.join(target, "aar-res")
    shutil.rmtree(res_root, ignore_errors=True)
    packages, res_dirs = [], ["src/main/res", os.path.join(capacitor, "res")]
    libs = os.path.join(target, "libs")
    for file in sorted(os.listdir(libs)):
        path = os.path.join(libs, file)
        if file.endswith(".jar"):
            with zipfile.ZipFile(path) as jar:
                unpack_classes(jar, classes)
        else:
            packages.append(unpack_aar(path, classes, res_root))
            res = os.path.join(res_root, file[:-4], "res")
            if os.path.isdir(res):
                res_dirs.append(res)
    test_libs = os.path.join(target, "test-libs")
    for file in sorted(os.listdir(test_libs)):
        unpack_aar(os.path.join(test_libs, file), os.path.join(target, "test-classes"), res_root)

    assets = os.path.join(target, "assets")
    shutil.rmtree(assets, ignore_errors=True)
    shutil.copytree(os.path.join(capacitor, "assets"), assets)
    if os.path.isdir("src/main/assets"):
        shutil.copytree("src/main/assets", assets, dirs_exist_ok=True)

    r_dir = os.path.join(target, "generated-sources", "r")
    os.makedirs(r_dir, exist_ok=True)
    apk = os.path.join(target, "resources.apk")
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id",
               "-M", "src/main/AndroidManifest.xml", "-A", assets, "-I", framework,
               "-J", r_dir, "-F", apk, "--custom-package", "com.getcapacitor.android",
               "--extra-packages", ":".join(sorted(set(packages)))]
    for res in res_dirs:
        command += ["-S", res]
    subprocess.run(command, check=True)

    config = os.path.join(target, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_resource_apk=%s\n" % os.path.abspath(apk))
        f.write("android_merged_manifest=%s\n" % os.path.abspath("src/main/AndroidManifest.xml"))
        f.write("android_merged_assets=%s\n" % os.path.abspath(assets))
        f.write("android_custom_package=ir.privivel\n")


main()
