#!/bin/sh
# The server's self checks, run by the checks.hidden service: one line per check in text,
# one ef:check in an ef:self-checks element in xml. Exits 1 when a check fails.
# Usage: self-checks.sh xml|text

format="$1"
status=0

# check NAME COMMAND...: runs the test command and prints its result under the name
check() {
    name="$1"
    shift
    if "$@"; then
        result=ok
    else
        result=failed
        status=1
    fi
    if [ "$format" = xml ]; then
        printf '  <ef:check name="%s" result="%s"/>\n' "$name" "$result"
    else
        printf '%s: %s\n' "$name" "$result"
    fi
}

[ "$format" = xml ] && printf '<ef:self-checks xmlns:ef="http://www.raldanor.com/2000/RaldaNor">\n'
check "EF_ROOT is a directory" test -d "$EF_ROOT"
check "EF_ROOT/conf/processor.conf is readable" test -r "$EF_ROOT/conf/processor.conf"
check "EF_DATA_ROOT is a writable directory" test -d "$EF_DATA_ROOT" -a -w "$EF_DATA_ROOT"
[ "$format" = xml ] && printf '</ef:self-checks>\n'
exit $status
