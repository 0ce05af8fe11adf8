/*
 * Integration tests that launch the packaged jar as a separate JVM next to helper scripts, then
 * check what it prints, what reaches the servo script and whether sound was written. Before each
 * test the servo script is started, and the test waits for it to create the tty path. Every launch
 * goes through start, which sets the shared environment and records the process so stopAll can
 * kill it. Tests either poll output files with await or wait for exit with assertExit.
 */
package amc.rtfms.givemecoffee;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the program as the README starts it, against the stand-ins in stubs/. */
public class GiveMeCoffeeIT {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final List<Process> processes = new ArrayList<>();
    private File tty, servoOut, out, speaker;

    @Before
    public void startServo() throws Exception {
        tty = new File(tmp.getRoot(), "tty");
        servoOut = tmp.newFile("servo.out");
        out = tmp.newFile("program.out");
        speaker = new File(tmp.getRoot(), "speaker");
        start(servoOut, "stubs/servo", tty.getPath());
        // Polls up to 50 times at 100 ms, about five seconds, and fails if the servo script never
        // creates the tty path.
        for (int i = 0; !tty.exists(); i++) {
            assertTrue("no serial port stand-in", i < 50);
            Thread.sleep(100);
        }
    }

    @After
    public void stopAll() {
        for (Process process : processes) {
            // Kills every process launched through start, so none outlives the test.
            process.destroyForcibly();
        }
    }

    private Process start(File output, String... command) throws IOException {
        // Stderr is merged into stdout, and the target file is truncated on each launch, so
        // program.out only ever holds the latest run.
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output);
        Map<String, String> env = builder.environment();
        env.put("MIC_FIFO", new File(tmp.getRoot(), "mic").getPath());
        env.put("SPEAKER_FILE", speaker.getPath());
        // Colon-separated list: the system ALSA config first, then the project's asound.conf.
        env.put("ALSA_CONFIG_PATH", "/usr/share/alsa/alsa.conf:" + new File("stubs/asound.conf").getAbsolutePath());
        Process process = builder.start();
        processes.add(process);
        return process;
    }

    private Process program(String... args) throws IOException {
        // Uses the running JVM's java binary and lists only the tty path as a serial port; the jar
        // must already be built under target.
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-Dfreetts.voices=com.sun.speech.freetts.en.us.cmu_us_kal.KevinVoiceDirectory",
                "-Dgnu.io.rxtx.SerialPorts=" + tty, "-jar", "target/givemecoffee-1.0.jar"));
        command.addAll(Arrays.asList(args));
        return start(out, command.toArray(new String[0]));
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    private static void await(File file, String text) throws Exception {
        // Rereads the whole file up to 600 times at 200 ms, about two minutes, and the failure
        // message shows what was read.
        for (int i = 0; !read(file).contains(text); i++) {
            assertTrue("no '" + text + "' in:\n" + read(file), i < 600);
            Thread.sleep(200);
        }
    }

    private void assertExit(int status, String text, Process process) throws Exception {
        assertTrue("still running", process.waitFor(120, SECONDS));
        assertEquals(read(out), status, process.exitValue());
        assertTrue(read(out), read(out).contains(text));
    }

    @Test
    public void listsPortsAndVoicesWithoutArguments() throws Exception {
        // With no arguments, the program lists ports and voices and exits with status 3.
        assertExit(3, "Available voices:", program());
        // Needs the tty path and kevin16 indented four spaces under their headings, and allows
        // other lines between them.
        assertTrue(read(out), Pattern.compile("Available ports:\n(.*\n)*    " + Pattern.quote(tty.getPath())
                + "\n(.*\n)*Available voices:\n(.*\n)*    kevin16 ").matcher(read(out)).find());
    }

    @Test
    public void answersBothCommands() throws Exception {
        // Lines written here reach the program as heard speech, as the later 'You said' checks
        // show.
        Writer microphone = new OutputStreamWriter(start(tmp.newFile("mic.out"), "stubs/microphone").getOutputStream());
        program(tty.getPath(), "kevin16");
        await(out, "Ok, ready now.");
        microphone.write("computer give me coffee\n");
        microphone.flush();
        await(servoOut, "#0P1250S1000\r");
        microphone.write("computer thank you\n");
        microphone.flush();
        await(out, "You said: 'computer thank you'");
        await(servoOut, "#0P1250S1000\r#0P2230S1000\r");
        // Exact match: just the two servo commands, in order, with nothing extra.
        assertEquals("#0P1250S1000\r#0P2230S1000\r", read(servoOut));
        assertTrue(read(out), read(out).contains("You said: 'computer give me coffee'"));
        assertTrue("no sound", speaker.length() > 0);
    }

    @Test
    public void startupErrorsEndTheProgram() throws Exception {
        start(tmp.newFile("mic.out"), "stubs/microphone");
        assertExit(1, "Cannot find a voice named", program(tty.getPath(), "nobody"));
        // A port path that does not exist gives status 2; program.out holds only this run's
        // output.
        assertExit(2, "Ooops,", program(new File(tmp.getRoot(), "none").getPath(), "kevin16"));
    }
}
