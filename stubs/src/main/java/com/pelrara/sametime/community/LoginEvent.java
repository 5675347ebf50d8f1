// Stand-in for the community server toolkit: a login or logout; reason 0 is a requested logout.
package com.pelrara.sametime.community;

import com.pelrara.sametime.core.comparch.STEvent;

public class LoginEvent extends STEvent {
    private static final long serialVersionUID = 1L;
    public static final int LOGGED_IN = 1;
    public static final int LOGGED_OUT = 2;
    private final transient Login _login;
    private final int _reason;
    private final String _host;

    public LoginEvent(Object source, int id, Login login, int reason, String host) {
        super(source, id);
        _login = login;
        _reason = reason;
        _host = host;
    }

    public Login getLogin() {
        return _login;
    }

    public int getReason() {
        return _reason;
    }

    public String getHost() {
        return _host;
    }
}
