/*
 * Turns an uncaught exception into a plain-text send intent, starts it, and then passes the
 * exception on to the handler that was the process default when this object was built. The intent
 * body comes from buildReport, which walks the cause chain. For each throwable it appends the
 * class, message, description and stack trace, in that order. The previous default is captured in
 * the constructor, so it stays reachable for delegation after this handler is installed in its
 * place.
 */
package tv.justin.error;

import android.content.Intent;

import java.io.PrintWriter;
import java.io.StringWriter;

import tv.justin.JTVApplication;

public class CrashHandler implements Thread.UncaughtExceptionHandler
{
    private final Thread.UncaughtExceptionHandler defaultHandler;

    public CrashHandler()
    {
        // Captured once at construction. uncaughtException forwards to it after starting the
        // report activity, so earlier crash handling still runs.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    private Intent createReportIntent(Throwable error)
    {
        error.printStackTrace();

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // NEW_TASK is needed because the activity is started from the application object rather
        // than from an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {"reports@crash-reports.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, createSubject(error));
        intent.putExtra(Intent.EXTRA_TEXT, buildReport(error));

        return intent;
    }

    private void appendErrorClass(StringBuilder builder, Throwable error)
    {
        String className = error.getClass().getCanonicalName();
        builder.append("ERROR CLASS:\n\n").append(className).append("\n\n");
    }

    private String createSubject(Throwable error)
    {
        return String.format("JustinTV crash report (%s)", error.getClass().getSimpleName());
    }

    private void appendErrorMessage(StringBuilder builder, Throwable error)
    {
        builder.append("ERROR MESSAGE:\n\n").append(error.getMessage()).append("\n\n");
    }

    private String buildReport(Throwable error)
    {
        StringBuilder ret = new StringBuilder();

        // One section per throwable, outermost first. For example, a MediaSegmentStreamError
        // wrapping an IOException gives two sections. Each stack trace from printStackTrace
        // already contains its own "Caused by" lines, so causes appear more than once in the
        // report.
        while (error != null)
        {
            appendErrorClass(ret, error);
            appendErrorMessage(ret, error);
            appendErrorDescription(ret, error);
            appendStackTrace(ret, error);

            error = error.getCause();
        }

        return ret.toString();
    }

    private void appendErrorDescription(StringBuilder builder, Throwable error)
    {
        String description;

        // Only BaseError subclasses supply extra context. Some of them return null from
        // describe(), which StringBuilder appends as the text "null".
        if (error instanceof BaseError)
        {
            description = ((BaseError) error).describe();
        }
        else
        {
            description = "N/A";
        }

        builder.append("ERROR DESCRIPTION:\n\n").append(description).append("\n\n");
    }

    private void appendStackTrace(StringBuilder builder, Throwable error)
    {
        StringWriter buffer = new StringWriter();
        PrintWriter writer = new PrintWriter(buffer);

        error.printStackTrace(writer);

        builder.append(buffer).append("\n\n");
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error)
    {
        // The report activity is started before delegating, so it is launched before the default
        // handler runs.
        JTVApplication.getInstance().startActivity(createReportIntent(error));
        defaultHandler.uncaughtException(thread, error);
    }

}
