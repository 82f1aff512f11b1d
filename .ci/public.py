#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml (and ids.xml) so that aapt gives each resource in res/
the id that the given R.java holds for it. Run after adding or removing a resource."""
import os, re, glob

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..')
RES = os.path.join(ROOT, 'src/main/res')
R_JAVA = os.path.join(ROOT, 'src/main/java/com/zalledor/upmove/R.java')

ids = {}
cls = None
for line in open(R_JAVA, encoding='utf-8'):
    m = re.search(r'public static final class (\w+)', line)
    if m:
        cls = m.group(1)
    m = re.search(r'public static final int (\w+)=(0x[0-9a-f]+);', line)
    if m:
        ids[(cls, m.group(1))] = m.group(2)

defined = set()
used_ids = set()
for d in os.listdir(RES):
    kind = d.split('-')[0]
    for f in glob.glob(os.path.join(RES, d, '*')):
        name = os.path.basename(f).split('.')[0]
        if f.endswith('public.xml') or f.endswith('ids.xml'):
            continue
        text = open(f, encoding='utf-8', errors='ignore').read() if f.endswith('.xml') else ''
        used_ids.update(re.findall(r'@\+?id/(\w+)', text))
        if kind == 'values':
            for tag, n in re.findall(r'<(string-array|integer-array|array|string|color|dimen|bool|style|item type="id")\s+name="([^"]+)"', text):
                t = {'string-array': 'array', 'integer-array': 'array', 'item type="id"': 'id'}.get(tag, tag)
                defined.add((t, n))
        else:
            defined.add((kind, name))
for n in used_ids:
    defined.add(('id', n))

out = ['<?xml version="1.0" encoding="utf-8"?>', '<resources>']
idx = ['<?xml version="1.0" encoding="utf-8"?>', '<resources>']
for t, n in sorted(defined):
    key = (t, n.replace('.', '_'))
    if key not in ids:
        continue
    out.append('    <public type="%s" name="%s" id="%s"/>' % (t, n, ids[key]))
    if t == 'id':
        idx.append('    <item type="id" name="%s"/>' % n)
for path, lines in (('public.xml', out), ('ids.xml', idx)):
    with open(os.path.join(RES, 'values', path), 'w', encoding='utf-8') as w:
        w.write('\n'.join(lines + ['</resources>']) + '\n')
