/*
 * Wraps a Lua-side error message and its Lua stack frames in a Throwable, so Java error reporting
 * sees them as an ordinary exception. The constructor converts the Lua frames into
 * StackTraceElements once. The overridden getters then return the stored message and that
 * converted array instead of anything the Throwable superclass recorded.
 */
package plugin.firebase_crashlytics;

/**
 * Represents an error that happened in the Lua side, and it's generated through an uncaught exception
 */
class LuaError extends Throwable
{
    private String message;
    private StackTraceElement[] stackTrace;

    public LuaError(String message, LuaStackTraceElement[] nativeStackTrace)
    {
        super();
        this.message = message;
        // Because getStackTrace below returns this array, the Java frames captured by super() are
        // never reported.
        this.stackTrace = generateJavaStackTrace(nativeStackTrace);
    }

    private StackTraceElement[] generateJavaStackTrace(LuaStackTraceElement[] nativeStackTrace)
    {
        StackTraceElement[] stackTraceElements = new StackTraceElement[nativeStackTrace.length];
        for (int i = 0; i < stackTraceElements.length; i++)
        {
            LuaStackTraceElement luaElement = nativeStackTrace[i];
            StackTraceElement javaElement;
            if (luaElement != null)
            {
                javaElement = new StackTraceElement("Lua", luaElement.location, luaElement.file, luaElement.line);
            }
            else
            {
                javaElement = new StackTraceElement("Unknown", "", "", 0);
            }
            stackTraceElements[i] = javaElement;
        }
        return stackTraceElements;
    }

    /**
     * Creates a representation of a stacktrace in Lua-side to be passed to Java.
     */
    public static class LuaStackTraceElement
    {
        private String location;
        private String file;
        private int line;

        public LuaStackTraceElement(String location, String file, int line)
        {
            this.location = location;
            this.file = file;
            this.line = line;
        }
    }

    @Override
    public String getMessage()
    {
        return message;
    }

    @Override
    public String getLocalizedMessage()
    {
        return this.message;
    }

    @Override
    public StackTraceElement[] getStackTrace()
    {
        return this.stackTrace;
    }
}
