// Stand-in for the host platform, written from its callers: the type of a row, with the display
// names of its fields read from the entity metadata that the project ships (metadata/<type>.properties).
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {

    private final String name;

    private DataEntityPropertyCollection properties;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Read once per type, on first use. */
    public DataEntityPropertyCollection getProperties() {
        if (properties != null) {
            return properties;
        }
        Properties displayNames = new Properties();
        try (InputStream in = DynamicObjectType.class.getResourceAsStream("/metadata/" + name + ".properties")) {
            if (in != null) {
                displayNames.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        properties = new DataEntityPropertyCollection();
        displayNames.forEach((key, displayName) -> properties.put((String) key, new DynamicProperty((String) displayName)));
        return properties;
    }
}
