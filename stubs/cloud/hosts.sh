#!/usr/bin/env bash
# Starts and stops the hosts of the cloud family (stubs/tests/cloud.txt) on this machine:
#  - the HTTP stand-in (stubs/standin/HttpStandIn.java) three times: Kubernetes API over HTTPS on
#    127.0.0.1:16443, Azure login + ARM on 127.0.0.1:18081, AWS EC2/CloudWatch/EFS on 127.0.0.1:18082;
#  - the real dockerd of Debian's docker.io on a private socket and tcp://127.0.0.1:12375, with an
#    image bb:1 imported from busybox-static (no registry needed).
# Usage: stubs/cloud/hosts.sh start|stop|churn   (churn: create, start, stop and remove a container)
# Needs: mvn -q compile first; root and `apt-get install docker.io busybox-static` for dockerd.
set -euo pipefail
cd "$(dirname "$0")/../.."
run=${EG_CLOUD_RUN:-/tmp/eg-cloud-hosts}
sock="unix://$run/docker.sock"
mkdir -p "$run"
docker_cli() { docker -H "$sock" "$@"; }
case "${1:-}" in
start)
    for spec in "kubernetes 16443 https" "azure 18081" "aws 18082"; do
        set -- $spec
        nohup java -cp target/classes standin.HttpStandIn "stubs/data/$1" "$2" ${3:-} >"$run/$1.log" 2>&1 &
        echo $! >"$run/$1.pid"
    done
    if command -v dockerd >/dev/null; then
        nohup dockerd --data-root "$run/data" --exec-root "$run/exec" --pidfile "$run/dockerd.pid" \
            -H "$sock" -H tcp://127.0.0.1:12375 --bridge=none --iptables=false --ip6tables=false \
            --storage-driver=vfs >"$run/dockerd.log" 2>&1 &
        for i in $(seq 60); do docker_cli version >/dev/null 2>&1 && break; sleep 0.5; done
        if ! docker_cli image inspect bb:1 >/dev/null 2>&1; then
            root=$(mktemp -d)
            mkdir -p "$root/bin" && cp /bin/busybox "$root/bin/busybox"
            for c in sh sleep; do ln -s busybox "$root/bin/$c"; done
            tar -C "$root" -c . | docker_cli import - bb:1 >/dev/null
            rm -rf "$root"
        fi
        echo "dockerd: DOCKER_HOST=$sock, API on 127.0.0.1:12375"
    else
        echo "dockerd not installed (apt-get install docker.io busybox-static)" >&2
    fi
    sleep 2
    cat "$run"/kubernetes.log "$run"/azure.log "$run"/aws.log
    ;;
churn)
    name=churn-$$
    docker_cli create --network none --name "$name" bb:1 sleep 1 >/dev/null
    docker_cli start "$name" >/dev/null
    docker_cli stop -t 1 "$name" >/dev/null
    docker_cli rm "$name" >/dev/null
    echo "created, started, stopped and removed container $name"
    ;;
stop)
    for f in kubernetes azure aws dockerd; do
        if [ -f "$run/$f.pid" ]; then kill "$(cat "$run/$f.pid")" 2>/dev/null || true; rm -f "$run/$f.pid"; fi
    done
    ;;
*)
    echo "Usage: $0 start|stop|churn" >&2; exit 2 ;;
esac
