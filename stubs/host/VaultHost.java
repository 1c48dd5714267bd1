/*
 * The start: does the host's part of launching the app under Robolectric, and no more. It
 * registers the stand-ins of stubs/, takes the launch intent of the app's package from the package
 * manager, launches that activity and prints what the vault's screen shows. Run it with
 * `mvn -B -ntp test -Dtest=VaultHost`; the default test run skips it.
 */
package host;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.smart.calculator.vault.FileDatabaseHelper;
import com.smart.calculator.vault.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VaultHost {

    /** Registers the stand-ins and launches the app's launcher activity, as the system would. */
    public static Activity launch() {
        Robolectric.setupContentProvider(StorageDocumentsProvider.class, StorageDocumentsProvider.AUTHORITY);
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(packageName);
        try {
            Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(activity, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void start() {
        Activity vault = launch();
        System.out.println("Started " + vault.getClass().getSimpleName());
        ListView list = vault.findViewById(R.id.listViewFiles);
        if (list.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < list.getCount(); i++) {
                System.out.println(((FileDatabaseHelper.HiddenFile) list.getItemAtPosition(i)).fileName);
            }
        } else {
            System.out.println(((TextView) vault.findViewById(R.id.tvEmptyState)).getText());
        }
    }
}
