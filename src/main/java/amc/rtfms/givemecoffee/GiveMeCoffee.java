/*
 * Listens for speech with Sphinx and, on one of two exact phrases, writes a command string to a
 * serial port and answers aloud with a FreeTTS voice. main expects the serial port name as the
 * first argument and the voice name as the second. It lists the available ports and voices, exits
 * unless both arguments are given, then allocates the recognizer, starts the microphone, opens the
 * port and allocates the voice, in that order. Setup failures end the process with status 1, 2 or
 * 3, and the recognition loop runs until the process is killed.
 */
package amc.rtfms.givemecoffee;

import com.sun.speech.freetts.Voice;
import com.sun.speech.freetts.VoiceManager;

import edu.cmu.sphinx.frontend.util.Microphone;
import edu.cmu.sphinx.recognizer.Recognizer;
import edu.cmu.sphinx.result.Result;
import edu.cmu.sphinx.util.props.ConfigurationManager;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.Enumeration;

public class GiveMeCoffee {
    
    /* Sphinx configuration. */
    private static ConfigurationManager getSphinxConfigurationManager(String args[]) {
        // The resource name is relative, so the XML is looked up in the same package as this class
        // on the classpath.
        URL url = GiveMeCoffee.class.getResource("givemecoffee.config.xml");
        return new ConfigurationManager(url);
    }

    /**
     * The recognizer is passed in only so it can be released before exiting with status 1 when
     * recording cannot start, which is why main allocates it first.
     */
    private static Microphone getSphinxMicrophone(ConfigurationManager cm, Recognizer recognizer) {
        Microphone microphone = (Microphone) cm.lookup("microphone");
        /* Start recording */
        if (!microphone.startRecording()) {
            System.out.println("Cannot start microphone.");
            recognizer.deallocate();
            System.exit(1);
        }
        return microphone;
    }
    
    
    private static void printHelp(String args[]) {
        System.out.println("GiveMeCoffee - for more details see RTFMs vlog episode #3");
        listAllPorts();
        listAllVoices();
        System.out.println();
        // With fewer than two arguments there is no port or voice to use, so the listings serve as
        // usage output and the process exits with status 3.
        if (args.length > 1) {
            System.out.println("Say: (Computer give me coffee) | (Thank you)");
            System.out.println("Keep speaking. Press Ctrl-C to quit.\n");
        } else {
            System.exit(3);
        }
        System.out.println("\nPlease wait, the system is not ready yet ...");
    }
    
    /* Serial. */
    private static void listAllPorts() {
        System.out.println("\nAvailable ports:");
        Enumeration portIdentifiers = CommPortIdentifier.getPortIdentifiers();
        while ( portIdentifiers.hasMoreElements() ) {
            CommPortIdentifier port = (CommPortIdentifier) portIdentifiers.nextElement();
            System.out.println("    " + port.getName());
        }
    }
    
    /**
     * The port is opened with this program's name as owner and a 2000 ms timeout, then set to
     * 115200 baud, 8 data bits, 1 stop bit and no parity. Any exception, such as an unknown port
     * name, exits with status 2. An owned or non-serial port only prints an error and returns
     * null.
     */
    private static OutputStreamWriter getSerialPortStream(String args[]) {
        OutputStreamWriter out = null;
        try {
            System.out.println("Using serial port: " + args[0]);
            CommPortIdentifier portIdentifier = CommPortIdentifier.getPortIdentifier(args[0]);
            if ( portIdentifier.isCurrentlyOwned() ) {
                System.out.println("Error: Port is currently in use");
            } else {
                CommPort commPort = portIdentifier.open("GiveMeCoffee", 2000);               
                if ( commPort instanceof SerialPort ) {
                    SerialPort serialPort = (SerialPort) commPort;
                    serialPort.setSerialPortParams(115200, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
                    out = new OutputStreamWriter(serialPort.getOutputStream());
                } else {
                    System.out.println("Error: Only serial ports are handled by this example.");
                }
            }     
        } catch (Exception e) {
            System.out.println("Ooops, " + e);
            System.exit(2);
        }
        return out;
    }
    
    
    /* Text to speech. */
    private static void listAllVoices() {
        System.out.println("\nAvailable voices:");
        VoiceManager voiceManager = VoiceManager.getInstance();
        Voice[] voices = voiceManager.getVoices();
        for (int i = 0; i < voices.length; i++) {
            System.out.println("    " + voices[i].getName() + " (" + voices[i].getDomain() + " domain)");
        }
    }
    
    /**
     * Exits with status 1 when no voice has the given name. Otherwise the voice is allocated
     * before it is returned, as speak needs.
     */
    private static Voice getVoice(String args[]) {
        System.out.println("Using voice: " + args[1]);
        VoiceManager voiceManager = VoiceManager.getInstance();
        Voice voice = voiceManager.getVoice(args[1]);
        if (voice == null) {
            System.err.println("Cannot find a voice named '" + args[1] + "'.  Please specify a different voice.");
            System.exit(1);
        }    
        voice.allocate();   // Allocating Voice
        return voice;
    }
    
    /**
     * The microphone keeps recording while the voice speaks, so clearing it afterwards drops the
     * queued audio of the reply before the next recognize call.
     */
    private static void say(Voice voice, Microphone mic, Recognizer recognizer, String text) {
        voice.speak(text);
        mic.clear();
    }
    
    
    public static void main(String args[]) {

        printHelp(args);
        ConfigurationManager cm = getSphinxConfigurationManager(args);
        Recognizer recognizer = (Recognizer) cm.lookup("recognizer");
        recognizer.allocate();
        Microphone mic = getSphinxMicrophone(cm, recognizer);
        OutputStreamWriter servo = getSerialPortStream(args);
        Voice voice = getVoice(args);
                 
        System.out.println("Ok, ready now.\n******************************************\n");
        while (true) {
            // recognize blocks until an utterance ends and returns null when nothing was heard.
            Result result = recognizer.recognize();
            if (result != null) {
                // Filler words are stripped, so an utterance made only of noise or fillers yields
                // an empty string and is reported as not understood.
                String resultText = result.getBestFinalResultNoFiller();
                System.out.println("Token: " + result.getBestFinalToken());
                System.out.println("BPR: " + result.getBestPronunciationResult());
                System.out.println("BRNF: " + result.getBestResultNoFiller());
                if ("".equals(resultText)) {
                    System.out.println("I can't understand what you said.");
                } else {
                    System.out.println("You said: '" + resultText + "'");
                    
                    try {
                        // Matching is exact and case-sensitive against the lowercase phrases, so
                        // any other recognized text gets no command and no spoken answer. Flushing
                        // pushes the command out before the voice starts speaking.
                        if (resultText.equals("computer give me coffee")) {
                            servo.write("#0P1250S1000\r");
                            servo.flush();
                            say(voice, mic, recognizer, "Here it is, sir.");
                        } else if (resultText.equals("computer thank you")) {
                            servo.write("#0P2230S1000\r");
                            servo.flush();
                            say(voice, mic, recognizer, "You are welcome, sir.");
                        }           
                    } catch (Exception e) {
                        System.out.println("Ooooooops, " + e);
                    }
                }   
            } else {
                System.out.println("I can't hear you.");
            }
            System.out.println();
        }        
    }
    
}
