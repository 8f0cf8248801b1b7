/*
 * Ends the whole process: runs pending finalizers, then exits with status zero.
 */
package com.dortavio.jecheondelivery;

// 앱 종료
public class AppExit {
    public static void exitApp() {
        System.runFinalization();
        System.exit(0);
    }
}
