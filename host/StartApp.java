/*
 * The host: starts AutoSMSBackup under Robolectric as Android would, from its launcher screen, with
 * the stand-ins of stubs/ in place of what Android and outside services give, and shows what is on
 * each screen (its texts, and a screenshot in target/screens/). Not a test: it asserts nothing.
 * Run it with: mvn -B -ntp -Pstart test
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldenia.autosmsbackup.AppBackupListTest;
import com.weldenia.autosmsbackup.Home;
import com.weldenia.autosmsbackup.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowTelephony;

import standin.CallLogProvider;
import standin.ContactsProvider;
import standin.SmsProvider;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Robolectric.setupContentProvider(SmsProvider.class, "sms");
        Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.messaging"); // the phone's SMS app
        // One more installed app (an APK built by aapt) besides this one, for the App backup screen.
        AppBackupListTest.install(new File("target/tmp"), "org.example.notes", "Notes", 3, 100, 0);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        show(home, "Home");
        int[] buttons = { R.id.btn_schedule, R.id.btn_backups, R.id.btn_appbackup, R.id.btn_settings };
        for (int button : buttons) {
            home.findViewById(button).performClick();
            Intent next = shadowOf(home).getNextStartedActivity();
            Class<? extends Activity> screen =
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(screen, next).setup().get();
            show(activity, screen.getSimpleName());
        }
    }

    private static void show(Activity activity, String name) throws Exception {
        Thread.sleep(500); // lets a screen's AsyncTask (a real thread) finish its background part first
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + name + ": " + activity.getTitle());
        printTexts(root, "  ");
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File png = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  (screenshot: " + png.getPath() + ")");
    }

    private static void printTexts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i), indent);
    }
}
