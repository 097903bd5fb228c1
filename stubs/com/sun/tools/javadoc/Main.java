/*
 * Stand-in for com.sun.tools.javadoc.Main, the JDK's old javadoc entry point, which JDK 13
 * removed. It hands its arguments to the running JDK's documentation tool and then exits with
 * that tool's status, as the removed entry point did.
 */
package com.sun.tools.javadoc;

import javax.tools.ToolProvider;

public class Main {

    public static void main(String[] args) {
        System.exit(ToolProvider.getSystemDocumentationTool().run(null, null, null, args));
    }
}
