/*
 * Checks that ZebraCustomPackage gives React Native exactly one native module and no view
 * managers.
 */
package com.quaretro.custommodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ZebraCustomPackageTest {
    @Test
    public void registersTheModuleUnderTheNameThatJavaScriptUses() {
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        ZebraCustomPackage zebraPackage = new ZebraCustomPackage();
        List<NativeModule> modules = zebraPackage.createNativeModules(context);

        assertEquals(1, modules.size());
        // getName must equal the key JavaScript reads from NativeModules. Any other name would
        // leave NativeModules.ZebraCustomModule undefined.
        assertEquals("ZebraCustomModule", modules.get(0).getName());
        assertTrue(zebraPackage.createViewManagers(context).isEmpty());
    }
}
