/*
 * Runs a group of nested Ant tasks in the order they were added and reports how much wall-clock
 * time they took together. Ant calls the setters and addTask first; execute then reads the current
 * time, performs each stored task, and reads the time again. It formats the difference as either a
 * custom message or minutes, seconds and milliseconds. The line goes to standard output, or is
 * appended to a log file when one is set.
 */
package de.allatia.AntExtension;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.TaskContainer;

/**
 * simple timer class to measure the execution time for a group of tasks
 */

public class Timer extends Task implements TaskContainer
{
    /**
     * Holds the nested tasks in insertion order, as handed over by addTask.
     */
    private Vector
        nestedTasks = new Vector ();

    private String
        name;

    private boolean
        verbose;

    private String 
        logFile;
    
    private String
        message;

    public void execute () throws BuildException
    {
        if (verbose)
        {
            String
                versionString = System.getProperty ("java.version");
                
            System.out.println ("System reports java version " + versionString);

            Float.parseFloat (versionString.substring (0, Math.min (3, versionString.length ())));
            
            System.out.println ("Using standard timer resolution");
        }
        
        long
            startTime = System.currentTimeMillis ();

        if (verbose)
        {
            if (name != null)
            {
                System.out.println ("named " + name + " started");
            }
            else
            {
                System.out.println ("started");
            }
        }
        
        Enumeration
            tasks = nestedTasks.elements ();

        // Tasks run one after another; a BuildException thrown by any of them leaves execute
        // early, so no timing line is written.
        while (tasks.hasMoreElements ())
        {
            ((Task) tasks.nextElement ()).perform ();
        }    

        long
            timeElapsed = System.currentTimeMillis () - startTime;

        // For 125500 ms this gives 2 minutes, then (125500 % 60000) / 1000 = 5 seconds, leaving
        // 500 ms.
        long
            minutes = timeElapsed / 60000;

        long
            seconds = (timeElapsed % 60000) / 1000;

        StringBuffer
            buffer = new StringBuffer ();

        if (message != null)
        {
            // The message is followed directly by the raw millisecond total, with no separator or
            // unit, so for message "took " and 1234 ms the line reads "took 1234".
            buffer.append (message);
            buffer.append (timeElapsed);
        }
        else
        {
            if (name != null)
            {
                buffer.append ("elapsed time for executing task named " + name + ": ");
            }
            else
            {
                buffer.append ("elapsed time: ");
            }

            buffer.append (minutes);
            buffer.append (" minute(s) ");
            buffer.append (seconds);
            buffer.append (" second(s) ");
            // This is the sub-second remainder, equal to timeElapsed % 1000, for example 500 in
            // the 125500 ms case.
            buffer.append (timeElapsed - minutes * 60000 - seconds * 1000);
            buffer.append (" millisecond(s) ");
        }

        PrintStream
            output = null;
        
        if (logFile != null)
        {
            try
            {
                // Opens the file in append mode, so each run adds a line; a path that cannot be
                // opened is rethrown as a BuildException and fails the build.
                output = new PrintStream (new FileOutputStream (logFile, true));
            }
            catch (FileNotFoundException e)
            {
                throw new BuildException (e);
            }
        }
        else
        {
            output = System.out;
        }
        
        output.println (buffer.toString ());

        // Only the file stream is closed, because System.out must stay open for later output.
        if (logFile != null)
        {
            output.close ();
        }
    }

    /**
     * set a name for this timer
     */
    public void setName (String name)
    {
        this.name = name;
    }

    /**
     * set the verbose mode.
     */
    public void setVerbose (String _verbose)
    {
        // Only the exact, case-sensitive value "true" turns verbose on; any other value leaves the
        // flag as it was, false by default.
        if (_verbose.compareTo ("true") == 0)
        {
            verbose = true;
        }        
    }

    /**
     * all nested tasks are stored.
     * They form the tasks to be timed.
     */
    public void addTask (Task task)
    {
        nestedTasks.add (task);
    }

    /**
     * set a logfile to append the execution time messagte.
     */
    public void setLogFile (String _logFile)
    {
        logFile = _logFile;
    }
    
    /**
     * set a starting message for the timings message
     */
    public void setMessage (String message)
    {
        this.message = message;
    }
}
