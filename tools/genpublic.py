#!/usr/bin/env python3
"""Pins every resource written under src/main/res to the id R.java gives it (public.xml), and
declares every id used in layouts (ids.xml). Run from the project root after adding resources."""
import os, re, sys, glob
root = sys.argv[1] if len(sys.argv) > 1 else '.'
rjava = open(os.path.join(root, 'src/main/java/com/syleren/R.java')).read()
R = {}
for m in re.finditer(r'public static final class (\w+) \{(.*?)\n    \}', rjava, re.S):
    t = m.group(1)
    R[t] = dict(re.findall(r'int (\w+)=(0x[0-9a-f]+);', m.group(2)))
res = os.path.join(root, 'src/main/res')
found = {}
def add(t, n):
    found.setdefault(t, set()).add(n)
ids = set()
for path in glob.glob(res + '/*/*'):
    d = os.path.basename(os.path.dirname(path)).split('-')[0]
    name = os.path.basename(path).split('.')[0]
    text = open(path, errors='ignore').read() if path.endswith('.xml') else ''
    for i in re.findall(r'@\+id/(\w+)', text):
        ids.add(i)
    if d == 'values':
        if os.path.basename(path) in ('public.xml', 'ids.xml'):
            continue
        for tag, n in re.findall(r'<(string-array|integer-array|array|string|color|dimen|style|plurals|bool|integer|attr|declare-styleable)\s+name="([\w.]+)"', text):
            t = {'string-array': 'array', 'integer-array': 'array', 'integer': 'integer'}.get(tag, tag)
            if t == 'declare-styleable':
                continue
            add(t, n.replace('.', '_') if t == 'style' else n)
            if t == 'style':
                found.setdefault('_stylenames', {})[n.replace('.', '_')] = n
    else:
        add(d, name)
ids |= found.get('id', set())
add_ids = sorted(i for i in ids if i in R.get('id', {}))
missing = [i for i in ids if i not in R.get('id', {})]
if missing:
    print('ids not in R.java:', missing)
out = ['<?xml version="1.0" encoding="utf-8"?>', '<resources>']
for i in add_ids:
    out.append('  <item type="id" name="%s"/>' % i)
out.append('</resources>')
open(os.path.join(res, 'values/ids.xml'), 'w').write('\n'.join(out) + '\n')
found['id'] = set(add_ids)
out = ['<?xml version="1.0" encoding="utf-8"?>', '<!-- Pins each resource to the id that R.java gives it. -->', '<resources>']
names = found.pop('_stylenames', {})
for t in sorted(found):
    for n in sorted(found[t]):
        if n not in R.get(t, {}):
            print('not in R.java: %s/%s' % (t, n))
            continue
        out.append('  <public type="%s" name="%s" id="%s"/>' % (t, names.get(n, n) if t == 'style' else n, R[t][n]))
out.append('</resources>')
open(os.path.join(res, 'values/public.xml'), 'w').write('\n'.join(out) + '\n')
