// Stand-in for the community server toolkit: a named session that holds components and runs their events and
// listener callbacks on one thread.
package com.pelrara.sametime.core.comparch;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

public class STSession {
    private static final Logger s_logger = Logger.getLogger(STSession.class.getName());
    private static final Set<String> s_names = new HashSet<String>();

    private final String _name;
    private final Map<String, STCompApi> _comps = new LinkedHashMap<String, STCompApi>();
    private final Map<String, List<STCompImpl>> _impls = new LinkedHashMap<String, List<STCompImpl>>();
    private final LinkedBlockingQueue<Runnable> _queue = new LinkedBlockingQueue<Runnable>();
    private Thread _thread;

    public STSession(String name) throws DuplicateObjectException {
        synchronized (s_names) {
            if (!s_names.add(name)) {
                throw new DuplicateObjectException(name);
            }
        }
        _name = name;
    }

    public String getName() {
        return _name;
    }

    public synchronized STCompApi getCompApi(String name) {
        return _comps.get(name);
    }

    /** Creates each named component through its (STSession) constructor; a name already loaded is skipped. */
    public void loadComponents(String[] names) {
        for (String name : names) {
            if (getCompApi(name) != null) {
                continue;
            }
            try {
                Object comp = Class.forName(name).getConstructor(STSession.class).newInstance(this);
                if (comp instanceof STComp && getCompApi(((STComp) comp).getName()) == null) {
                    registerComponent(((STComp) comp).getName(), (STCompApi) comp);
                }
            } catch (Exception e) {
                s_logger.log(Level.WARNING, "cannot load component " + name, e);
            }
        }
    }

    /** Registers a component; the components already there are told through componentLoaded. */
    public void registerComponent(String name, STCompApi comp) throws DuplicateObjectException {
        List<STComp> others = new ArrayList<STComp>();
        synchronized (this) {
            if (_comps.containsKey(name)) {
                throw new DuplicateObjectException(name);
            }
            for (STCompApi c : _comps.values()) {
                if (c instanceof STComp) {
                    others.add((STComp) c);
                }
            }
            _comps.put(name, comp);
        }
        for (STComp other : others) {
            other.componentLoaded(comp);
        }
    }

    synchronized void addImpl(String name, STCompImpl impl) {
        List<STCompImpl> list = _impls.get(name);
        if (list == null) {
            _impls.put(name, list = new ArrayList<STCompImpl>());
        }
        list.add(impl);
    }

    /** Starts the session thread; events queued before are delivered then. */
    public void start() {
        List<STComp> comps = new ArrayList<STComp>();
        synchronized (this) {
            if (_thread != null) {
                return;
            }
            _thread = new Thread(this::run, "STSession " + _name);
            _thread.setDaemon(true);
            _thread.start();
            for (STCompApi c : _comps.values()) {
                if (c instanceof STComp) {
                    comps.add((STComp) c);
                }
            }
        }
        for (STComp c : comps) {
            c.start();
        }
    }

    public void stop() {
        Thread t;
        List<STComp> comps = new ArrayList<STComp>();
        synchronized (this) {
            t = _thread;
            _thread = null;
            for (STCompApi c : _comps.values()) {
                if (c instanceof STComp) {
                    comps.add((STComp) c);
                }
            }
        }
        if (t != null) {
            t.interrupt();
            for (STComp c : comps) {
                c.stop();
            }
        }
    }

    /** Stops the session, drops its components and frees its name. */
    public void unloadSession() {
        stop();
        synchronized (this) {
            _comps.clear();
            _impls.clear();
        }
        _queue.clear();
        synchronized (s_names) {
            s_names.remove(_name);
        }
    }

    /** Runs the task on the session thread (listener callbacks of the session's components go this way). */
    public void invokeLater(Runnable task) {
        _queue.add(task);
    }

    void postEvent(final String compName, final STEvent event) {
        invokeLater(() -> deliver(compName, event));
    }

    private void deliver(String compName, STEvent event) {
        STCompApi comp;
        List<STCompImpl> impls;
        synchronized (this) {
            comp = _comps.get(compName);
            List<STCompImpl> l = _impls.get(compName);
            impls = l == null ? new ArrayList<STCompImpl>() : new ArrayList<STCompImpl>(l);
        }
        if (comp instanceof STComp && !event.isConsumed()) {
            ((STComp) comp).processSTEvent(event);
        }
        for (STCompImpl impl : impls) {
            if (event.isConsumed()) {
                break;
            }
            impl.processSTEvent(event);
        }
    }

    private void run() {
        Thread me = Thread.currentThread();
        while (true) {
            synchronized (this) {
                if (_thread != me) {
                    return;
                }
            }
            try {
                _queue.take().run();
            } catch (InterruptedException e) {
                return;
            } catch (RuntimeException e) {
                s_logger.log(Level.WARNING, "session " + _name + ": event failed", e);
            }
        }
    }
}
