#!/bin/sh
# Writes public.xml (and the id items it needs) from the given R.java, so that aapt gives every
# resource the id that R.java names. Usage: public-xml.sh R.java outdir
set -e
mkdir -p "$2"
awk '
  /public static final class/ { type = $5; next }
  /public static int/ {
    name = $4; id = $6; sub(/;$/, "", id)
    if (type == "style") gsub(/_/, ".", name)
    print "  <public type=\"" type "\" name=\"" name "\" id=\"" id "\"/>"
    if (type == "id") ids = ids "  <item type=\"id\" name=\"" name "\"/>\n"
  }
  BEGIN { print "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>" }
  END { printf "%s", ids; print "</resources>" }
' "$1" > "$2/public.xml"
