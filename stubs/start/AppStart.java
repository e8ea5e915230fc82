package tv.justin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's part of the start command (stubs/start.sh), not a test: launches the app as Android
 * does (the manifest's launcher activity, or the activity that takes the launch URI), follows each
 * activity it starts and prints what each screen shows. Runs only when named: -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        String uri = System.getProperty("start.uri", "");
        Intent intent = uri.isEmpty() ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        String name = info.activityInfo.name;
        while (intent != null) {
            final Activity activity = Robolectric.buildActivity(
                    Class.forName(name).asSubclass(Activity.class), intent).setup().get();
            TestSite.waitFor(() -> !busy(activity.getWindow().getDecorView()));
            print(activity);
            intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null) {
                name = intent.getComponent().getClassName();
            }
        }
    }

    private static boolean busy(View view) {
        if (view.isShown() && view instanceof ProgressBar) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (busy(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName()
                + (activity.isFinishing() ? " (finished)" : ""));
        if (activity.getActionBar() != null && activity.getActionBar().isShowing()) {
            System.out.println("Title: " + activity.getActionBar().getTitle());
        }
        View drawer = activity.findViewById(R.id.drawer);
        printTexts("Screen", activity.findViewById(android.R.id.content), drawer);
        if (drawer != null) {
            printTexts("Drawer", drawer, null);
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.getOwnerActivity() == activity) {
                printTexts("Dialog", dialog.getWindow().getDecorView(), null);
            }
        }
    }

    private static void printTexts(String heading, View root, View skip) {
        List<String> lines = new ArrayList<String>();
        collect(root, skip, lines, "");
        if (!lines.isEmpty()) {
            System.out.println(heading + ":");
            for (String line : lines) {
                System.out.println("  " + line);
            }
        }
    }

    private static void collect(View view, View skip, List<String> lines, String prefix) {
        // A closed drawer is itself invisible; its rows still count.
        if (view == skip || view.getVisibility() != View.VISIBLE && view.getId() != R.id.drawer) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            lines.add(prefix + ((TextView) view).getText());
        } else if (view instanceof AbsListView) {
            AbsListView list = (AbsListView) view;
            for (int i = 0; i < list.getChildCount(); i++) {
                List<String> row = new ArrayList<String>();
                collect(list.getChildAt(i), skip, row, "");
                lines.add(prefix + "- " + String.join(" | ", row));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), skip, lines, prefix);
            }
        }
    }
}
