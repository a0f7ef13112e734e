package kotlin.jvm.internal;

import app.util.StringUtils;
import kotlin.Function;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.functions.Function4;
import kotlin.jvm.functions.Function6;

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
            Intrinsics.sanitizeStackTrace(exception, v_2.class.getName());
            throw exception;
        }
    }

    /**
     * Only Function instances can match. A FunctionBase reports its own arity. Otherwise the
     * first matching FunctionN interface fixes it, and -1 stands for none. For example, a
     * Function2 instance matches only arity 2.
     */
    public static boolean b(int arity, Object function) {
        if (!(function instanceof Function)) return false;

        return ((function instanceof FunctionBase)
                ? ((FunctionBase) function).getArity()
                : (function instanceof Function0) ? 0
                : (function instanceof Function1) ? 1
                : (function instanceof Function2) ? 2
                : (function instanceof Function3) ? 3
                : (function instanceof Function4) ? 4
                : (function instanceof Function6) ? 6
                : -1) == arity;
    }
}
