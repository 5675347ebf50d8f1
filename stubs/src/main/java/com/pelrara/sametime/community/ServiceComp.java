// Stand-in for the community server toolkit: the common part of the service components (awareness, lookup,
// configuration, ...): a service is available while the session's STBase is logged in.
package com.pelrara.sametime.community;

import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STComp;
import com.pelrara.sametime.core.comparch.STCompApi;
import com.pelrara.sametime.core.comparch.STSession;

public abstract class ServiceComp extends STComp implements LoginListener {
    private STBase _base;
    private volatile boolean _available;

    protected ServiceComp(String name, STSession session) throws DuplicateObjectException {
        super(name, session);
        session.registerComponent(name, this);
        STCompApi base = session.getCompApi(STBase.COMP_NAME);
        if (base instanceof STBase) {
            attach((STBase) base);
        }
    }

    protected void componentLoaded(STCompApi comp) {
        if (_base == null && comp instanceof STBase) {
            attach((STBase) comp);
        }
    }

    private void attach(STBase base) {
        _base = base;
        base.addLoginListener(this);
        if (base.isLoggedIn()) {
            loggedIn(null);
        }
    }

    /** The session's base component, through which the service reaches the community. */
    protected STBase getBase() {
        return _base;
    }

    protected boolean isAvailable() {
        return _available;
    }

    /** The service comes up after the login's listeners have all been told of the login. */
    public void loggedIn(LoginEvent event) {
        getSession().invokeLater(() -> {
            if (!_available && _base.isLoggedIn()) {
                _available = true;
                available(true);
            }
        });
    }

    public void loggedOut(LoginEvent event) {
        if (_available) {
            _available = false;
            available(false);
        }
    }

    /** Tells the service's listeners that it came up or went down (on the session thread). */
    protected abstract void available(boolean up);

    /** Tells a listener added while the service is up, as the other listeners were told. */
    protected void ifAvailable(Runnable tell) {
        if (_available) {
            getSession().invokeLater(() -> {
                if (_available) {
                    tell.run();
                }
            });
        }
    }
}
