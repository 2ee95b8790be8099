package wendu.dsbridge;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for DSBridge's (JitPack only) WebView: the page's dsbridge.js calls
 * {@code _dsbridge.call("namespace.method", json)}, which reaches the @JavascriptInterface methods
 * of the objects given to addJavascriptObject, synchronously (one Object argument) or
 * asynchronously (Object plus CompletionHandler). callHandler calls a handler the page registered
 * and hands its return value to an OnReturnValue.
 */
public class DWebView extends WebView {
    private final Map<String, Object> javaScriptNamespaceInterfaces = new HashMap<>();
    private final Map<Integer, OnReturnValue> handlerMap = new HashMap<>();
    private int callID = 0;

    public DWebView(Context context) {
        super(context);
        init();
    }

    public DWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        getSettings().setJavaScriptEnabled(true);
        super.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public String call(String methodName, String argStr) {
                return DWebView.this.call(methodName, argStr);
            }
        }, "_dsbridge");
        // This _dsb object answers only returnValue, while DSBridge's own _dsb also serves dsinit,
        // hasNativeMethod, closePage and disableJavascriptDialogBlock, so a page calling one of
        // those here finds no method and gets code -1 back from call.
        addJavascriptObject(new Object() {
            @JavascriptInterface
            public void returnValue(Object obj) {
                JSONObject json = (JSONObject) obj;
                int id = json.optInt("id");
                boolean complete = json.optBoolean("complete", true);
                OnReturnValue handler = complete ? handlerMap.remove(id) : handlerMap.get(id);
                if (handler != null) {
                    handler.onValue(json.opt("data"));
                }
            }
        }, "_dsb");
    }

    public void addJavascriptObject(Object object, String namespace) {
        if (namespace == null) {
            namespace = "";
        }
        if (object != null) {
            javaScriptNamespaceInterfaces.put(namespace, object);
        }
    }

    public void removeJavascriptObject(String namespace) {
        javaScriptNamespaceInterfaces.remove(namespace == null ? "" : namespace);
    }

    private String call(String methodName, String argStr) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("code", -1);
            int dot = methodName.lastIndexOf('.');
            String namespace = dot < 0 ? "" : methodName.substring(0, dot);
            String name = methodName.substring(dot + 1);
            Object target = javaScriptNamespaceInterfaces.get(namespace);
            if (target == null) {
                return ret.toString();
            }
            JSONObject args = new JSONObject(argStr);
            Object arg = args.opt("data");
            final String callback = args.optString("_dscbstub", null);
            Method method = find(target, name, true);
            if (method != null) {
                method.setAccessible(true);
                method.invoke(target, arg, new CompletionHandler<Object>() {
                    @Override
                    public void complete(Object retValue) {
                        send(retValue, true);
                    }

                    @Override
                    public void complete() {
                        send(null, true);
                    }

                    @Override
                    public void setProgressData(Object value) {
                        send(value, false);
                    }

                    private void send(Object value, boolean complete) {
                        if (callback == null) {
                            return;
                        }
                        try {
                            JSONObject data = new JSONObject();
                            data.put("code", 0);
                            data.put("data", JSONObject.wrap(value));
                            String script = callback + "(" + data + ".data);";
                            if (complete) {
                                script += "delete window." + callback;
                            }
                            evaluate(script);
                        } catch (Exception ignored) {
                        }
                    }
                });
                ret.put("code", 0);
                return ret.toString();
            }
            method = find(target, name, false);
            if (method != null) {
                method.setAccessible(true);
                Object value = method.invoke(target, arg);
                ret.put("code", 0);
                ret.put("data", JSONObject.wrap(value));
            }
        } catch (Exception ignored) {
        }
        return ret.toString();
    }

    private static Method find(Object target, String name, boolean async) {
        Class<?>[] types = async ? new Class<?>[]{Object.class, CompletionHandler.class} : new Class<?>[]{Object.class};
        try {
            Method method = target.getClass().getMethod(name, types);
            return method.isAnnotationPresent(JavascriptInterface.class) ? method : null;
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    private void evaluate(final String script) {
        // This always posts, even when already on the main thread, whereas DSBridge's own view
        // evaluates the script at once when called from the main thread.
        post(new Runnable() {
            @Override
            public void run() {
                evaluateJavascript(script, null);
            }
        });
    }

    public <T> void callHandler(String method, Object[] args, OnReturnValue<T> handler) {
        int id = callID++;
        if (handler != null) {
            handlerMap.put(id, handler);
        }
        try {
            JSONObject message = new JSONObject();
            message.put("handler", method);
            message.put("callbackId", id);
            message.put("data", new JSONArray(args == null ? new Object[0] : args).toString());
            // The message is sent at once, even before the page's dsbridge.js is ready, whereas
            // DSBridge queues calls made before the page's dsinit and sends them only after it.
            evaluate("window._handleMessageFromNative(" + message + ")");
        } catch (Exception ignored) {
        }
    }

    public void callHandler(String method, Object[] args) {
        callHandler(method, args, null);
    }
}
