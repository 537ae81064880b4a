/*
 * Inflates every file in the layout resource folder with the app theme applied. The first layout
 * that cannot be inflated, or inflates to null, fails the test, named by the assertion message.
 */
package cz.garlelia.ui;

import static org.junit.Assert.assertNotNull;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;

import cz.garlelia.Phone;
import cz.garlelia.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    @Test
    public void everyLayoutInflatesWithTheAppTheme() {
        LayoutInflater inflater = LayoutInflater.from(
                new ContextThemeWrapper(Phone.app(), R.style.Theme_GarleLia));
        // The folder path is resolved against the working directory of the test run.
        for (String file : new File("src/main/res/layout").list()) {
            // The resource name is the file name without its extension, so "main.xml" becomes
            // "main".
            String name = file.replace(".xml", "");
            int layout = Phone.app().getResources().getIdentifier(name, "layout", "cz.garlelia");
            assertNotNull(name, inflater.inflate(layout, null));
        }
    }
}
