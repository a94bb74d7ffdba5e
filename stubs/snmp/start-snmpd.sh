#!/bin/sh
# Starts the stand-in SNMP agent: Debian's snmpd in the foreground on 127.0.0.1:PORT (16161 when
# not given) with the config snmpd.conf beside this script, the Check Point VSX subtree answered
# from DATAFILE (stubs/data/snmp/cpvsx.txt when not given). Stop it with Ctrl-C or by its pid.
# Usage: start-snmpd.sh [PORT [DATAFILE]]
here=$(cd "$(dirname "$0")" && pwd)
port=${1:-16161}
data=$(cd "$(dirname "${2:-$here/../data/snmp/cpvsx.txt}")" && pwd)/$(basename "${2:-cpvsx.txt}")
work=$(mktemp -d)
sed -e "s|@PASS@|$here/pass-from-file.sh|" -e "s|@DATA@|$data|" "$here/snmpd.conf" > "$work/snmpd.conf"
exec snmpd -f -Lo -C -c "$work/snmpd.conf" -M /dev/null -m "" "udp:127.0.0.1:$port"
