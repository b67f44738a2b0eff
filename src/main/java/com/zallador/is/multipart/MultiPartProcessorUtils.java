package com.zallador.is.multipart;

/** Helpers of the multipart processing. */
public final class MultiPartProcessorUtils {

    private MultiPartProcessorUtils() {
    }

    /**
     * Throws t unchanged, even a checked exception, from code that may not declare it, e.g. a
     * lambda; callers up the stack see the original exception.
     */
    public static void sneakyThrow(Throwable t) {
        MultiPartProcessorUtils.<RuntimeException>rethrow(t);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void rethrow(Throwable t) throws T {
        throw (T) t;
    }
}
