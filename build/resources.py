#!/usr/bin/env python3
"""Build step run by Maven in generate-sources (see pom.xml).

Unpacks the AARs that maven-dependency-plugin copied to target/aars: their classes go into
target/classes, their resources are patched for Debian's aapt (v1). Then aapt compiles the app's
resources with the libraries' into R (package vidcombo.video.downloader and each library's) and
into target/resources.ap_, which Robolectric loads through com/android/tools/test_config.properties.

Usage: resources.py <project dir> <target dir>
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'

project, target = sys.argv[1], sys.argv[2]
classes = os.path.join(target, 'classes')
unpacked = os.path.join(target, 'aar')
gen_r = os.path.join(target, 'generated-sources', 'r')
os.makedirs(classes, exist_ok=True)


def patch_res(res):
    """Rewrites what aapt v1 rejects in newer library resources."""
    for path in glob.glob(os.path.join(res, '**', '*.xml'), recursive=True):
        with open(path, encoding='utf-8') as f:
            text = f.read()
        new = text
        if os.path.basename(os.path.dirname(path)).startswith('values'):
            new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', new)
            new = re.sub(r'<attr\b[^>]*name="android:[^>]*>',
                         lambda m: re.sub(r'\s+format="[^"]*"', '', m.group()), new)
        else:
            new = new.replace('"@id/', '"@+id/')
        if new != text:
            with open(path, 'w', encoding='utf-8') as f:
                f.write(new)


res_dirs = [os.path.join(project, 'src', 'main', 'res')]
packages = []
for aar in sorted(glob.glob(os.path.join(target, 'aars', '*.aar'))):
    dest = os.path.join(unpacked, os.path.basename(aar)[:-4])
    if not os.path.isdir(dest):
        with zipfile.ZipFile(aar) as z:
            z.extractall(dest)
        for jar in [os.path.join(dest, 'classes.jar')] + glob.glob(os.path.join(dest, 'libs', '*.jar')):
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(classes, [n for n in z.namelist() if not n.startswith('META-INF/')])
        if os.path.isdir(os.path.join(dest, 'res')):
            patch_res(os.path.join(dest, 'res'))
    if os.path.isdir(os.path.join(dest, 'res')):
        res_dirs.append(os.path.join(dest, 'res'))
    r_txt = os.path.join(dest, 'R.txt')
    if os.path.exists(r_txt) and os.path.getsize(r_txt) > 0:
        with open(os.path.join(dest, 'AndroidManifest.xml'), encoding='utf-8') as f:
            packages.append(re.search(r'package="([^"]+)"', f.read()).group(1))

shutil.rmtree(gen_r, ignore_errors=True)
os.makedirs(gen_r)
manifest = os.path.join(project, 'src', 'main', 'AndroidManifest.xml')
apk = os.path.join(target, 'resources.ap_')
cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest]
for res in res_dirs:
    cmd += ['-S', res]
cmd += ['-I', FRAMEWORK, '-J', gen_r, '--extra-packages', ':'.join(sorted(set(packages))),
        '-F', apk]
subprocess.run(cmd, check=True)

config = os.path.join(target, 'test-classes', 'com', 'android', 'tools')
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, 'test_config.properties'), 'w', encoding='utf-8') as f:
    f.write('android_resource_apk=%s\nandroid_merged_manifest=%s\n'
            'android_custom_package=vidcombo.video.downloader\n' % (apk, manifest))
