-- prosody as the XMPP peer domain xmpp.test of the gateway's XMPP run with transport 1 (README): as prosody.cfg.lua,
-- but s2s only with STARTTLS and certificates (SASL EXTERNAL), on the certificates that the README's openssl steps
-- make in target/tls (paths here are relative to this folder). Files in target/prosody-run.
data_path = 'target/prosody-run'
daemonize = false
certificates = '.'
log = { info = '*console' }
interfaces = { '127.0.0.2' }
c2s_ports = { 5222 }
s2s_ports = { 5269 }
http_ports = {}
https_ports = {}
ssl = { certificate = '../../../../target/tls/xmpp.test.crt'; key = '../../../../target/tls/xmpp.test.key'; cafile = '../../../../target/tls/ca.crt' }
s2s_require_encryption = true
s2s_secure_auth = true
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = 'internal_plain'
modules_enabled = { 'roster'; 'saslauth'; 'tls'; 'dialback'; 'disco'; 'ping'; 'register' }
modules_disabled = { 'posix' }
allow_registration = true
unbound = { hoststxt = true; options = { ['local-data:'] = '_xmpp-server._tcp.gw.test. 60 IN SRV 0 0 15269 gw.test.' } }
VirtualHost 'xmpp.test'
