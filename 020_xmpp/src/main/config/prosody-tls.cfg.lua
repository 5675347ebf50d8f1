-- prosody as the XMPP peer domain xmpp.test of the gateway's XMPP run with transport 1 (README): prosody.cfg.lua, then
-- for its VirtualHost s2s only with STARTTLS and certificates (SASL EXTERNAL), on the certificates that the README's
-- openssl steps make in target/tls (paths here are relative to this folder).
Include 'prosody.cfg.lua'
ssl = { certificate = '../../../../target/tls/xmpp.test.crt'; key = '../../../../target/tls/xmpp.test.key'; cafile = '../../../../target/tls/ca.crt' }
s2s_require_encryption = true
s2s_secure_auth = true
modules_enabled = { 'roster'; 'saslauth'; 'tls'; 'dialback'; 'disco'; 'ping'; 'register' }
