-- XMPP server for local runs and tests: c2s on 127.0.0.1:5222 only, no s2s, no TLS,
-- host 127.0.0.1 (JIDs <username>@127.0.0.1), plain passwords. Runs as root in the
-- foreground; data, pid and log go to $PROSODY_DIR (stubs/services.sh sets it and
-- registers the active accounts of stubs/provider.data).
local dir = ENV_PROSODY_DIR or "/tmp/meldarix-services/prosody"

run_as_root = true
data_path = dir .. "/data"
pidfile = dir .. "/prosody.pid"
log = { info = dir .. "/prosody.log" }
certificates = dir

interfaces = { "127.0.0.1" }
c2s_interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
modules_disabled = { "s2s", "s2s_auth_certs" }
modules_enabled = { "saslauth", "roster", "presence", "message", "disco", "ping", "offline" }

authentication = "internal_plain"
storage = "internal"
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
allow_registration = false

VirtualHost "127.0.0.1"
