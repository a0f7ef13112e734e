package kotlin.jvm.internal;

import app.util.StringUtils;

/**
 * Internal-only helpers for checking function types.
 */
@SuppressWarnings("rawtypes")
public abstract class v_2 {
    /**
     * A null function always passes. Any other value that fails b throws a ClassCastException
     * naming the expected FunctionN type.
     */
    public static void a(int arity, Object function) {
        if (function != null && !b(arity, function)) {
            String expected = StringUtils.concat(arity, "kotlin.jvm.functions.Function");
            String message = StringUtils.concat(function.getClass().getName(), " cannot be cast to ", expected);
            ClassCastException exception = new ClassCastException(message);
            j_2.g(exception, v_2.class.getName());
            throw exception;
        }
    }

    /**
     * Only i2.a_2 instances can match. A g_2 reports its own arity. Otherwise the first matching
     * t2 interface fixes it, and -1 stands for none. For example, a t2.p instance matches only
     * arity 2.
     */
    public static boolean b(int arity, Object function) {
        if (!(function instanceof i2.a_2)) return false;

        return ((function instanceof g_2)
                ? ((g_2) function).getArity()
                : (function instanceof t2.a_2) ? 0
                : (function instanceof t2.l_2) ? 1
                : (function instanceof t2.p) ? 2
                : (function instanceof t2.q_2) ? 3
                : (function instanceof t2.r_2) ? 4
                : (function instanceof t2.t_2) ? 6
                : -1) == arity;
    }
}
