/*
 * Runs an applet with no browser: main turns NAME=VALUE arguments into the parameters of a stub,
 * starts the applet, then hands each input line to call. call splits the line with split, turns
 * $-words into kept objects with resolve and item, and checks each public method for name,
 * argument count and types with convert. It invokes the first method that fits and prints the
 * result with print and get. Results named with 'name =' go into the static vars map, which call
 * writes and resolve reads across lines, so a line can only refer to a name that an earlier line
 * kept.
 */
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cz.kb.pki.client.applet.Sun_PKIAppletKB;

/**
 * Plays the host's part for the applet: the bank's web page with the browser's Java plug-in, which no registry
 * serves. It gives Sun_PKIAppletKB an AppletStub with the applet tag's PARAMs (the arguments NAME=VALUE), calls
 * init() and start(), then takes each line of standard input as a call on the applet's public methods, as the
 * page's JavaScript does:
 * <pre>
 *   method arg1 arg2 ...        arguments: text, true/false, numbers, null, "text with spaces", \" for a quote
 *   name = method arg1 ...      also keeps the result as $name
 *   method $name $name[0] $name[0].getPKInfo    passes a kept result, an item of a kept list, or a getter's value
 * </pre>
 * It prints what comes back (lists item by item, AsyncResult fields) and, on null or false, getErrorMessage().
 * Start it under xvfb-run (an Applet needs a display); see the README.
 */
public class AppletPage {

    /**
     * Kept results, keyed by name without the $; keeping the same name again replaces the old
     * value, and a null result is stored too, so $name then resolves to null.
     */
    private static final Map<String, Object> vars = new HashMap<String, Object>();

