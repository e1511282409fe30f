#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml, pinning every resource defined under src/main/res (and
the times-square layouts the app's R names) to its id in the first commit's R.java, and
src/main/res/values/ids.xml, declaring each R.id that a layout uses. Run it after adding a
resource; aapt then gives every resource the id that R.java holds."""
import os
import re

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
RES = os.path.join(ROOT, 'src/main/res')
R_JAVA = os.path.join(ROOT, 'src/main/java/com/solbedor/gtdsmaacoandroid/R.java')

ids = {}
kind = None
for line in open(R_JAVA):
    m = re.match(r'\s*public static final class (\w+)', line)
    if m:
        kind = m.group(1)
    m = re.match(r'\s*public static final int (\w+) = (0x[0-9a-f]+);', line)
    if m and kind != 'styleable':
        ids[(kind, m.group(1))] = m.group(2)

defined = set()
used_ids = set()
for folder in sorted(os.listdir(RES)):
    kind_of_folder = folder.split('-')[0]
    for name in sorted(os.listdir(os.path.join(RES, folder))):
        if name in ('public.xml', 'ids.xml'):
            continue
        path = os.path.join(RES, folder, name)
        if kind_of_folder == 'values':
            text = open(path).read()
            for tag, res in re.findall(r'<(string|color|dimen|bool|integer|style|string-array|array|integer-array)\s+name="([\w.]+)"', text):
                tag = {'string-array': 'array', 'integer-array': 'array'}.get(tag, tag)
                defined.add((tag, res.replace('.', '_')))
        else:
            defined.add((kind_of_folder, name.split('.')[0]))
            if name.endswith('.xml'):
                used_ids.update(re.findall(r'@\+id/(\w+)', open(path).read()))

entries = []
for key in sorted(defined, key=lambda k: ids.get(k, '')):
    if key in ids:
        entries.append('    <public type="%s" name="%s" id="%s" />' % (key[0], key[1], ids[key]))
id_entries = []
for name in sorted(used_ids, key=lambda n: ids.get(('id', n), '')):
    if ('id', name) in ids:
        entries.append('    <public type="id" name="%s" id="%s" />' % (name, ids[('id', name)]))
        id_entries.append('    <item type="id" name="%s" />' % name)

with open(os.path.join(RES, 'values/public.xml'), 'w') as out:
    out.write('<?xml version="1.0" encoding="utf-8"?>\n<!-- Written by tools/pin_resource_ids.py -->\n<resources>\n%s\n</resources>\n' % '\n'.join(entries))
with open(os.path.join(RES, 'values/ids.xml'), 'w') as out:
    out.write('<?xml version="1.0" encoding="utf-8"?>\n<!-- Written by tools/pin_resource_ids.py -->\n<resources>\n%s\n</resources>\n' % '\n'.join(id_entries))
