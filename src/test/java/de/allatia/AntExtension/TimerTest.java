/*
 * Tests the timer task by writing a throwaway build file for each test, running its single target
 * in a fresh Ant project while standard output is captured, and matching the printed report with
 * regular expressions. run sets the project field, so a test reads properties only after calling
 * it. millis requires the whole text to match and returns the captured millisecond count, which
 * tests compare against their sleeps.
 */
package de.allatia.AntExtension;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * runs timer inside small build files, as Ant runs it
 */

public class TimerTest
{
    /**
     * Only runs under one second fit, since minutes and seconds must be zero; group 1 holds the
     * milliseconds, and a trailing space follows.
     */
    private static final String
        REPORT = "0 minute\\(s\\) 0 second\\(s\\) (\\d+) millisecond\\(s\\) ";

    private static final String
        N = System.lineSeparator ();

    @Rule
    public TemporaryFolder
        folder = new TemporaryFolder ();

    private Project
        project;

    /**
     * run a target holding the given tasks and return what it printed.
     */
    private String run (String tasks) throws Exception
    {
        File
            buildFile = folder.newFile ();

        // Default target t wraps the given tasks after a taskdef names Timer as timer, so callers
        // pass well-formed XML with single-quoted attributes.
        Files.write (buildFile.toPath (), ("<project default='t'><taskdef name='timer'"
            + " classname='de.allatia.AntExtension.Timer'/><target name='t'>" + tasks
            + "</target></project>").getBytes ());
        project = new Project ();
        project.init ();
        ProjectHelper.configureProject (project, buildFile);

        PrintStream
            out = System.out;

        ByteArrayOutputStream
            buffer = new ByteArrayOutputStream ();

        // Standard output goes to the buffer only during execution and is restored in finally, so
        // a failing build does not swallow later output.
        System.setOut (new PrintStream (buffer, true));
        try
        {
            project.executeTarget ("t");
        }
        finally
        {
            System.setOut (out);
        }
        return buffer.toString ();
    }

    /**
     * check a report and return its millisecond count.
     */
    private static long millis (String regex, String text)
    {
        Matcher
            matcher = Pattern.compile (regex).matcher (text);

        // matches needs the entire text to fit, so any extra output fails, with the text shown as
        // the failure message.
        assertTrue (text, matcher.matches ());
        return Long.parseLong (matcher.group (1));
    }

    @Test
    public void timesNestedTasks () throws Exception
    {
        String
            out = run ("<timer><property name='p' value='set'/><sleep milliseconds='300'/></timer>");

        assertEquals ("set", project.getProperty ("p"));
        // The property proves nested tasks ran, and the 300 ms sleep gives a lower bound for the
        // reported time.
        assertTrue (millis ("elapsed time: " + REPORT + N, out) >= 300);
    }

    @Test
    public void name () throws Exception
    {
        millis ("elapsed time for executing task named n: " + REPORT + N, run ("<timer name='n'/>"));
    }

    @Test
    public void message () throws Exception
    {
        assertTrue (millis ("took (\\d+)" + N,
            run ("<timer message='took '><sleep milliseconds='50'/></timer>")) >= 50);
    }

    @Test
    public void logfileIsAppendedAndMustOpen () throws Exception
    {
        File
            log = new File (folder.getRoot (), "log");

        String
            timer = "<timer logfile='" + log + "'/>";

        // With a logfile nothing is printed, and the second run appends, so the file holds two
        // reports without separators once readAllLines splits them.
        assertEquals ("", run (timer));
        run (timer);

        List<String>
            lines = Files.readAllLines (log.toPath ());

        assertEquals (2, lines.size ());
        millis ("elapsed time: " + REPORT, lines.get (1));
        try
        {
            // A directory cannot be opened as a log file, so the build must throw BuildException.
            run ("<timer logfile='" + folder.getRoot () + "'/>");
            fail ();
        }
        catch (BuildException e)
        {
        }
    }

    @Test
    public void verboseOnlyForTrue () throws Exception
    {
        String
            version = System.getProperty ("java.version");

        String
            intro = "System reports java version " + version + N
                + "Using standard timer resolution" + N;

        assertTrue (run ("<timer verbose='true' name='n'/>").startsWith (intro + "named n started" + N
            + "elapsed time for"));
        assertTrue (run ("<timer verbose='true'/>").startsWith (intro + "started" + N + "elapsed time:"));
        // Only lowercase true turns on verbose output; yes and TRUE each print just the plain
        // report.
        assertTrue (run ("<timer verbose='yes'/><timer verbose='TRUE'/>").matches ("(elapsed time: " + REPORT
            + N + "){2}"));

        // a release runtime may report a version of fewer than three characters, such as "17"
        System.setProperty ("java.version", "17");
        try
        {
            assertTrue (run ("<timer verbose='true'/>").startsWith ("System reports java version 17" + N
                + "Using standard timer resolution" + N));
        }
        finally
        {
            // The real version is restored so later tests see it.
            System.setProperty ("java.version", version);
        }
    }
}