    public static void main(String[] args) throws Exception {
        final Map<String, String> params = new HashMap<String, String>();
        for (String arg : args) {
            // Each argument must contain '='; without one, indexOf gives -1 and substring(0, -1)
            // throws before the applet starts. Keys are upper-cased here and in getParameter, so
            // lookups ignore case; e.g. lang=cs is found by getParameter("LANG") or
            // getParameter("Lang"), and a later argument with the same name replaces an earlier
            // one.
            int eq = arg.indexOf('=');
            params.put(arg.substring(0, eq).toUpperCase(), arg.substring(eq + 1));
        }
        // Document base and code base are both the working directory as a file: URL.
        final URL base = new File(".").getAbsoluteFile().toURI().toURL();
        final Sun_PKIAppletKB applet = new Sun_PKIAppletKB();
        applet.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return base; }
            public URL getCodeBase() { return base; }
            public String getParameter(String name) { return params.get(name.toUpperCase()); }
            // No applet context: the applet gets null if it asks getAppletContext().
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int width, int height) { }
        });
        applet.init();
        applet.start();
        System.out.println("applet started, isAppletInitialized() = " + applet.isAppletInitialized());

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            // Blank lines and lines starting with # are skipped, so a piped script file can carry
            // comments.
            if (line.length() == 0 || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            try {
                call(applet, line);
            }
            catch (Exception e) {
                // Method.invoke wraps what the applet threw in an InvocationTargetException, so
                // the cause is printed; one failing line does not stop the session.
                Throwable t = e.getCause() != null ? e.getCause() : e;
                System.out.println("! " + t);
            }
        }
        // Runs once input ends; System.exit then ends the JVM even if the applet left threads
        // running.
        applet.stop();
        applet.destroy();
        System.exit(0);
    }

    private static void call(Sun_PKIAppletKB applet, String line) throws Exception {
        List<String> words = split(line);
        String keep = null;
        // 'x = m' needs at least three words: 'x =' alone is read as a call of method x with the
        // text '=' as its argument.
        if (words.size() > 2 && words.get(1).equals("=")) {
            keep = words.remove(0);
            words.remove(0);
        }
        String name = words.remove(0);
        Object[] texts = new Object[words.size()];
        for (int i = 0; i < texts.length; i++) {
            // Arguments are resolved once, before any method is tried, so a $name.getter call runs
            // even when no method then fits.
            texts[i] = resolve(words.get(i));
        }
        // getMethods lists public and inherited methods in no fixed order, and overloads with the
        // same name and count are tried in that order; with the text '5', a method taking int gets
        // 5 and one taking String gets '5', whichever comes first.
        for (Method m : applet.getClass().getMethods()) {
            Object[] callArgs = m.getName().equals(name) ? convert(m.getParameterTypes(), texts) : null;
            if (callArgs == null) {
                continue;
            }
            Object result = m.invoke(applet, callArgs);
            if (keep != null) {
                vars.put(keep, result);
            }
            print(result, m.getReturnType() == void.class);
            // Reads as (null from a non-void method) or (false); invoke also returns null for a
            // void method, which the return-type test leaves out.
            if (result == null && m.getReturnType() != void.class || Boolean.FALSE.equals(result)) {
                System.out.println("  getErrorMessage() = " + applet.getErrorMessage());
            }
            return;
        }
        // Reached when no method of this name takes these arguments.
        throw new NoSuchMethodException(name + " with " + texts.length + " argument(s)");
    }

    /** Converts the arguments to the parameter types; null if they do not fit. */
    private static Object[] convert(Class<?>[] types, Object[] texts) {
        // Only String, boolean, int and a parameter type that a kept object already is can be
        // filled; any other parameter type rejects the method.
        if (types.length != texts.length) {
            return null;
        }
        Object[] result = new Object[texts.length];
        for (int i = 0; i < texts.length; i++) {
            Object t = texts[i];
            if (t == null) {
                // null fits any reference parameter but no primitive one.
                if (types[i].isPrimitive()) {
                    return null;
                }
                result[i] = null;
                continue;
            }
            if (!(t instanceof String)) {
                // A kept object passes unchanged when its class fits; otherwise its String.valueOf
                // text is tried, so a kept Integer 3, which int.class.isInstance rejects, becomes
                // '3' and is parsed back to 3 for an int parameter.
                if (types[i].isInstance(t)) {
                    result[i] = t;
                    continue;
                }
                t = String.valueOf(t);
            }
            if (types[i] == String.class) {
                result[i] = t;
            }
            else if (types[i] == boolean.class && (t.equals("true") || t.equals("false"))) {
                result[i] = Boolean.valueOf((String) t);
            }
            else if (types[i] == int.class && ((String) t).matches("-?\\d+")) {
                result[i] = Integer.valueOf((String) t);
            }
            else {
                return null;
            }
        }
        return result;
    }

    /** $name, $name[i] and $name[i].getter give kept results; null is null; anything else is text. */
    private static Object resolve(String word) throws Exception {
        if (word.equals("null")) {
            return null;
        }
        if (!word.startsWith("$")) {
            return word;
        }
        // Splits at the first dot only: $certs[0].getPKInfo gives 'certs[0]' and 'getPKInfo', so
        // one public getter without arguments can be applied.
        String[] parts = word.substring(1).split("\\.", 2);
        String var = parts[0];
        Object value;
        int bracket = var.indexOf('[');
        if (bracket >= 0) {
            // The index spans from after '[' to the last character less one, so the word must end
            // in ']'; $certs[2] takes item 2. An unknown name gives null from vars, and item then
            // throws NullPointerException.
            value = item(vars.get(var.substring(0, bracket)), Integer.parseInt(var.substring(bracket + 1, var.length() - 1)));
        }
        else {
            value = vars.get(var);
        }
        if (parts.length > 1) {
            value = value.getClass().getMethod(parts[1]).invoke(value);
        }
        return value;
    }

    private static Object item(Object list, int index) throws Exception {
        // Arrays are read through java.lang.reflect.Array; anything else needs a public get(int),
        // as the StructCertInfoList walked by print has.
        if (list.getClass().isArray()) {
            return Array.get(list, index);
        }
        return list.getClass().getMethod("get", int.class).invoke(list, index);
    }

    private static void print(Object result, boolean isVoid) throws Exception {
        // Tested first because invoke returns null for a void method, which would otherwise print
        // as '= null'.
        if (isVoid) {
            System.out.println("  (void)");
        }
        else if (result == null) {
            System.out.println("  = null");
        }
        else if (result.getClass().getSimpleName().equals("StructCertInfoList")) {
            int size = (Integer) result.getClass().getMethod("size").invoke(result);
            System.out.println("  = list of " + size);
            for (int i = 0; i < size; i++) {
                Object info = item(result, i);
                System.out.println("  [" + i + "] CN=" + get(info, "getCommonName") + " | issuer=" + get(info, "getIssuerName")
                        + " | serial=" + get(info, "getSerialNumber") + " | keyUsage=" + get(info, "getKeyUsage")
                        + " | notAfter=" + get(info, "getNotAfter") + " | PKInfo=" + get(info, "getPKInfo"));
            }
        }
        else if (result.getClass().getSimpleName().equals("AsyncResult")) {
            // getResults gives an array or null; the cast to Object[] lets Arrays.toString list
            // the items.
            Object results = get(result, "getResults");
            System.out.println("  = AsyncResult finished=" + get(result, "isFinished") + " error=" + get(result, "isError")
                    + " result=" + get(result, "getResult")
                    + (results != null ? " results=" + java.util.Arrays.toString((Object[]) results) : ""));
        }
        else {
            System.out.println("  = " + result);
        }
    }

    private static Object get(Object o, String getter) throws Exception {
        return o.getClass().getMethod(getter).invoke(o);
    }

    /**
     * Quotes only switch whether whitespace splits words; they are dropped and may sit mid-word,
     * so a"b c" gives 'ab c' and "" gives an empty word. A backslash takes the next character
     * literally, and a lone trailing backslash is dropped. An unclosed quote keeps the rest of the
     * line as one word.
     */
    private static List<String> split(String line) {
        List<String> words = new ArrayList<String>();
        StringBuilder sb = null;
        boolean quoted = false;
        boolean escaped = false;
        for (char c : line.toCharArray()) {
            if (c == '\\' && !escaped) {
                escaped = true;
                continue;
            }
            if (escaped) {
                escaped = false;
                if (sb == null) {
                    sb = new StringBuilder();
                }
                sb.append(c);
            }
            else if (c == '"') {
                quoted = !quoted;
                if (sb == null) {
                    sb = new StringBuilder();
                }
            }
            else if (Character.isWhitespace(c) && !quoted) {
                if (sb != null) {
                    words.add(sb.toString());
                    sb = null;
                }
            }
            else {
                if (sb == null) {
                    sb = new StringBuilder();
                }
                sb.append(c);
            }
        }
        if (sb != null) {
            words.add(sb.toString());
        }
        return words;
    }
}
