package com.torronix.enterprise.testdistribution.launcher.javaexec;

import java.net.InetAddress;
import java.net.Socket;

/**
 * The main class of the JVMs that ForkedJavaLauncherTest starts; fork.mode says how it ends.
 */
public class ForkedMain {

    public static void main(String[] args) throws Exception {
        switch (System.getProperty("fork.mode")) {
            case "exit":
                System.exit(3);
                break;
            case "hang":
                Thread.sleep(Long.MAX_VALUE);
                break;
            default:
                new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0]));
                System.exit(5);
        }
    }
}
