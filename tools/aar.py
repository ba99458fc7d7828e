#!/usr/bin/env python3
# Build step (maven-antrun, generate-sources): Maven puts no AAR on a class path, so this unpacks each
# AAR that maven-dependency-plugin copied to target/aars, puts its classes into target/classes, links the
# app's res with every AAR's res through Debian's aapt (R for the app and each library package, and the
# resource APK with the assets), and tells Robolectric where that APK is.
import glob, os, re, subprocess, sys, zipfile

base, target = sys.argv[1], sys.argv[2]
classes = os.path.join(target, 'classes')
res_dirs, packages, defined = [], [], set()

for aar in sorted(glob.glob(os.path.join(target, 'aars', '*.aar'))):
    out = aar[:-4]
    with zipfile.ZipFile(aar) as z:
        z.extractall(out)
    for jar in [os.path.join(out, 'classes.jar')] + glob.glob(os.path.join(out, 'libs', '*.jar')):
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(classes, [n for n in z.namelist() if not n.startswith('META-INF/')])
    res = os.path.join(out, 'res')
    if not os.path.isdir(res) or not os.listdir(res):
        continue
    for values in sorted(glob.glob(os.path.join(res, 'values*', '*.xml'))):
        text = open(values, encoding='utf-8').read()
        # aapt2-only id tags
        text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        # aapt1 refuses an enum/flag attribute that two libraries define: the first definition stays
        def attr(m):
            if m.group(1) in defined:
                return '<attr name="%s"/>' % m.group(1)
            defined.add(m.group(1))
            return m.group(0)
        text = re.sub(r'<attr\b[^>]*?\bname="([^"]+)"[^>/]*>(?:\s|<!--.*?-->)*<(?:enum|flag)\b.*?</attr>',
                      attr, text, flags=re.S)
        open(values, 'w', encoding='utf-8').write(text)
    res_dirs.append(res)
    manifest = open(os.path.join(out, 'AndroidManifest.xml'), encoding='utf-8').read()
    packages.append(re.search(r'package="([^"]+)"', manifest).group(1))

r_dir = os.path.join(target, 'generated-sources', 'r')
os.makedirs(r_dir, exist_ok=True)
apk = os.path.join(target, 'app.apk')
cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
       '-M', os.path.join(base, 'src/main/AndroidManifest.xml'),
       '-S', os.path.join(base, 'src/main/res')]
for res in res_dirs:
    cmd += ['-S', res]
cmd += ['-A', os.path.join(base, 'src/main/assets'),
        '-I', '/usr/share/android-framework-res/framework-res.apk',
        '-J', r_dir, '-F', apk, '--extra-packages', ':'.join(sorted(set(packages)))]
subprocess.run(cmd, check=True)

config = os.path.join(target, 'test-classes', 'com', 'android', 'tools')
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, 'test_config.properties'), 'w') as f:
    f.write('android_merged_manifest=%s\nandroid_resource_apk=%s\n'
            % (os.path.join(base, 'src/main/AndroidManifest.xml'), apk))
