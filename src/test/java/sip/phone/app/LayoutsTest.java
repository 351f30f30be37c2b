package sip.phone.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.calllog.ArrayResourceIds;

@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    @Test
    public void everyLayoutOfTheAppInflates() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LayoutInflater inflater = LayoutInflater.from(context);
        int inflated = 0;
        for (Field f : R.layout.class.getFields()) {
            String name = f.getName();
            // R.layout also holds the layouts of the libraries; only the app's own are checked
            if (!new File("src/main/res/layout/" + name + ".xml").exists()) continue;
            assertNotNull(name, inflater.inflate(f.getInt(null), new FrameLayout(context), false));
            inflated++;
        }
        assertTrue("no layout found", inflated > 0);
    }

    @Test
    public void arrayResourceIdsMatchR() {
        assertEquals(R.array.call_access_number_list_nexogy, ArrayResourceIds.call_access_number_list_nexogy);
        assertEquals(R.array.countrycode_array, ArrayResourceIds.countrycode_array);
    }
}
