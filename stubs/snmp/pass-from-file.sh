#!/bin/sh
# Stand-in for SNMP subtrees that this machine's snmpd cannot serve, such as the Check Point VSX
# subtree (.1.3.6.1.4.1.2620.1.16) of a firewall's agent: an snmpd "pass" program. snmpd runs it
# as "pass-from-file.sh DATAFILE -g|-n OID"; it answers a get (-g) or get-next (-n) from DATAFILE,
# whose lines are "OID TYPE VALUE", read on every call.
data=$1
op=$2
oid=$3
if [ "$op" = "-s" ]; then
    echo not-writable
    exit 0
fi
awk -v op="$op" -v q="$oid" '
function cmp(a, b,   x, y, n, m, i) {
    sub(/^\./, "", a); sub(/^\./, "", b)
    n = split(a, x, "."); m = split(b, y, ".")
    for (i = 1; i <= n && i <= m; i++) {
        if (x[i] + 0 < y[i] + 0) return -1
        if (x[i] + 0 > y[i] + 0) return 1
    }
    return n < m ? -1 : (n > m ? 1 : 0)
}
NF >= 3 && $1 ~ /^\./ {
    if (op == "-g" && cmp($1, q) == 0) { best = $0; exit }
    if (op == "-n" && cmp($1, q) > 0 && (best == "" || cmp($1, bestOid) < 0)) { best = $0; bestOid = $1 }
}
END {
    if (best != "") {
        split(best, f, " "); value = best; sub(/^[^ ]+ +[^ ]+ +/, "", value)
        print f[1]; print f[2]; print value
    }
}' "$data"
