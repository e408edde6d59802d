package tv.fennerio.preview;

import static org.junit.Assert.assertEquals;

import com.getcapacitor.PluginHandle;

import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** The start: `mvn test -Dtest=MainActivityTest` launches the app and prints its plugins. */
public class MainActivityTest extends PageTest {
    @Test
    public void launcherIntentStartsTheBridgeWithThePlugins() {
        launch();
        Map<String, PluginHandle> plugins = ReflectionHelpers.getField(activity.getBridge(), "plugins");
        TreeSet<String> names = new TreeSet<>(plugins.keySet());
        System.out.println("Plugins loaded by the bridge: " + names);
        assertEquals(true, names.containsAll(java.util.List.of("B24Advent", "B24AppTools", "B24PushTopics", "B24ReaderTools", "PushNotifications")));
    }
}
