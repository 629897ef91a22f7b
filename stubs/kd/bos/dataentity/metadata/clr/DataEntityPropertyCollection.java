// Stand-in for the host platform, written from its callers: the fields of a row type by key.
package kd.bos.dataentity.metadata.clr;

import java.util.LinkedHashMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DataEntityPropertyCollection extends LinkedHashMap<String, DynamicProperty> {
}
