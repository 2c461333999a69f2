#!/usr/bin/env bash
# Local servers for runs and tests, all on loopback: provider stand-in (tcp 8089),
# kamailio (udp 5060), prosody (tcp 5222); accounts from stubs/provider.data.
# Usage: stubs/services.sh start|stop   (state and logs in ${RUN_DIR:-/tmp/meldarix-services})
set -euo pipefail
cd "$(dirname "$0")/.."
RUN="${RUN_DIR:-/tmp/meldarix-services}"
DATA=stubs/provider.data

listening() { # proto port: is something listening on it (ipv4 or ipv6)?
	local hex; hex=$(printf '%04X' "$2")
	cat /proc/net/"$1" /proc/net/"$1"6 2>/dev/null |
		awk -v p=":$hex" -v u="$1" 'substr($2, length($2) - 4) == p && (u == "udp" || $4 == "0A") { f = 1 } END { exit !f }'
}

stop_one() { # name port proto pattern: kill by our pid file, then any leftover matching listener
	local pid
	pid=$(cat "$RUN/$1.pid" 2>/dev/null || true)
	[ -n "$pid" ] && kill "$pid" 2>/dev/null || true
	for pid in $(ss -Hlnp "sport = :$2" 2>/dev/null | grep -o 'pid=[0-9]*' | cut -d= -f2 | sort -u); do
		grep -qa "$4" /proc/"$pid"/cmdline 2>/dev/null && kill "$pid" 2>/dev/null || true
	done
	for _ in $(seq 50); do listening "$3" "$2" || break; sleep 0.2; done
	rm -f "$RUN/$1.pid"
	if listening "$3" "$2"; then echo "services.sh: $3 port $2 still in use, cannot start $1" >&2; exit 1; fi
}

stop_all() {
	stop_one provider 8089 tcp ProviderStandIn
	stop_one kamailio 5060 udp kamailio
	stop_one prosody 5222 tcp prosody
}

wait_for() { # name proto port
	for _ in $(seq 150); do
		listening "$2" "$3" && { echo "$1 listening on 127.0.0.1:$3/$2"; return; }
		kill -0 "$(cat "$RUN/$1.pid")" 2>/dev/null || break
		sleep 0.2
	done
	echo "services.sh: $1 did not come up; see $RUN/$1.log:" >&2
	tail -n 20 "$RUN/$1.log" >&2
	exit 1
}

accounts() { # active accounts as "user password"
	sed 's/#.*//' "$DATA" | awk '$1 == "account" && $4 == "active" { print $2, $3 }'
}

start() {
	for tool in java kamailio prosody prosodyctl; do
		command -v "$tool" >/dev/null || { echo "services.sh: '$tool' not found (apt-get install -y kamailio prosody; JDK for java)" >&2; exit 1; }
	done
	[ -f "$DATA" ] || { echo "services.sh: $DATA missing" >&2; exit 1; }
	mkdir -p "$RUN"
	stop_all

	java stubs/ProviderStandIn.java 8089 "$DATA" >"$RUN/provider.log" 2>&1 &
	echo $! >"$RUN/provider.pid"

	# kamailio: db_text subscriber table with plain passwords (':' escaped)
	local db="$RUN/kamailio-db"
	rm -rf "$db" && mkdir -p "$db"
	printf 'id(int,auto) table_name(string) table_version(int) \n0:subscriber:7\n' >"$db/version"
	{
		echo 'id(int,auto) username(string) domain(string) password(string)'
		accounts | awk '{ gsub(/:/, "\\:"); print NR ":" $1 ":127.0.0.1:" $2 }'
	} >"$db/subscriber"
	kamailio -f stubs/kamailio.cfg -DD -E -Y "$RUN" \
		-A "DBDIR=\"text://$db\"" >"$RUN/kamailio.log" 2>&1 &
	echo $! >"$RUN/kamailio.pid"

	# prosody: fresh data dir, accounts registered with the same config
	export PROSODY_DIR="$RUN/prosody"
	rm -rf "$PROSODY_DIR" && mkdir -p "$PROSODY_DIR"
	local cfg="$PWD/stubs/prosody.cfg.lua" user pass
	while read -r user pass; do
		prosodyctl --config "$cfg" register "$user" 127.0.0.1 "$pass" >"$RUN/prosodyctl.log" 2>&1 ||
			{ echo "services.sh: prosodyctl register $user failed:" >&2; cat "$RUN/prosodyctl.log" >&2; exit 1; }
	done < <(accounts)
	prosody --config "$cfg" -F >"$RUN/prosody.log" 2>&1 &
	echo $! >"$RUN/prosody.pid"

	wait_for provider tcp 8089
	wait_for kamailio udp 5060
	wait_for prosody tcp 5222
}

case "${1:-}" in
	start) start ;;
	stop) stop_all; echo "services stopped" ;;
	*) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
