package plugin.tpnlibrarybase;

import java.util.HashMap;
import java.util.Map;

/**
 * An event for the game's runtime: its name under "name", plus the fields put into it.
 */
public class RuntimeEvent {
    private final HashMap<String, Object> fields = new HashMap<>();

    public RuntimeEvent(String name) {
        fields.put("name", name);
    }

    public void put(String key, Object value) {
        fields.put(key, value);
    }

    public Map<String, Object> asMap() {
        return new HashMap<>(fields);
    }
}
