/*
 * Robolectric check that a launch from the launcher intent builds the Capacitor bridge with the
 * app's own plugins and PushNotifications, printing the sorted plugin ids.
 */
package tv.fennerio.preview;

import static org.junit.Assert.*;

import com.getcapacitor.PluginHandle;

import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** The start: `mvn test -Dtest=MainActivityTest` launches the app and prints its plugins. */
public class MainActivityTest extends PageTest {
    @Test
    public void launcherIntentStartsTheBridgeWithThePlugins() {
        launch();
        // The bridge's plugin map is private, so it is read by reflection, and its keys are the
        // plugin ids.
        Map<String, PluginHandle> plugins = ReflectionHelpers.getField(activity.getBridge(), "plugins");
        TreeSet<String> names = new TreeSet<>(plugins.keySet());
        System.out.println("Plugins loaded by the bridge: " + names);
        assertTrue(names.containsAll(List.of("B24Advent", "B24AppTools", "B24PushTopics", "B24ReaderTools", "PushNotifications")));
    }
}
