// Stand-in for the Impact platform's Debug log: writes to the stream given to start(), nothing before.
package com.velvedex.common.util;

import java.io.PrintStream;

public class Debug {
    private static PrintStream out_;

    public static void start(PrintStream out) {
        out_ = out;
    }

    public static void println(Object message) {
        if (out_ != null)
            out_.println(message);
    }

    public static void log(String message) {
        println(message);
    }

    public static void printStackTrace(Throwable t) {
        if (out_ != null)
            t.printStackTrace(out_);
    }
}
