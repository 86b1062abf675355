/*
 * Checks, each time the fragment resumes, for a signal.log marker in the app's files folder and
 * turns its presence into an exception dialog reporting an earlier native crash. When the marker
 * is found, its first two lines are read as stack frames, and the first line becomes the exception
 * message. A service module then resolves the UI controller and crash data collector and shows the
 * dialog. deleteCheckerFile removes the marker.
 */
package de.brilaro.cewe.applib.core.ui.task.developercfg;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import de.brilaro.android.core.app2.WDYAppCompatActivity;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.LoggerFactory;

import std.concurrent.Exec;
import std.concurrent.Executor;
import std.services.ServiceContainer;
import std.services.ServiceDSL;
import std.services.services.ServiceCrashDataCollector;

public class NativeCrashChecker extends Fragment
{

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        LoggerFactory.getLogger(this.getClass()).info("Hello from NativeCrashChecker!");
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // getContext is null while the fragment is not attached, in which case the check is
        // skipped and only a log entry is written.
        if (getContext() == null)
        {
            LoggerFactory.getLogger(this.getClass()).error("Context is null!");
        }
        else
        {
            File file = new File(getContext().getFilesDir(), "signal.log");
            // The marker is not deleted here, so the report repeats on every resume until
            // deleteCheckerFile is called.
            if (file.exists())
            {
                LoggerFactory.getLogger(NativeCrashChecker.class).error("Checker-file already present!, Crashing now!");
                sendCrashReport(file.getAbsolutePath());
            }
        }
    }

    /**
     * Deletes the marker; a missing file is only logged as an error and is otherwise ignored.
     */
    public static void deleteCheckerFile(Context context)
    {
        File file = new File(context.getFilesDir(), "signal.log");
        if (file.exists())
        {
            file.delete();
            LoggerFactory.getLogger(NativeCrashChecker.class).info("Deleted checker-file");
        }
        else
        {
            LoggerFactory.getLogger(NativeCrashChecker.class).error("Checker-file not present?");
        }
    }


    /**
     * The hosting activity is cast to WDYAppCompatActivity to reach its service container; with no
     * activity or no container, nothing is reported.
     */
    private void sendCrashReport(String crashFile)
    {
        if (getActivity() == null)
        {
            LoggerFactory.getLogger(this.getClass()).error("Activity is null!");
            return;
        }
        ServiceContainer container = ((WDYAppCompatActivity) getActivity()).getServiceContainer();
        if (container == null)
        {
            LoggerFactory.getLogger(this.getClass()).error("ServiceContainer is null!");
            return;
        }

        container.declare(new ServiceDSL.Module()
        {
            ServiceDSL.require<UIController> rCon;
            ServiceDSL.require<ServiceCrashDataCollector> rMod;

            Executor mayRunHere = Exec.inBackground();

            ServiceDSL.run once = () -> {
                // resolves the crash data collector service
                rMod.require();
                // A read failure is only printed, and the exception then keeps its generic message
                // and its own stack trace.
                List<StackTraceElement> trace = null;
                try
                {
                    trace = getStackElementsFromFile(crashFile);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                RuntimeException excepton = new RuntimeException("A native crash seems to have happened before!");
                // With lines from the file, the first line becomes the message, and all file lines
                // are placed before the Java frames of this lambda. Example: lines "sigsegv" and
                // "libx" give message "sigsegv" and two leading frames named after them. An empty
                // file keeps the generic message.
                if (trace != null)
                {
                    if (trace.size() > 0)
                    {
                        excepton = new RuntimeException(trace.get(0).getMethodName());
                    }
                    trace.addAll(Arrays.asList(excepton.getStackTrace()));
                    excepton.setStackTrace(trace.toArray(new StackTraceElement[trace.size()]));
                }
                DefaultFutureManager.showExceptionDialog(rCon.require(), excepton, null, null,null);
            };
        }).start();
    }


    /**
     * Reads at most two lines and wraps each as a frame whose declaring class is this class, whose
     * method name is the line, and whose file name is empty and line number 0. An empty stream
     * yields an empty list.
     */
    public static List<StackTraceElement> convertStreamToStack(InputStream is) throws Exception
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        List<StackTraceElement> stack = new ArrayList<>();
        String line = null;
        int max = 2;
        while (((line = reader.readLine()) != null) && max > 0)
        {
            StackTraceElement triplet = new StackTraceElement(NativeCrashChecker.class.getName(), line, "", 0);
            stack.add(triplet);
            max--;
        }
        reader.close();
        return stack;
    }


    /**
     * FileInputStream throws FileNotFoundException to the caller when the file is missing, so no
     * list is returned in that case.
     */
    public static List<StackTraceElement> getStackElementsFromFile(String filename) throws Exception
    {
        File file = new File(filename);
        InputStream is = new FileInputStream(file);
        List<StackTraceElement> stack = NativeCrashChecker.convertStreamToStack(is);
        is.close();
        return stack;
    }

}
