// Stand-in for the luna bus binding's LunaServiceThread: a service on the message bus, run as a thread.
// The bus calls the public methods of the object registered for category "/" by name with a
// ServiceMessage, keeps each call made with "subscribe":true until the caller cancels it, and hands
// the replies of other services to the callback method named in sendMessage. Every call into the
// service holds the service's lock.
package com.belraria.luna.service;

import com.belraria.luna.LSException;
import com.belraria.oasis.util.ServiceLogger;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import org.json.JSONObject;

public class LunaServiceThread extends Thread {

    /** Marks a method that clients call on the bus. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface PublicMethod {
    }

    /** Another service on the bus: answers a call with a JSON reply, or null for none. */
    public interface RemoteService {
        String call(String uri, JSONObject payload);
    }

    private static final Map<String, RemoteService> remotes = new LinkedHashMap<String, RemoteService>();

    protected ServiceLogger logger = new ServiceLogger(getClass().getName());

    private final Map<String, Object> categories = new HashMap<String, Object>();
    private final List<ServiceMessage> subscriptions = new ArrayList<ServiceMessage>();
    private final CountDownLatch started = new CountDownLatch(1);
    private final CountDownLatch stopped = new CountDownLatch(1);

    /** Puts a service on the bus for every URI that starts with uriPrefix. */
    public static synchronized void connect(String uriPrefix, RemoteService service) {
        remotes.put(uriPrefix, service);
    }

    private static synchronized RemoteService remoteFor(String uri) {
        for (Map.Entry<String, RemoteService> e : remotes.entrySet()) {
            if (uri.startsWith(e.getKey())) {
                return e.getValue();
            }
        }
        return null;
    }

    public void registerCategory(String category, Object handler) {
        categories.put(category, handler);
    }

    public void init() {
    }

    protected void cleanup() {
    }

    public void quit() {
        stopped.countDown();
    }

    @Override
    public void run() {
        synchronized (this) {
            init();
        }
        started.countDown();
        try {
            stopped.await();
        } catch (InterruptedException e) {
            logger.warning("interrupted", e);
        }
        synchronized (this) {
            cleanup();
        }
    }

    public void awaitStarted() throws InterruptedException {
        started.await();
    }

    /** A client's call of METHOD; each answer goes to caller. */
    public synchronized ServiceMessage call(String appId, String method, JSONObject payload, Consumer<String> caller) {
        ServiceMessage msg = new ServiceMessage(appId, method, payload, caller);
        if (payload.optBoolean("subscribe")) {
            subscriptions.add(msg);
        }
        try {
            Object handler = categories.get("/");
            handler.getClass().getMethod(method, ServiceMessage.class).invoke(handler, msg);
        } catch (Exception e) {
            subscriptions.remove(msg);
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            try {
                msg.respond(new JSONObject().put("returnValue", false).put("errorText", String.valueOf(cause)).toString());
            } catch (LSException ignored) {
                logger.warning("no caller for " + method);
            }
        }
        return msg;
    }

    /** The caller ends its subscription. */
    public synchronized void cancel(ServiceMessage msg) {
        if (subscriptions.contains(msg)) {
            cancelMessage(msg);
        }
    }

    protected void cancelMessage(ServiceMessage msg) {
        subscriptions.remove(msg);
    }

    public synchronized List<ServiceMessage> getSubscribedMessages() {
        return new ArrayList<ServiceMessage>(subscriptions);
    }

    public MessageReceipt sendMessage(String uri, String payload, String callback) {
        MessageReceipt receipt = new MessageReceipt();
        RemoteService remote = remoteFor(uri);
        if (remote == null) {
            logger.warning("no service answers " + uri);
            return receipt;
        }
        String reply = remote.call(uri, new JSONObject(payload));
        if (reply != null) {
            synchronized (this) {
                try {
                    getClass().getMethod(callback, ServiceMessage.class)
                            .invoke(this, new ServiceMessage(null, callback, new JSONObject(reply), null));
                } catch (Exception e) {
                    logger.severe("callback " + callback + " failed", e instanceof InvocationTargetException ? e.getCause() : e);
                }
            }
        }
        return receipt;
    }
}
