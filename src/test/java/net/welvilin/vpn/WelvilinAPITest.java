/*
 * Checks that WelvilinAPI.loadStaticNodesFromFile reads the node list cached in default shared
 * preferences under ".staticnodes". With nothing cached it throws a message starting MUDEXP_00007,
 * a cached body whose status is not 200 gives MUDEXP_00008, and a 200 body is parsed into
 * staticnodes entries. The three steps share one API object and each overwrites the cache before
 * the next read.
 */
package net.welvilin.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.preference.PreferenceManager;

import net.welvilin.vpn.api.WelvilinAPI;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class WelvilinAPITest extends AppTestBase {

    @Test
    public void staticNodesAreReadFromTheCacheInPreferences() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WelvilinAPI api = new WelvilinAPI(context);
        try {
            api.loadStaticNodesFromFile();
            // fail throws AssertionError, an Error, so the catch of Exception below does not
            // swallow it.
            fail("nothing is cached yet");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("MUDEXP_00007"));
        }
        // commit() writes synchronously, so the read that follows sees the new body.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(".staticnodes", "{\"status\":500,\"error\":\"down\"}").commit();
        try {
            api.loadStaticNodesFromFile();
            fail("a non-200 body is refused");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("MUDEXP_00008"));
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(".staticnodes", "{\"status\":200,\"staticnodes\":[{\"sid\":3,\"ip\":\"127.0.0.11\"}]}").commit();
        assertEquals(3, api.loadStaticNodesFromFile().staticnodes[0].sid);
    }
}
