// A stand-in for the test-distribution agent, the host program that loads the worker; it is not
// that agent. It starts a RemoteTestWorker, prints each message the worker sends to the build and
// each progress message, one a line, and hands the worker the commands typed on standard input:
//   open <session-id> <workspace-key> <reusable|temporary> <class-path> [<module-path>]
//   execute <partition> <TestClass>...    debug <partition> <TestClass>...
//   jdwp <hex>    close-jdwp    close    shutdown <reason>    stop
// At the end of input it stops the worker.
import com.torronix.enterprise.testdistribution.agent.protocol.WorkerContext;
import com.torronix.enterprise.testdistribution.worker.RemoteTestWorker;
import com.torronix.enterprise.testdistribution.worker.obfuscated.codec.Codecs;
import com.torronix.enterprise.testdistribution.worker.obfuscated.command.CloseJdwpConnection;
import com.torronix.enterprise.testdistribution.worker.obfuscated.command.CloseSession;
import com.torronix.enterprise.testdistribution.worker.obfuscated.command.ExecuteTests;
import com.torronix.enterprise.testdistribution.worker.obfuscated.command.JdwpPacket;
import com.torronix.enterprise.testdistribution.worker.obfuscated.command.OpenSession;
import com.torronix.enterprise.testdistribution.worker.obfuscated.command.WorkspaceOptions;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Collectors;

public class StandInAgent {

    public static void main(String[] args) throws Exception {
        RemoteTestWorker worker = new RemoteTestWorker();
        worker.start(new WorkerContext() {
            @Override
            public BuildCommunicator getBuildCommunicator() {
                return bytes -> {
                    Object message = Codecs.messageCodec().decode(bytes);
                    System.out.println(message instanceof JdwpPacket ? "jdwp " + HexFormat.of().formatHex(((JdwpPacket) message).getBytes()) : message);
                };
            }

            @Override
            public ProgressListener getProgressListener() {
                return message -> System.out.println("progress: " + message.get());
            }
        });
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = input.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+");
            switch (words[0]) {
                case "open":
                    WorkspaceOptions options = new WorkspaceOptions(words[2], words[3].equals("reusable"));
                    handle(worker, OpenSession.of(words[1], options, paths(words, 4), paths(words, 5), List.of()));
                    break;
                case "execute":
                case "debug":
                    handle(worker, new ExecuteTests(Integer.parseInt(words[1]), Arrays.asList(words).subList(2, words.length), words[0].equals("debug")));
                    break;
                case "jdwp":
                    handle(worker, new JdwpPacket(HexFormat.of().parseHex(words[1])));
                    break;
                case "close-jdwp":
                    handle(worker, new CloseJdwpConnection());
                    break;
                case "close":
                    handle(worker, new CloseSession());
                    break;
                case "shutdown":
                    worker.initiateShutdown(line.trim().substring("shutdown".length()).trim());
                    break;
                case "stop":
                    worker.stop();
                    break;
                default:
                    System.out.println("unknown command: " + line);
            }
        }
        worker.stop();
    }

    private static void handle(RemoteTestWorker worker, Serializable command) {
        worker.handle(Codecs.messageCodec().encode(command));
    }

    private static List<Path> paths(String[] words, int index) {
        return index >= words.length ? List.of() : Arrays.stream(words[index].split(File.pathSeparator)).map(Paths::get).collect(Collectors.toList());
    }
}
