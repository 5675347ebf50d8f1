-- prosody as the XMPP peer domain xmpp.test of the gateway's XMPP run (README): s2s on 127.0.0.2:5269 with dialback,
-- clients on 127.0.0.2:5222 (accounts made by in-band registration); the gateway's domain gw.test is found at
-- 127.0.0.1:15269 through the SRV record of prosody's own resolver. Files in target/prosody-run.
data_path = 'target/prosody-run'
daemonize = false
certificates = '.'
log = { info = '*console' }
interfaces = { '127.0.0.2' }
c2s_ports = { 5222 }
s2s_ports = { 5269 }
http_ports = {}
https_ports = {}
s2s_require_encryption = false
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = 'internal_plain'
modules_enabled = { 'roster'; 'saslauth'; 'dialback'; 'disco'; 'ping'; 'register' }
modules_disabled = { 'posix' }
allow_registration = true
unbound = { hoststxt = true; options = { ['local-data:'] = '_xmpp-server._tcp.gw.test. 60 IN SRV 0 0 15269 gw.test.' } }
VirtualHost 'xmpp.test'
