/*
 * Starts BlueCove's emulator RMI server in this JVM on a free port, and sets the system properties
 * that point this JVM's BlueCove stack at that server. gps launches stubs.GpsDevice as a separate
 * java process with the same emulator settings, waits for its ready line and records the address
 * printed on it. steer writes one line to that process's standard input. startEmulator must run
 * before gps, since gps passes the port it stored.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/** Test helper: BlueCove's emulator (its RMI server in this JVM) and the GPS stand-in as a process of its own. */
final class Bluetooth
{
    /**
     * Set by startEmulator and passed to every device process, so all of them join the same
     * emulator.
     */
    private static String port;
    /** The Bluetooth address of the GPS stand-in started last. */
    static String lastAddress;

    static void startEmulator() throws Exception
    {
        // Port 0 lets the system choose a free port; the socket is closed so the RMI server can
        // bind that port.
        ServerSocket free = new ServerSocket(0);
        port = String.valueOf(free.getLocalPort());
        free.close();
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistryHost", "localhost");
        System.setProperty("bluecove.emu.rmiRegistryPort", port);
        com.intel.bluetooth.rmi.Server.start(port);
    }

    /** Starts stubs.GpsDevice with these arguments; its standard input steers it. */
    static Process gps(String... args) throws Exception
    {
        StringBuilder classPath = new StringBuilder(new File("target/classes").getAbsolutePath());
        // Only class path entries containing "bluecove" are added to target/classes, so the child
        // process gets the app classes and the BlueCove jars.
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator))
        {
            if (entry.contains("bluecove"))
            {
                classPath.append(File.pathSeparator).append(entry);
            }
        }
        List<String> command = new ArrayList<String>();
        command.add(System.getProperty("java.home") + "/bin/java");
        command.add("-Dbluecove.stack=emulator");
        command.add("-Dbluecove.emu.rmiRegistryHost=localhost");
        command.add("-Dbluecove.emu.rmiRegistryPort=" + port);
        command.add("-cp");
        command.add(classPath.toString());
        command.add("stubs.GpsDevice");
        for (String arg : args)
        {
            command.add(arg);
        }
        // Error output is merged into standard output, so one reader sees every line the child
        // prints.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        // Reads lines until one starts with "gps ready"; the text after "gps ready " is the device
        // address. If the process ends first, readLine returns null and the AssertionError below
        // is thrown.
        for (String line; (line = out.readLine()) != null;)
        {
            if (line.startsWith("gps ready"))
            {
                lastAddress = line.substring("gps ready ".length());
                return process;
            }
        }
        throw new AssertionError("the GPS stand-in did not start");
    }

    static void steer(Process gps, String line) throws Exception
    {
        // Each command is one newline-ended line, flushed so the device process gets it at once.
        gps.getOutputStream().write((line + "\n").getBytes("US-ASCII"));
        gps.getOutputStream().flush();
    }
}
