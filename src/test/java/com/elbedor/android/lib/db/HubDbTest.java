package com.elbedor.android.lib.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ContentResolver;

import org.robolectric.RuntimeEnvironment;

import com.elbedor.android.lib.model.MapObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HubDbTest {

    @Test
    public void savesAPlace() {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        MapObject place = new MapObject(0, "Cafe", 48.2, 16.37, true);
        assertNotNull(HubDb.insertOrUpdateMapObject(cr, place, false));
        List<MapObject> saves = HubDb.querySaves(cr, 0);
        assertEquals(1, saves.size());
        assertEquals("Cafe", saves.get(0).getDatabaseName());
    }
}
