// The README's start command: runs the app's main screen under Robolectric, the host here, on the
// music folder named by -Dsiesta.music, prints what the screen shows and writes a picture of it.
// Not part of `mvn test` (its name matches no test pattern); run with -Dtest=SiestaStart.
package net.albetix.siesta.stubs;

import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import net.albetix.siesta.R;
import net.albetix.siesta.ui.SiestaMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SiestaStart {

    @Test
    public void start() throws Exception {
        String music = System.getProperty("siesta.music");
        assertNotNull("Name the music folder: -Dsiesta.music=DIR", music);
        SiestaMainActivity activity = new Host(new File(music)).grantStorage().launch().get();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        System.out.println("Toolbar: " + toolbar.getTitle());
        TabLayout tabs = activity.findViewById(R.id.main_tabs);
        StringBuilder line = new StringBuilder("Tabs:");
        for (int i = 0; i < tabs.getTabCount(); i++) {
            TabLayout.Tab tab = tabs.getTabAt(i);
            line.append(tab.isSelected() ? "  [" + tab.getText() + "]" : "  " + tab.getText());
        }
        System.out.println(line);

        View root = activity.getWindow().getDecorView();
        for (Fragment page : activity.getSupportFragmentManager().getFragments()) {
            if (page.isMenuVisible() && page.getView() != null) {
                RecyclerView list = page.getView().findViewById(R.id.recycler);
                list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
                list.layout(0, 0, 720, list.getMeasuredHeight());
                System.out.println("Rows of " + page.getClass().getSimpleName() + ": " + list.getAdapter().getItemCount());
                for (int i = 0; i < list.getChildCount(); i++) {
                    System.out.println("  " + String.join(" | ", Host.texts(list.getChildAt(i), new ArrayList<>())));
                }
            }
        }
        View panel = activity.findViewById(R.id.control_view);
        System.out.println("Control panel: " + (panel.getVisibility() == View.VISIBLE
                ? String.join(" | ", Host.texts(panel, new ArrayList<>())) : "hidden"));

        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File picture = new File("target/siesta-start.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + picture.getAbsolutePath());
    }
}
