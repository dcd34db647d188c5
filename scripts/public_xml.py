#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml: pins every resource that res/ defines to its id in the
committed R.java, so that aapt's ids are the ones the compiled code carries. Run from the repo root."""
import os
import re
import sys
import xml.etree.ElementTree as ET

RES = "src/main/res"
R_JAVA = "src/main/java/com/calnelor/magazine/R.java"
VALUE_TAGS = {"string": "string", "color": "color", "dimen": "dimen", "style": "style", "attr": "attr",
              "drawable": "drawable", "array": "array", "string-array": "array", "integer-array": "array",
              "bool": "bool", "integer": "integer", "plurals": "plurals"}


def r_ids():
    ids, kind = {}, None
    for line in open(R_JAVA, encoding="utf-8"):
        m = re.search(r"static final class (\w+)", line)
        if m:
            kind = m.group(1)
            continue
        m = re.search(r"static final int (\w+) = (\d+);", line)
        if m and kind != "styleable":
            ids[(kind, m.group(1))] = int(m.group(2))
    return ids


def defined():
    found = set()
    for folder in sorted(os.listdir(RES)):
        kind = folder.split("-")[0]
        path = os.path.join(RES, folder)
        for name in sorted(os.listdir(path)):
            if kind != "values":
                found.add((kind, name.split(".")[0]))
            elif name != "public.xml":
                for el in ET.parse(os.path.join(path, name)).getroot().iter():
                    tag = "attr" if el.tag == "attr" and (el.get("format") or len(el)) else el.tag
                    if el.tag == "item" and el.get("type"):
                        found.add((el.get("type"), el.get("name")))
                    elif tag in VALUE_TAGS and el.get("name") and not el.get("name").startswith("android:"):
                        found.add((VALUE_TAGS[tag], el.get("name").replace(".", "_")))
    return found


def main():
    ids = r_ids()
    lines = ['<?xml version="1.0" encoding="utf-8"?>', "<resources>"]
    for kind, name in sorted(defined()):
        if (kind, name) not in ids:
            if kind != "style":
                print("public_xml: %s/%s is not in R.java" % (kind, name), file=sys.stderr)
            continue
        lines.append('    <public type="%s" name="%s" id="0x%08x"/>' % (kind, name, ids[(kind, name)]))
    lines.append("</resources>")
    with open(os.path.join(RES, "values", "public.xml"), "w", encoding="utf-8") as out:
        out.write("\n".join(lines) + "\n")
    os.makedirs("target/aapt-r", exist_ok=True)  # aapt writes its R.java there (-J) and needs it to exist


if __name__ == "__main__":
    main()
