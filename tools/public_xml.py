#!/usr/bin/env python3
"""Copies src/main/res to target/res and writes target/res/values/public.xml, which pins every resource
that res/ defines (and every R.id) to its id in the committed R.java, so aapt's table matches R.java."""
import os, re, shutil, sys
import xml.etree.ElementTree as ET

base = sys.argv[1] if len(sys.argv) > 1 else '.'
src, out = os.path.join(base, 'src/main/res'), os.path.join(base, 'target/res')
rjava = open(os.path.join(base, 'src/main/java/com/rensaza/taskplus/R.java'), encoding='utf-8').read()

ids = {}
for block in re.finditer(r'static final class (\w+) \{(.*?)\n    \}', rjava, re.S):
    for name, value in re.findall(r'int (\w+) = (\d+);', block.group(2)):
        ids[(block.group(1), name)] = int(value)

defined = set()
for folder in sorted(os.listdir(src)) if os.path.isdir(src) else []:
    kind = folder.split('-')[0]
    for file in sorted(os.listdir(os.path.join(src, folder))):
        path = os.path.join(src, folder, file)
        if kind != 'values':
            defined.add((kind, file.split('.')[0]))
            continue
        for el in ET.parse(path).getroot().iter():
            name = el.get('name')
            if not name or name.startswith('android:') or el.tag == 'declare-styleable':
                continue
            if el.tag == 'attr':
                if el.get('format') or len(el):
                    defined.add(('attr', name))
            elif el.tag == 'item' and el.get('type'):
                defined.add((el.get('type'), name))
            elif el.tag in ('string-array', 'integer-array'):
                defined.add(('array', name))
            elif el.tag != 'item' and el.tag not in ('enum', 'flag'):
                defined.add((el.tag, name))
        # ids that layouts define with @+id are declared below for every R.id

shutil.rmtree(out, ignore_errors=True)
if os.path.isdir(src):
    shutil.copytree(src, out)
os.makedirs(os.path.join(out, 'values'), exist_ok=True)
lines = ['<?xml version="1.0" encoding="utf-8"?>', '<resources>']
for (kind, name) in sorted(defined):
    key = (kind, name.replace('.', '_'))
    if key in ids:
        lines.append('    <public type="%s" name="%s" id="0x%08x"/>' % (kind, name, ids[key]))
for (kind, name), value in sorted(ids.items()):
    if kind == 'id':
        lines.append('    <item type="id" name="%s"/>' % name)
        lines.append('    <public type="id" name="%s" id="0x%08x"/>' % (name, value))
lines.append('</resources>')
with open(os.path.join(out, 'values', 'public.xml'), 'w', encoding='utf-8') as f:
    f.write('\n'.join(lines) + '\n')
